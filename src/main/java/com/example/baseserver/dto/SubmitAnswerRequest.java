/*
 * Carries one answer submission: the user, goal and question IDs are marked @NotNull, so
 * validation rejects a request missing any of them, while the answer text and time taken may be
 * absent.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户答题提交请求
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SubmitAnswerRequest {
    @NotNull(message = "用户ID不能为空")
    private Long userId;

    @NotNull(message = "目标ID不能为空")
    private Long goalId;

    @NotNull(message = "题目ID不能为空")
    private Long contentId;

    private String userAnswer;
    private Integer answerDuration;  // 答题耗时
}
