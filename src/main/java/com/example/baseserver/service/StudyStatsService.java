/*
 * Computes and stores weekly study statistics for a user, keyed by the Monday that starts each
 * week. The public lookups (current week, week offset, arbitrary date) each find or create a
 * StudyStats row, recompute its completed-goal count, streak, per-day hours and per-subject share
 * from the goal and answer repositories, then save it. A newly created row is saved once empty and
 * again after recomputation. The streak is always counted backwards from today, whichever week the
 * row covers. Daily hours and subject shares are stored on the entity as JSON text.
 */
package com.example.baseserver.service;

import com.example.baseserver.entity.StudyStats;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.StudyStatsRepository;
import com.example.baseserver.repository.UserAnswerRepository;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StudyStatsService {
    
    private static final Logger log = LoggerFactory.getLogger(StudyStatsService.class);
    
    @Autowired
    private StudyStatsRepository studyStatsRepository;
    
    @Autowired
    private GoalRepository goalRepository;
    
    @Autowired
    private UserAnswerRepository userAnswerRepository;
    
    /**
     * Built with new rather than injected. It serialises the daily-hours and subject-share maps
     * into the strings stored on the entity.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Both branches recompute and save, so every call costs a full recomputation, including the
     * streak scan.
     */
    public StudyStats getCurrentWeekStats(Long userId) {
        // previousOrSame(MONDAY) maps a Wednesday back two days and leaves a Monday unchanged, so
        // the same row is reused all week.
        LocalDate currentWeekStart = getCurrentWeekStart();
        
        Optional<StudyStats> existingStats = studyStatsRepository.findByUserIdAndWeekStartDate(userId, currentWeekStart);
        
        if (existingStats.isPresent()) {
            StudyStats stats = existingStats.get();
            // 强制重新计算统计数据
            updateStatsData(stats);
            // 保存更新后的统计数据
            return studyStatsRepository.save(stats);
        } else {
            // A missing row is saved empty first, and the returned instance is recomputed and
            // saved again. If recomputation throws, the first save has already been issued.
            StudyStats newStats = new StudyStats(userId, currentWeekStart);
            StudyStats savedStats = studyStatsRepository.save(newStats);
            updateStatsData(savedStats);
            // 保存更新后的统计数据
            return studyStatsRepository.save(savedStats);
        }
    }
    
    /**
     * Delegates unchanged, so "update" and "get" give the same recomputed, saved row.
     */
    public StudyStats updateStudyStats(Long userId) {
        return getCurrentWeekStats(userId);
    }
    
    /**
     * Mutates stats in place in the order goals, streak, daily hours, subjects. Any exception is
     * logged and rethrown as a RuntimeException carrying the original class name and message, and
     * fields set before the failure stay changed on the object.
     */
    private void updateStatsData(StudyStats stats) {
        // 使用try-catch捕获异常，以便记录详细的错误信息
        try {
            log.info("开始更新统计数据，用户ID: {}, 周开始日期: {}", stats.getUserId(), stats.getWeekStartDate());
            
            // 1. 更新完成目标数
            log.debug("更新完成目标数量");
            updateCompletedGoals(stats);
            
            // 2. 更新连续学习天数
            log.debug("更新连续学习天数");
            updateStreakDays(stats);
            
            // 3. 更新每日学习时长
            log.debug("更新每日学习时长");
            updateDailyStudyHours(stats);
            
            // 4. 更新学科学习时长
            log.debug("更新学科学习时长分布");
            updateSubjectStudyDuration(stats);
            
            log.info("统计数据更新完成");
        } catch (Exception e) {
            log.error("更新统计数据失败，详细错误信息: ", e);
            // 重新抛出异常，让上层方法处理
            throw new RuntimeException("更新统计数据失败: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
        }
    }
    
    /**
     * The week count is passed straight to the repository; no range check happens here.
     */
    public List<StudyStats> getRecentWeeksStats(Long userId, int weeks) {
        return studyStatsRepository.findRecentWeeksByUserId(userId, weeks);
    }
    
    /**
     * The offset counts whole weeks from the current Monday: -1 gives the previous Monday and 0
     * behaves like getCurrentWeekStats.
     */
    public StudyStats getWeekStatsWithOffset(Long userId, int weekOffset) {
        LocalDate targetWeekStart = getCurrentWeekStart().plusWeeks(weekOffset);
        
        Optional<StudyStats> existingStats = studyStatsRepository.findByUserIdAndWeekStartDate(userId, targetWeekStart);
        
        if (existingStats.isPresent()) {
            // 如果找到现有记录，实时更新统计数据
            StudyStats stats = existingStats.get();
            updateStatsDataForWeek(stats, targetWeekStart);
            // 保存更新后的统计数据
            return studyStatsRepository.save(stats);
        } else {
            StudyStats newStats = new StudyStats(userId, targetWeekStart);
            StudyStats savedStats = studyStatsRepository.save(newStats);
            updateStatsDataForWeek(savedStats, targetWeekStart);
            // 保存更新后的统计数据
            return studyStatsRepository.save(savedStats);
        }
    }
    
    /**
     * Parses ISO dates only (yyyy-MM-dd). Returns null when the week has neither a stored row nor
     * any completed goal.
     */
    public StudyStats getStatsByDate(Long userId, String dateStr) {
        try {
            // 使用标准的分隔符格式，如 "2024-01-15"
            LocalDate queryDate = LocalDate.parse(dateStr);
            
            // 先查找现有的统计记录（weekStartDate 小于等于查询日期的最新记录，且该周包含查询日期）
            Optional<StudyStats> stats = studyStatsRepository
                .findTopByUserIdAndWeekStartDateLessThanEqualOrderByWeekStartDateDesc(userId, queryDate)
                .filter(found -> !found.getWeekStartDate().plusDays(6).isBefore(queryDate));
            
            // The filter keeps the latest row starting on or before the date only if its Sunday is
            // not before the date. For a Thursday query, a row from that week's Monday ends on
            // Sunday and is kept, while a row two weeks older is dropped.
            if (stats.isPresent()) {
                // 如果找到现有记录，实时更新统计数据
                StudyStats existingStats = stats.get();
                updateStatsDataForWeek(existingStats, existingStats.getWeekStartDate());
                // 保存更新后的统计数据
                return studyStatsRepository.save(existingStats);
            } else {
                // 如果没有找到统计记录，检查该日期所在周是否有学习数据
                LocalDate weekStart = queryDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                // The week is recomputed from the query date, so a created row always starts on a
                // Monday.
                LocalDate weekEnd = weekStart.plusDays(6);
                
                Long completedCount = goalRepository.countCompletedGoalsByUserAndDateRange(
                    userId, weekStart.atStartOfDay(), weekEnd.atTime(23, 59, 59));
                
                // Only completed goals decide creation; a week with answers but no completed goal
                // still returns null.
                if (completedCount > 0) {
                    // 有学习数据但没有统计记录，创建并计算统计记录
                    StudyStats newStats = new StudyStats(userId, weekStart);
                    StudyStats savedStats = studyStatsRepository.save(newStats);
                    updateStatsDataForWeek(savedStats, weekStart);
                    // 保存更新后的统计数据
                    return studyStatsRepository.save(savedStats);
                }
                
                return null;
            }
        } catch (Exception e) {
            // Every exception in the block is rewrapped with this date message, including
            // repository failures, not only parse errors.
            throw new RuntimeException("解析日期失败: " + dateStr, e);
        }
    }
    
    private LocalDate getCurrentWeekStart() {
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }
    
    /**
     * Same recomputation as updateStatsData, but the completed-goal range comes from the given
     * weekStart, and there is no logging or rewrapping.
     */
    private void updateStatsDataForWeek(StudyStats stats, LocalDate weekStart) {
        LocalDate weekEnd = weekStart.plusDays(6);
        
        Long completedCount = goalRepository.countCompletedGoalsByUserAndDateRange(
            stats.getUserId(), weekStart.atStartOfDay(), weekEnd.atTime(23, 59, 59));
        // The Long count is narrowed with intValue().
        stats.setCompletedGoals(completedCount.intValue());
        
        updateStreakDays(stats);
        updateDailyStudyHours(stats);
        updateSubjectStudyDuration(stats);
    }
    
    private void updateCompletedGoals(StudyStats stats) {
        LocalDate weekStart = stats.getWeekStartDate();
        LocalDate weekEnd = weekStart.plusDays(6);
        
        Long completedCount = goalRepository.countCompletedGoalsByUserAndDateRange(
            stats.getUserId(), weekStart.atStartOfDay(), weekEnd.atTime(23, 59, 59));
        stats.setCompletedGoals(completedCount.intValue());
    }
    
    /**
     * The streak does not depend on the row's week, so past-week rows get today's streak.
     */
    private void updateStreakDays(StudyStats stats) {
        // 根据每日学习记录计算连续学习天数
        int streakDays = calculateStreakDays(stats.getUserId());
        stats.setStreakDays(streakDays);
    }
    
    /**
     * Counts consecutive active days ending today, and today is included. Activity today,
     * yesterday and none the day before gives 2. No activity today gives 0 even if yesterday was
     * active. The scan stops at 365 days and each day costs up to two count queries.
     */
    private int calculateStreakDays(Long userId) {
        LocalDate today = LocalDate.now();
        int streakDays = 0;
        
        // 从今天开始往前推，检查每一天是否有学习记录
        for (int i = 0; i < 365; i++) { // 最多检查一年
            LocalDate checkDate = today.minusDays(i);
            
            // 检查该日期是否有学习活动（完成的目标或答题记录）
            boolean hasStudyActivity = hasStudyActivityOnDate(userId, checkDate);
            
            if (hasStudyActivity) {
                streakDays++;
            } else {
                // 如果某天没有学习活动，终止连续计算
                break;
            }
        }
        
        return streakDays;
    }
    
    /**
     * Completed goals are checked first; the answer count is only queried when that day has none.
     */
    private boolean hasStudyActivityOnDate(Long userId, LocalDate date) {
        // 检查该日期是否有完成的目标
        Long completedGoals = goalRepository.countCompletedGoalsByUserAndDateRange(
            userId, date.atStartOfDay(), date.atTime(23, 59, 59));
        
        if (completedGoals > 0) {
            return true;
        }
        
        // 检查该日期是否有答题记录
        Long answerCount = userAnswerRepository.countByUserIdAndAnswerTimeBetween(
            userId, date.atStartOfDay(), date.atTime(23, 59, 59));
        
        return answerCount > 0;
    }
    
    /**
     * Always writes seven entries keyed by the weekday names from getDayKey. Each day's seconds
     * are converted to hours rounded to two decimals: 5400 s gives 1.5 and 1000 s gives 0.28.
     */
    private void updateDailyStudyHours(StudyStats stats) {
        LocalDate weekStart = stats.getWeekStartDate();
        Map<String, Double> dailyHours = new HashMap<>();
        
        for (int i = 0; i < 7; i++) {
            LocalDate date = weekStart.plusDays(i);
            String dayKey = getDayKey(date);
            
            Double totalSecondsDouble = goalRepository.sumAnswerDurationByUserAndDate(
                stats.getUserId(), date.atStartOfDay(), date.atTime(23, 59, 59));
            
            // No rows for a day is reported as null and stored as 0.0 hours.
            if (totalSecondsDouble == null) {
                totalSecondsDouble = 0.0;
            }
            double hours = totalSecondsDouble / 3600.0; // 秒转小时
            dailyHours.put(dayKey, Math.round(hours * 100.0) / 100.0);
        }
        
        try {
            stats.setDailyStudyHours(objectMapper.writeValueAsString(dailyHours));
        } catch (JsonProcessingException e) {
            // On a serialisation failure only the stack trace is printed and the field keeps its
            // previous value.
            e.printStackTrace();
        }
    }
    
    /**
     * Stores each subject's share of the week's total duration as a percentage rounded to two
     * decimals. With 3600 s and 1800 s the shares are 66.67 and 33.33, so rounded shares may not
     * sum to exactly 100.
     */
    private void updateSubjectStudyDuration(StudyStats stats) {
        LocalDate weekStart = stats.getWeekStartDate();
        LocalDate weekEnd = weekStart.plusDays(6);
        
                // 统计各科目的学习时长（基于answerDuration字段）
        List<Object[]> subjectDurations = goalRepository.sumAnswerDurationByUserAndSubjectInDateRange(
            stats.getUserId(), weekStart.atStartOfDay(), weekEnd.atTime(23, 59, 59));
        
        Map<String, Double> subjectMap = new HashMap<>();
        double totalDuration = 0.0;
        
                        for (Object[] row : subjectDurations) {
                    // Each row is expected as [subject String, seconds Long]; another type in
                    // either slot throws ClassCastException.
                    String subject = (String) row[0];
                    Long durationLong = (Long) row[1];
                    if (durationLong == null) {
                        durationLong = 0L;
                    }
                    double duration = durationLong.doubleValue() / 3600.0; // 秒转小时
                    // If two rows share a subject, the map keeps the later one but both are added
                    // to totalDuration.
                    subjectMap.put(subject, duration);
                    totalDuration += duration;
                }
        
        // With no rows or only null durations the total is 0, and the field is left as it was
        // instead of being cleared.
        if (totalDuration > 0) {
            Map<String, Double> subjectPercentage = new HashMap<>();
            for (Map.Entry<String, Double> entry : subjectMap.entrySet()) {
                double percentage = (entry.getValue() / totalDuration) * 100.0;
                subjectPercentage.put(entry.getKey(), Math.round(percentage * 100.0) / 100.0);
            }
            
            try {
                stats.setSubjectStudyDuration(objectMapper.writeValueAsString(subjectPercentage));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * All seven constants have a case, so the default branch only satisfies the compiler's return
     * requirement.
     */
    private String getDayKey(LocalDate date) {
        DayOfWeek dayOfWeek = date.getDayOfWeek();
        switch (dayOfWeek) {
            case MONDAY: return "周一";
            case TUESDAY: return "周二";
            case WEDNESDAY: return "周三";
            case THURSDAY: return "周四";
            case FRIDAY: return "周五";
            case SATURDAY: return "周六";
            case SUNDAY: return "周日";
            default: return "未知";
        }
    }
}
