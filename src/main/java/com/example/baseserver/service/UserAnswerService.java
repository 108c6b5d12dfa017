/*
 * Records users' answers to goal questions and keeps each goal's progress in step with them.
 * submitAnswer replaces any earlier answers to the same question, grades the new one by a trimmed,
 * case-insensitive comparison, saves it, then calls updateGoalCompletionStatus. That method
 * recounts the distinct answered questions, adds the answer duration, moves the status to
 * in-progress or completed, and asks StudyReportService for a report on completion. The remaining
 * methods read or delete answers and map entities to DTOs. The statistics methods report zero for
 * both time fields.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.AnswerStatisticsDTO;
import com.example.baseserver.dto.SubmitAnswerRequest;
import com.example.baseserver.dto.UserAnswerDTO;
import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.entity.UserAnswer;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.UserAnswerRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户答题服务类
 * 处理用户答题相关业务逻辑
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserAnswerService {

    /**
     * Final fields are filled through the Lombok-generated constructor.
     */
    private final UserAnswerRepository userAnswerRepository;
    private final GoalDetailRepository goalDetailRepository;
    private final GoalRepository goalRepository;
    
    @Autowired
    @Lazy
    private StudyReportService studyReportService;

    /**
     * 提交答案
     */
    @Transactional
    public UserAnswerDTO submitAnswer(SubmitAnswerRequest request) {
        // Throws if the question id is unknown. The goal id is taken from the request and is not
        // compared with the question's own goal.
        log.info("用户[{}]提交答案，目标[{}]，题目[{}]", 
                request.getUserId(), request.getGoalId(), request.getContentId());

        // 获取题目信息
        GoalDetail goalDetail = goalDetailRepository.findById(request.getContentId())
                .orElseThrow(() -> new RuntimeException("题目不存在"));

        // 检查题目是否已经回答过，如果有则删除旧记录
        List<UserAnswer> existingAnswers = userAnswerRepository.findByUserIdAndContentId(
                request.getUserId(), request.getContentId());
        
        // Deleting first keeps at most one stored answer per user and question. The logged count
        // is the size of the list fetched before deletion.
        if (!existingAnswers.isEmpty()) {
            // 删除该用户对该题目的所有历史答题记录
            userAnswerRepository.deleteByUserIdAndContentId(request.getUserId(), request.getContentId());
            log.info("删除用户[{}]对题目[{}]的{}条历史答题记录", 
                    request.getUserId(), request.getContentId(), existingAnswers.size());
        }

        // 判断答案是否正确
        boolean isCorrect = checkAnswer(request.getUserAnswer(), goalDetail.getAnswer());

        // 创建新的答题记录
        UserAnswer userAnswer = UserAnswer.builder()
                .userId(request.getUserId())
                .goalId(request.getGoalId())
                .contentId(request.getContentId())
                .userAnswer(request.getUserAnswer())
                .isCorrect(isCorrect ? 1 : 0)
                .answerTime(LocalDateTime.now())
                .build();

        // The saved instance is the one returned, so the DTO carries the generated answer id.
        UserAnswer savedAnswer = userAnswerRepository.save(userAnswer);
        log.info("答题记录保存成功，记录ID[{}]，答案{}", savedAnswer.getAnswerId(), 
                isCorrect ? "正确" : "错误");

        // 更新目标完成状态
        updateGoalCompletionStatus(request.getGoalId(), request.getUserId(), request.getAnswerDuration());

        return UserAnswerDTO.fromEntity(savedAnswer);
    }

    /**
     * 判断答案是否正确
     */
    private boolean checkAnswer(String userAnswer, String correctAnswer) {
        // A missing answer on either side counts as incorrect instead of throwing.
        if (userAnswer == null || correctAnswer == null) {
            return false;
        }
        
        // 标准化答案（去除首尾空格并转小写）
        String normalizedUserAnswer = userAnswer.trim().toLowerCase();
        String normalizedCorrectAnswer = correctAnswer.trim().toLowerCase();
        
        // " B " and "b" both normalise to "b" and match; inner whitespace and punctuation must
        // still match exactly.
        return normalizedUserAnswer.equals(normalizedCorrectAnswer);
    }

    /**
     * 获取用户在特定目标下的答题记录
     */
    public List<UserAnswerDTO> getUserAnswersByGoal(Long userId, Long goalId) {
        List<UserAnswer> answers = userAnswerRepository.findByUserIdAndGoalId(userId, goalId);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 获取用户的所有答题记录
     */
    public List<UserAnswerDTO> getUserAnswers(Long userId) {
        List<UserAnswer> answers = userAnswerRepository.findByUserId(userId);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 获取用户最近的答题记录
     */
    public List<UserAnswerDTO> getRecentAnswers(Long userId, int limit) {
        // The limit is passed through unchanged to the repository query.
        List<UserAnswer> answers = userAnswerRepository.findRecentAnswersByUser(userId, limit);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 获取用户答题统计信息
     */
    public AnswerStatisticsDTO getUserStatistics(Long userId) {
        log.info("获取用户[{}]的答题统计信息", userId);

        // 统计总答题数
        long totalAnswers = userAnswerRepository.countTotalAnswersByUser(userId);
        
        // 统计正确答题数
        long correctAnswers = userAnswerRepository.countCorrectAnswersByUser(userId);
        
        // 计算准确率
        Double accuracy = userAnswerRepository.calculateOverallAccuracyByUser(userId);
        
        // 获取最近的答题记录
        List<UserAnswerDTO> recentAnswers = getRecentAnswers(userId, 10);
        
        // 平均答题时间和总答题时间暂设为默认值
        double avgTime = 0.0;
        // Both time figures are fixed at zero here and not read from any answer data.
        long totalTime = 0;
        
        // incorrectAnswers is derived, not queried: 10 total and 7 correct give 3. A null
        // accuracy, for example when there are no answers, becomes 0.0.
        return AnswerStatisticsDTO.builder()
                .userId(userId)
                .totalAnswers(totalAnswers)
                .correctAnswers(correctAnswers)
                .incorrectAnswers(totalAnswers - correctAnswers)
                .accuracy(accuracy != null ? accuracy : 0.0)
                .averageTime(avgTime)
                .totalTime(totalTime)
                .recentAnswers(recentAnswers)
                .build();
    }

    /**
     * 获取用户在特定目标下的答题统计
     */
    public AnswerStatisticsDTO getUserStatisticsByGoal(Long userId, Long goalId) {
        log.info("获取用户[{}]在目标[{}]下的答题统计信息", userId, goalId);

        // 统计该目标下的总答题数
        long totalAnswers = userAnswerRepository.countTotalAnswersByUserAndGoal(userId, goalId);
        
        // 统计该目标下的正确答题数
        long correctAnswers = userAnswerRepository.countCorrectAnswersByUserAndGoal(userId, goalId);
        
        // 计算该目标下的准确率
        Double accuracy = userAnswerRepository.calculateAccuracyByUserAndGoal(userId, goalId);
        
        // 获取该目标下的所有答题记录
        List<UserAnswerDTO> goalAnswers = getUserAnswersByGoal(userId, goalId);
        
        // 平均答题时间和总答题时间暂设为默认值
        double avgTime = 0.0;
        long totalTime = 0;
        
        return AnswerStatisticsDTO.builder()
                .userId(userId)
                .goalId(goalId)
                .totalAnswers(totalAnswers)
                .correctAnswers(correctAnswers)
                .incorrectAnswers(totalAnswers - correctAnswers)
                .accuracy(accuracy != null ? accuracy : 0.0)
                .averageTime(avgTime)
                .totalTime(totalTime)
                .recentAnswers(goalAnswers)
                .build();
    }

    /**
     * 获取用户在特定时间范围内的答题记录
     */
    public List<UserAnswerDTO> getUserAnswersByDateRange(Long userId, LocalDate startDate, LocalDate endDate) {
        LocalDateTime startTime = startDate.atStartOfDay();
        // The end bound is 23:59:59 of endDate, so both dates are whole days and equal dates cover
        // one day.
        LocalDateTime endTime = endDate.atTime(23, 59, 59);
        
        List<UserAnswer> answers = userAnswerRepository.findByUserIdAndAnswerTimeBetween(userId, startTime, endTime);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 删除用户的所有答题记录
     */
    @Transactional
    public void deleteUserAnswers(Long userId) {
        log.info("删除用户[{}]的所有答题记录", userId);
        // @Transactional is present because derived delete queries in Spring Data JPA need a
        // transaction.
        userAnswerRepository.deleteByUserId(userId);
    }

    /**
     * 删除特定目标的所有答题记录
     */
    @Transactional
    public void deleteGoalAnswers(Long goalId) {
        log.info("删除目标[{}]的所有答题记录", goalId);
        userAnswerRepository.deleteByGoalId(goalId);
    }

    /**
     * 获取答题记录详情
     */
    public UserAnswerDTO getAnswerDetail(Long answerId) {
        // An unknown id throws a RuntimeException instead of returning null.
        UserAnswer answer = userAnswerRepository.findById(answerId)
                .orElseThrow(() -> new RuntimeException("答题记录不存在"));
        return UserAnswerDTO.fromEntity(answer);
    }

    /**
     * 更新目标完成状态
     * 检查目标下所有题目是否都已答完，如果是则更新目标状态为已完成
     * @param goalId 目标ID
     * @param userId 用户ID
     * @param answerDuration 本次回答的时长（秒）
     */
    @Transactional
    public void updateGoalCompletionStatus(Long goalId, Long userId, Integer answerDuration) {
        // Any failure, including a missing goal, is logged and swallowed, so callers cannot tell
        // whether the goal was updated.
        try {
            // 获取目标信息
            Goal goal = goalRepository.findById(goalId)
                    .orElseThrow(() -> new RuntimeException("目标不存在"));

            // 获取目标下的所有题目
            List<GoalDetail> allQuestions = goalDetailRepository.findByGoalId(goalId);
            
            // 获取用户在该目标下的所有答题记录
            List<UserAnswer> userAnswers = userAnswerRepository.findByUserIdAndGoalId(userId, goalId);
            
            // 获取已答题目的ID集合
            Set<Long> answeredQuestionIds = userAnswers.stream()
                    .map(UserAnswer::getContentId)
                    .collect(Collectors.toSet());

            // Questions and answers are counted separately; answered ids are not checked against
            // the question list.
            int totalQuestions = allQuestions.size();
            // Counted as a set of distinct question ids, so duplicate answers to one question
            // count once.
            int answeredQuestions = answeredQuestionIds.size();

            log.info("目标[{}]进度检查：总题目数[{}]，已答题目数[{}]", goalId, totalQuestions, answeredQuestions);

            // 更新完成数量
            goal.setCompletedQuantity(answeredQuestions);
            
            // 累加答题时长
            if (answerDuration != null && answerDuration > 0) {
                // A null stored duration counts as 0: 120 stored plus 45 submitted gives 165. A
                // null, zero or negative submitted duration leaves the total unchanged.
                Integer currentDuration = goal.getAnswerDuration() != null ? goal.getAnswerDuration() : 0;
                goal.setAnswerDuration(currentDuration + answerDuration);
                log.info("目标[{}]累加答题时长[{}]秒，总时长[{}]秒", goalId, answerDuration, goal.getAnswerDuration());
            }

            // 如果所有题目都已答完，更新目标状态
            if (answeredQuestions >= totalQuestions && totalQuestions > 0) {
                // A goal with no questions never completes. Once every question is answered, each
                // later submission sets the status again, moves the completion time to now and
                // requests another report.
                goal.setStatus(2); // 2已完成
                goal.setCompleteTime(LocalDateTime.now());
                log.info("目标[{}]已完成所有题目，状态更新为已完成", goalId);
                
                // 生成学习报告，捕获异常但不影响主流程
                try {
                    // A report failure is logged only, and the goal changes are still saved.
                    studyReportService.generateStudyReport(userId, goalId);
                    log.info("目标[{}]学习报告生成成功", goalId);
                } catch (Exception e) {
                    log.error("生成学习报告失败：{}", e.getMessage(), e);
                }
            } else if (answeredQuestions > 0 && goal.getStatus() == 0) {
                // 如果有答题记录但状态还是未开始，更新为进行中
                goal.setStatus(1); // 1进行中
                // Only a goal in status 0 moves to 1 here. An existing start time is kept, so
                // repeated submissions do not reset it.
                if (goal.getStartTime() == null) {
                    goal.setStartTime(LocalDateTime.now());
                }
                log.info("目标[{}]开始答题，状态更新为进行中", goalId);
            }

            // 保存目标状态
            goalRepository.save(goal);

        } catch (Exception e) {
            log.error("更新目标完成状态失败：{}", e.getMessage(), e);
            // 这里不抛出异常，避免影响主流程
        }
    }
}
