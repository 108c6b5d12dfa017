/*
 * Validated body for creating or updating a goal; only the user, subject, type and quantity are
 * required.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 学习目标创建与更新请求
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GoalRequest {
    @NotNull(message = "用户ID不能为空")
    private Long userId;

    @NotBlank(message = "学科不能为空")
    private String subject;

    @NotBlank(message = "目标类型不能为空")
    private String goalType;  // 选择、填空、记单词

    private String goalContent;
    private String difficulty;

    @NotNull(message = "题目数量不能为空")
    @Min(value = 1, message = "题目数量至少为1")
    private Integer totalQuantity;

    private Integer estimatedTime;  // 预计用时（分钟）
    /**
     * Optional; nothing here requires it to lie in the future.
     */
    private LocalDateTime startTime;
}
