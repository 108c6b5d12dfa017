/*
 * Persists a study goal in the goal table: what to study, how many items are planned and done,
 * timing, and a status code.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学习目标实体
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "goal")
public class Goal {

    /**
     * Generated by the database on insert through IDENTITY, so goalId is null on a new Goal until
     * it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "goal_id")
    private Long goalId;

    /**
     * Declared non-nullable, so the generated schema has user_id NOT NULL.
     */
    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "subject")
    private String subject;

    @Column(name = "goal_type")
    private String goalType;

    @Column(name = "goal_content", columnDefinition = "TEXT")
    private String goalContent;

    @Column(name = "difficulty")
    private String difficulty;

    @Column(name = "total_quantity")
    private Integer totalQuantity;

    @Column(name = "completed_quantity")
    private Integer completedQuantity;

    @Column(name = "estimated_time")
    private Integer estimatedTime; // 预计用时（分钟）

    @Column(name = "start_time")
    private LocalDateTime startTime;

    @Column(name = "status")
    private Integer status; // 0:未开始, 1:进行中, 2:已完成

    @Column(name = "create_time")
    private LocalDateTime createTime;

    @Column(name = "complete_time")
    private LocalDateTime completeTime;

    /**
     * Held in seconds, unlike estimatedTime, which is in minutes.
     */
    @Column(name = "answer_duration")
    private Integer answerDuration; // 累计答题时长（秒）
}
