/*
 * JPA entity summarizing one user's answers on one goal: accuracy, summed answer time and two text
 * analyses. Lombok supplies accessors and constructors, and user and goal are bare id columns.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 学习报告
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "study_report")
public class StudyReport {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "report_id")
    private Long reportId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "goal_id", nullable = false)
    private Long goalId;

    /**
     * Precision 5 with scale 2 holds values up to 999.99, which covers 0.00 to 100.00. The API
     * tests expect 2 right answers out of 3 to be stored as 67.00.
     */
    @Column(name = "accuracy", precision = 5, scale = 2)
    private BigDecimal accuracy; // 正确率（百分比）

    @Column(name = "total_duration")
    private Integer totalDuration; // 总用时（秒）

    /**
     * This is the text of a JSON object that counts questions per knowledge point, for example
     * {"惯性定律":2} when two answered questions share that point.
     */
    @Column(name = "knowledge_analysis", columnDefinition = "TEXT")
    private String knowledgeAnalysis;

    /**
     * This holds the same kind of JSON count, keyed by difficulty label, for example "中等":1 and
     * "困难":2.
     */
    @Column(name = "difficulty_analysis", columnDefinition = "TEXT")
    private String difficultyAnalysis;

    @Column(name = "generate_time")
    private LocalDateTime generateTime;
}
