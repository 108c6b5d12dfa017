/*
 * Data-access interface for StudyReport records. Lists are newest first by generateTime and
 * filtered by user, goal or both; one method counts a user's reports.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.StudyReport;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StudyReportRepository extends JpaRepository<StudyReport, Long> {
    
    List<StudyReport> findByUserIdOrderByGenerateTimeDesc(Long userId);
    
    List<StudyReport> findByGoalIdOrderByGenerateTimeDesc(Long goalId);
    
    List<StudyReport> findByUserIdAndGoalIdOrderByGenerateTimeDesc(Long userId, Long goalId);
    
    /**
     * Returns 0 when the user has no reports.
     */
    @Query("SELECT COUNT(sr) FROM StudyReport sr WHERE sr.userId = :userId")
    Long countByUserId(@Param("userId") Long userId);
}
