/*
 * Outgoing view of a study goal, mirroring the Goal entity's fields one for one.
 */
package com.example.baseserver.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 学习目标返回DTO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GoalDTO {
    private Long goalId;
    private Long userId;
    private String subject;
    private String goalType;
    private String goalContent;
    private String difficulty;
    private Integer totalQuantity;
    private Integer completedQuantity;
    /**
     * estimatedTime is in minutes, while answerDuration below is in seconds, as on the entity.
     */
    private Integer estimatedTime;
    private LocalDateTime startTime;
    private Integer status;  // 0-未开始，1-进行中，2-已完成
    private LocalDateTime createTime;
    private LocalDateTime completeTime;
    private Integer answerDuration;  // 累计答题时长（秒）
}
