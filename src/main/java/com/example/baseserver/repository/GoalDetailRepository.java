/*
 * Data-access interface for GoalDetail content items. Items are looked up by goal, by goal and
 * content type, or by subject and difficulty, counted per goal, and removed per goal.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.GoalDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GoalDetailRepository extends JpaRepository<GoalDetail, Long> {
    
    List<GoalDetail> findByGoalId(Long goalId);
    
    List<GoalDetail> findByGoalIdAndContentType(Long goalId, Integer contentType);

    
    /**
     * COUNT yields 0, not null, when the goal has no items.
     */
    @Query("SELECT COUNT(gd) FROM GoalDetail gd WHERE gd.goalId = :goalId")
    Long countByGoalId(@Param("goalId") Long goalId);

    List<GoalDetail> findBySubjectAndDifficulty(String subject, String difficulty);
        
    /**
     * The delete is derived from the method name: Spring Data loads the matching items and removes
     * each one.
     */
    void deleteByGoalId(Long goalId);
}
