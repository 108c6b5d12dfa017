/*
 * JPA entity for one generated question of a goal, stored in goal_detail. Lombok supplies
 * accessors, equals, hashCode and both constructors. The goal link is a plain goal_id column
 * rather than a JPA relationship, so nothing is fetched or cascaded through it.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 目标下的一道题目
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "goal_detail")
public class GoalDetail {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "detail_id")
    private Long detailId;

    @Column(name = "goal_id", nullable = false)
    private Long goalId;

    @Column(name = "subject")
    private String subject;

    /**
     * GoalApiTest expects codes 1, 2 and 3 for goal types 选择, 填空 and 记单词, and question generation
     * refuses any other value.
     */
    @Column(name = "content_type")
    private Integer contentType; // 1:选择题, 2:填空题, 3:单词题

    @Column(name = "content", columnDefinition = "TEXT")
    private String content;

    /**
     * Only choice questions fill this field: the API tests expect four options for type 1 and null
     * for type 2.
     */
    @Column(name = "options", columnDefinition = "TEXT")
    private String options; // JSON数组字符串

    @Column(name = "answer", columnDefinition = "TEXT")
    private String answer;

    @Column(name = "difficulty")
    private String difficulty;

    @Column(name = "knowledge_point")
    private String knowledgePoint;
}
