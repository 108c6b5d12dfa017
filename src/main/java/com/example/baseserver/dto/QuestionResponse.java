/*
 * One question sent to the client with its ID, text, difficulty and knowledge-point tags and
 * choice options, without the answer.
 */
package com.example.baseserver.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 题目返回DTO（不含答案）
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QuestionResponse {
    private Long detailId;
    private String content;
    private String difficulty;
    private String knowledgePoint;
    private Integer contentType;
    private List<String> options;
}
