/*
 * Queries Goal rows for a single user. Some methods filter by status or subject; others filter by
 * createTime or completeTime windows for daily, weekly and statistics views. Range bounds differ
 * by method. The general date range and the completion statistics include both ends, while the two
 * week queries use a half-open window. The aggregate methods return counts, duration sums and
 * per-subject totals, not entities.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.Goal;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GoalRepository extends JpaRepository<Goal, Long> {
    
    List<Goal> findByUserId(Long userId);
    
    List<Goal> findByUserIdAndStatus(Long userId, Integer status);
    
    List<Goal> findByUserIdAndSubject(Long userId, String subject);

    /**
     * Both ends are inclusive, so a goal created exactly at endDate is returned.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND g.createTime >= :startDate AND g.createTime <= :endDate ORDER BY g.createTime DESC")
    List<Goal> findByUserIdAndDateRange(@Param("userId") Long userId, 
                                      @Param("startDate") LocalDateTime startDate, 
                                      @Param("endDate") LocalDateTime endDate);

    /**
     * Casts createTime to a date and compares it with the database's CURRENT_DATE. "Today"
     * therefore follows the database clock, not the application's.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND CAST(g.createTime AS date) = CURRENT_DATE ORDER BY g.createTime DESC")
    List<Goal> findTodayGoalsByUserId(@Param("userId") Long userId);

    /**
     * Half-open window: with weekStart Monday 00:00 and weekEnd the next Monday 00:00, a goal
     * created at that next Monday 00:00 belongs to the following week and is not returned.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND g.createTime >= :weekStart AND g.createTime < :weekEnd ORDER BY g.createTime DESC")
    List<Goal> findWeekGoalsByUserId(@Param("userId") Long userId, 
                                    @Param("weekStart") LocalDateTime weekStart, 
                                    @Param("weekEnd") LocalDateTime weekEnd);

    /**
     * Only goals with status 2 are counted, and the completeTime window includes both ends. Goals
     * with a null completeTime never match.
     */
    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId AND g.status = 2 AND g.completeTime >= :startTime AND g.completeTime <= :endTime")
    Long countCompletedGoalsByUserAndDateRange(@Param("userId") Long userId, 
                                              @Param("startTime") LocalDateTime startTime, 
                                              @Param("endTime") LocalDateTime endTime);

    /**
     * No status filter is applied; any goal whose completeTime falls in the window contributes.
     * COALESCE returns 0 instead of null when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(g.answerDuration), 0) FROM Goal g WHERE g.userId = :userId AND g.completeTime >= :startTime AND g.completeTime <= :endTime")
    Double sumAnswerDurationByUserAndDate(@Param("userId") Long userId, 
                                         @Param("startTime") LocalDateTime startTime, 
                                         @Param("endTime") LocalDateTime endTime);

    /**
     * Each element is an Object[] of two entries, the subject and its summed answerDuration.
     * Subjects with no goal completed in the window are absent, not zero.
     */
    @Query("SELECT g.subject, COALESCE(SUM(g.answerDuration), 0) FROM Goal g WHERE g.userId = :userId AND g.completeTime >= :startTime AND g.completeTime <= :endTime GROUP BY g.subject")
    List<Object[]> sumAnswerDurationByUserAndSubjectInDateRange(@Param("userId") Long userId, 
                                                               @Param("startTime") LocalDateTime startTime, 
                                                               @Param("endTime") LocalDateTime endTime);

    /**
     * Runs the same query and bounds as findWeekGoalsByUserId.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND g.createTime >= :weekStart AND g.createTime < :weekEnd ORDER BY g.createTime DESC")
    List<Goal> findThisWeekGoalsByUserId(@Param("userId") Long userId, 
                                        @Param("weekStart") LocalDateTime weekStart, 
                                        @Param("weekEnd") LocalDateTime weekEnd);

    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId AND g.status = :status")
    Long countByUserIdAndStatus(@Param("userId") Long userId, @Param("status") Integer status);
}
