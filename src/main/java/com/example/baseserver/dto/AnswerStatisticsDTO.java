/*
 * Carries answer counts, accuracy and timing, optionally for one goal, plus recent answers.
 */
package com.example.baseserver.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 答题统计返回DTO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AnswerStatisticsDTO {
    private Long userId;
    private Long goalId;
    private Long totalAnswers;
    private Long correctAnswers;
    private Long incorrectAnswers;
    private Double accuracy;  // 百分比，两位小数
    private Double averageTime;
    private Long totalTime;
    private List<UserAnswerDTO> recentAnswers;

    /**
     * Declaring the builder class by hand lets Lombok generate the rest of it, while the accuracy
     * method below replaces the generated one.
     */
    public static class AnswerStatisticsDTOBuilder {
        /**
         * 正确率保留两位小数，例如三题对两题为 66.67
         */
        public AnswerStatisticsDTOBuilder accuracy(Double accuracy) {
            // Rounding happens only through the builder; the setter and the all-args constructor
            // store the value unrounded. A null accuracy stays null instead of failing on
            // unboxing.
            this.accuracy = accuracy == null ? null : Math.round(accuracy * 100.0) / 100.0;
            return this;
        }
    }
}
