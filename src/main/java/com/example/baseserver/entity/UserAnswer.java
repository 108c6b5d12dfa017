/*
 * Maps one row of the user_answer table: a single answer a user gave to one content item of a
 * goal, with its correctness flag and time. The plain userId, goalId and contentId fields are the
 * ones written to the database, while the three lazy associations reuse the same columns
 * read-only. Rows are usually built through the hand-written builder, which copies only the column
 * fields. Just before the first insert, onCreate stamps answerTime if the caller left it empty.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "user_answer")
public class UserAnswer {
    
    /**
     * Filled in by the database identity column, so it stays null on a new instance until the
     * insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "answer_id")
    private Long answerId;
    
    @Column(name = "user_id", nullable = false)
    private Long userId;
    
    @Column(name = "goal_id", nullable = false)
    private Long goalId;
    
    @Column(name = "content_id", nullable = false)
    private Long contentId;

    @Column(name = "user_answer", columnDefinition = "TEXT")
    private String userAnswer;
    
    /**
     * The column allows null; the repository's counts and accuracy queries treat only the value 1
     * as correct.
     */
    @Column(name = "is_correct")
    private Integer isCorrect; // 0:错误, 1:正确
    
    @Column(name = "answer_time")
    private LocalDateTime answerTime;
    
    /**
     * Shares the user_id column with userId but is never written, so changing the stored user
     * means setting userId; assigning this field alone leaves the row unchanged.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", insertable = false, updatable = false)
    private User user;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "goal_id", insertable = false, updatable = false)
    private Goal goal;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "content_id", insertable = false, updatable = false)
    private GoalDetail goalDetail;

    /**
     * Returns a new, independent builder on each call.
     */
    public static UserAnswerBuilder builder() {
        return new UserAnswerBuilder();
    }
    
    /**
     * Runs only before the first persist, not on later updates, so the stored time stays fixed
     * after insert.
     */
    @PrePersist
    protected void onCreate() {
        // A time supplied by the caller is kept; only a null is replaced, using the JVM's default
        // zone.
        if (answerTime == null) {
            answerTime = LocalDateTime.now();
        }
    }

    public static class UserAnswerBuilder {
        private User user;
        private Goal goal;
        private GoalDetail goalDetail;
        private Long answerId;
        private Long userId;
        private Long goalId;
        private Long contentId;
        private String userAnswer;
        private Integer isCorrect;
        private LocalDateTime answerTime;

        /**
         * Package-private, so code outside this package gets a builder only through
         * UserAnswer.builder().
         */
        UserAnswerBuilder() {}

        public UserAnswerBuilder answerId(Long answerId) {
            this.answerId = answerId;
            return this;
        }

        public UserAnswerBuilder userId(Long userId) {
            this.userId = userId;
            return this;
        }

        public UserAnswerBuilder goalId(Long goalId) {
            this.goalId = goalId;
            return this;
        }

        public UserAnswerBuilder contentId(Long contentId) {
            this.contentId = contentId;
            return this;
        }

        public UserAnswerBuilder userAnswer(String userAnswer) {
            this.userAnswer = userAnswer;
            return this;
        }

        public UserAnswerBuilder isCorrect(Integer isCorrect) {
            this.isCorrect = isCorrect;
            return this;
        }

        public UserAnswerBuilder answerTime(LocalDateTime answerTime) {
            this.answerTime = answerTime;
            return this;
        }

        /**
         * The association values are held here and shown by toString, but build does not copy them
         * onto the entity.
         */
        public UserAnswerBuilder user(final User user) {
            this.user = user;
            return this;
        }

        public UserAnswerBuilder goal(final Goal goal) {
            this.goal = goal;
            return this;
        }

        public UserAnswerBuilder goalDetail(final GoalDetail goalDetail) {
            this.goalDetail = goalDetail;
            return this;
        }

        // Only the column fields are copied; the read-only associations are left unset
        public UserAnswer build() {
            // The private fields are assigned directly, which works because the builder is nested
            // inside the entity.
            UserAnswer userAnswer = new UserAnswer();
            userAnswer.answerId = answerId;
            userAnswer.userId = userId;
            userAnswer.goalId = goalId;
            userAnswer.contentId = contentId;
            // Needs this. because the local variable userAnswer shadows the builder field of the
            // same name.
            userAnswer.userAnswer = this.userAnswer;
            userAnswer.isCorrect = isCorrect;
            userAnswer.answerTime = answerTime;
            return userAnswer;
        }

        @Override
        public String toString() {
            return "UserAnswer.UserAnswerBuilder(answerId=" + answerId + ", userId=" + userId + ", goalId=" + goalId
                    + ", contentId=" + contentId + ", userAnswer=" + userAnswer + ", isCorrect=" + isCorrect
                    + ", answerTime=" + answerTime + ", user=" + user + ", goal=" + goal + ", goalDetail=" + goalDetail
                    + ")";
        }
    }
}
