/*
 * Validated input for generating questions under a goal, naming how many to generate and of which
 * content type.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 题目生成请求
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QuestionGenerateRequest {
    @NotNull(message = "目标ID不能为空")
    private Long goalId;

    private String subject;
    private String difficulty;

    @NotNull(message = "题目数量不能为空")
    private Integer questionCount;

    private String goalContent;

    @NotNull(message = "题目类型不能为空")
    private Integer contentType;  // 1-选择题，2-填空题，3-单词题

    private String knowledgePoint;
}
