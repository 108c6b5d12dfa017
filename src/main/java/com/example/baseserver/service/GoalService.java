package com.example.baseserver.service;

import com.example.baseserver.dto.GoalDTO;
import com.example.baseserver.dto.GoalRequest;
import com.example.baseserver.entity.Goal;

import java.util.List;

/**
 * 学习目标服务接口
 */
public interface GoalService {
    
    /**
     * 创建学习目标
     */
    GoalDTO createGoal(GoalRequest request);
    
    /**
     * 根据ID获取学习目标
     */
    GoalDTO getGoalById(Long goalId);
    
    /**
     * 获取用户的所有学习目标
     */
    List<GoalDTO> getGoalsByUserId(Long userId);
    
    /**
     * 根据用户ID和状态查询目标
     */
    List<GoalDTO> getGoalsByUserIdAndStatus(Long userId, Integer status);
    
    /**
     * 获取用户今日计划的目标
     */
    List<GoalDTO> getTodayGoalsByUserId(Long userId);
    
    /**
     * 获取用户本周的目标
     */
    List<GoalDTO> getThisWeekGoalsByUserId(Long userId);
    
    /**
     * 获取用户指定周数的所有目标
     */
    List<GoalDTO> getWeekGoalsByUserId(Long userId, Integer weekOffset);
    
    /**
     * 获取用户在时间范围内的目标
     */
    List<GoalDTO> getGoalsByUserIdAndDateRange(Long userId, String startDate, String endDate);
    
    /**
     * 更新学习目标状态
     */
    GoalDTO updateGoalStatus(Long goalId, Integer status);
    
    /**
     * 更新学习目标进度
     */
    GoalDTO updateGoalProgress(Long goalId, Integer completedQuantity);
    
    /**
     * 更新学习目标
     */
    GoalDTO updateGoal(Long goalId, GoalRequest request);
    
    /**
     * 删除学习目标
     */
    void deleteGoal(Long goalId);
    
    /**
     * 开始执行目标
     */
    GoalDTO startGoal(Long goalId);
    
    /**
     * 完成目标
     */
    GoalDTO completeGoal(Long goalId);
    
    /**
     * 统计用户各状态目标数量
     */
    Long countGoalsByUserIdAndStatus(Long userId, Integer status);
    
    /**
     * 转换实体为DTO
     */
    GoalDTO convertToDTO(Goal goal);
    
    /**
     * 转换请求为实体
     */
    Goal convertToEntity(GoalRequest request);
}
