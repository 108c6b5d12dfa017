/*
 * Data-access interface for UserAnswer rows. It lists a user's answers by goal, content item, time
 * window or subject. It counts correct and total answers and computes accuracy percentages in the
 * database. It also deletes answers by goal, by user or by one content item.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.UserAnswer;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface UserAnswerRepository extends JpaRepository<UserAnswer, Long> {
    
    List<UserAnswer> findByUserId(Long userId);
    
    List<UserAnswer> findByGoalId(Long goalId);
    
    List<UserAnswer> findByUserIdAndGoalId(Long userId, Long goalId);
    
    List<UserAnswer> findByContentId(Long contentId);
    
    /**
     * Counts only rows with isCorrect exactly 1; rows with 0 or null are left out.
     */
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.goalId = :goalId AND ua.isCorrect = 1")
    long countCorrectAnswersByUserAndGoal(@Param("userId") Long userId, @Param("goalId") Long goalId);
    
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.goalId = :goalId")
    long countTotalAnswersByUserAndGoal(@Param("userId") Long userId, @Param("goalId") Long goalId);
    
    /**
     * Returns a percentage from 0 to 100, or 0.0 when the user has no answers for the goal.
     * Example: 4 answers, 3 with isCorrect 1: 3 * 100.0 / 4 = 75.0. A null isCorrect counts toward
     * the total but not as correct.
     */
    @Query("SELECT CASE WHEN COUNT(ua) = 0 THEN 0.0 ELSE (COUNT(CASE WHEN ua.isCorrect = 1 THEN 1 END) * 100.0 / COUNT(ua)) END FROM UserAnswer ua WHERE ua.userId = :userId AND ua.goalId = :goalId")
    Double calculateAccuracyByUserAndGoal(@Param("userId") Long userId, @Param("goalId") Long goalId);
    
    /**
     * BETWEEN includes both startTime and endTime. Rows with a null answerTime never match.
     */
    @Query("SELECT ua FROM UserAnswer ua WHERE ua.userId = :userId AND ua.answerTime BETWEEN :startTime AND :endTime ORDER BY ua.answerTime DESC")
    List<UserAnswer> findByUserIdAndAnswerTimeBetween(@Param("userId") Long userId, 
                                                      @Param("startTime") LocalDateTime startTime, 
                                                      @Param("endTime") LocalDateTime endTime);

    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId")
    long countTotalAnswersByUser(@Param("userId") Long userId);

    /**
     * Uses the same inclusive window as findByUserIdAndAnswerTimeBetween.
     */
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.answerTime BETWEEN :startTime AND :endTime")
    Long countByUserIdAndAnswerTimeBetween(@Param("userId") Long userId, 
                                          @Param("startTime") LocalDateTime startTime, 
                                          @Param("endTime") LocalDateTime endTime);

    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.isCorrect = 1")
    long countCorrectAnswersByUser(@Param("userId") Long userId);

    /**
     * Same formula as the per-goal accuracy, taken over every answer of the user.
     */
    @Query("SELECT CASE WHEN COUNT(ua) = 0 THEN 0.0 ELSE (COUNT(CASE WHEN ua.isCorrect = 1 THEN 1 END) * 100.0 / COUNT(ua)) END FROM UserAnswer ua WHERE ua.userId = :userId")
    Double calculateOverallAccuracyByUser(@Param("userId") Long userId);

    /**
     * Native SQL on the user_answer table, newest answer_time first, returning at most limit rows.
     */
    @Query(value = "SELECT * FROM user_answer WHERE user_id = :userId ORDER BY answer_time DESC LIMIT :limit", nativeQuery = true)
    List<UserAnswer> findRecentAnswersByUser(@Param("userId") Long userId, @Param("limit") int limit);

    /**
     * The inner join through the goalDetail association drops answers whose contentId has no
     * matching GoalDetail row.
     */
    @Query("SELECT ua FROM UserAnswer ua JOIN ua.goalDetail gd WHERE ua.userId = :userId AND gd.subject = :subject")
    List<UserAnswer> findByUserIdAndSubject(@Param("userId") Long userId, @Param("subject") String subject);
        
    @Modifying
    @Transactional
    void deleteByGoalId(Long goalId);

    @Modifying
    @Transactional
    void deleteByUserId(Long userId);

    /**
     * Returns every answer the user gave to one content item. Repeated answers give several rows.
     */
    List<UserAnswer> findByUserIdAndContentId(Long userId, Long contentId);

    @Modifying
    @Transactional
    void deleteByUserIdAndContentId(Long userId, Long contentId);
}
