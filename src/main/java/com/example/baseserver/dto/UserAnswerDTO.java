/*
 * Maps an answer record between the UserAnswer entity and this response shape by copying the
 * answer fields both ways. When the entity has a goal detail attached, it also flattens the
 * question text, answer, subject, difficulty and knowledge point into this object. Those question
 * fields go one way only, since toEntity drops them. isCorrect is read in three states: null means
 * not yet judged, 1 means correct, and any other value means wrong.
 */
package com.example.baseserver.dto;

import com.example.baseserver.entity.UserAnswer;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 用户答题记录返回DTO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UserAnswerDTO {

    private Long answerId;
    private Long userId;
    private Long goalId;
    private Long contentId;
    private String userAnswer;
    private Integer isCorrect;  // 1-正确，其他-错误
    private LocalDateTime answerTime;

    // 题目相关信息
    private String questionContent;
    private String correctAnswer;
    private String subject;
    private String difficulty;
    private String knowledgePoint;

    /**
     * 从实体类转换
     */
    public static UserAnswerDTO fromEntity(UserAnswer userAnswer) {
        // A null entity maps to null, so callers must handle a null result.
        if (userAnswer == null) return null;

        UserAnswerDTOBuilder builder = UserAnswerDTO.builder()
                .answerId(userAnswer.getAnswerId())
                .userId(userAnswer.getUserId())
                .goalId(userAnswer.getGoalId())
                .contentId(userAnswer.getContentId())
                .userAnswer(userAnswer.getUserAnswer())
                .isCorrect(userAnswer.getIsCorrect())
                .answerTime(userAnswer.getAnswerTime());

        // 添加题目信息
        if (userAnswer.getGoalDetail() != null) {
            // Without a goal detail, the five question fields stay null instead of failing.
            builder.questionContent(userAnswer.getGoalDetail().getContent())
                    .correctAnswer(userAnswer.getGoalDetail().getAnswer())
                    .subject(userAnswer.getGoalDetail().getSubject())
                    .difficulty(userAnswer.getGoalDetail().getDifficulty())
                    .knowledgePoint(userAnswer.getGoalDetail().getKnowledgePoint());
        }

        return builder.build();
    }

    /**
     * 转换为实体类
     */
    public UserAnswer toEntity() {
        return UserAnswer.builder()
                .answerId(answerId)
                .userId(userId)
                .goalId(goalId)
                .contentId(contentId)
                .userAnswer(userAnswer)
                .isCorrect(isCorrect)
                .answerTime(answerTime)
                .build();
    }

    /**
     * 判断答案是否正确
     */
    public boolean isAnswerCorrect() {
        // The null check comes first because comparing a null Integer with 1 unboxes it and throws
        // a NullPointerException; for example, 0 or 2 both give false.
        return isCorrect != null && isCorrect == 1;
    }

    /**
     * 获取答题结果描述
     */
    public String getAnswerResultText() {
        if (isCorrect == null) {
            return "未评判";
        }
        // Any non-null value other than 1, such as 0 or 2, is reported as wrong.
        return isCorrect == 1 ? "正确" : "错误";
    }
}
