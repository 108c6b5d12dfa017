/*
 * Data-access interface for weekly StudyStats rows, keyed by user and weekStartDate. It finds the
 * row for an exact week, the latest row, or the latest row on or before a given date. It can also
 * list rows newest first, within a week range, or limited to the most recent few.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.StudyStats;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StudyStatsRepository extends JpaRepository<StudyStats, Long> {

    /**
     * Returns an empty Optional when the user has no row for that week.
     */
    Optional<StudyStats> findByUserIdAndWeekStartDate(Long userId, LocalDate weekStartDate);

    Optional<StudyStats> findTopByUserIdOrderByWeekStartDateDesc(Long userId);

    /**
     * Picks the newest row whose weekStartDate is not after the given date. Example: rows starting
     * on days 1 and 8, asked for day 10, give the day 8 row; asked for day 5, they give the day 1
     * row.
     */
    Optional<StudyStats> findTopByUserIdAndWeekStartDateLessThanEqualOrderByWeekStartDateDesc(Long userId, LocalDate weekStartDate);

    List<StudyStats> findByUserIdOrderByWeekStartDateDesc(Long userId);

    @Query("SELECT ss FROM StudyStats ss WHERE ss.userId = :userId AND ss.weekStartDate >= :startDate AND ss.weekStartDate <= :endDate ORDER BY ss.weekStartDate DESC")
    List<StudyStats> findByUserIdAndDateRange(@Param("userId") Long userId, 
                                            @Param("startDate") LocalDate startDate, 
                                            @Param("endDate") LocalDate endDate);

    /**
     * Native SQL, so it names the study_stats table and snake_case columns directly and relies on
     * the database accepting LIMIT. A limit of 3 returns at most the three latest weeks.
     */
    @Query(value = "SELECT * FROM study_stats WHERE user_id = :userId ORDER BY week_start_date DESC LIMIT :limit", nativeQuery = true)
    List<StudyStats> findRecentWeeksByUserId(@Param("userId") Long userId, @Param("limit") int limit);
}
