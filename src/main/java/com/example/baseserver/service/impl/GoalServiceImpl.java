/*
 * Manages users' study goals and, when a goal is created, asks AIQuestionService to generate
 * questions for it. Goals move through status codes 0 (not started), 1 (in progress) and 2
 * (completed): createGoal sets 0, startGoal and updateGoalStatus set 1 and stamp the start time
 * once, and completeGoal, or updateGoalProgress reaching the total, set 2 and stamp the completion
 * time. Read methods query GoalRepository by user, status or a time window and map results through
 * convertToDTO. Every method runs in a transaction from the class-level annotation, queries marked
 * read-only, and a missing goal id raises RuntimeException naming the id.
 */
package com.example.baseserver.service.impl;

import com.example.baseserver.dto.GoalDTO;
import com.example.baseserver.dto.GoalRequest;
import com.example.baseserver.dto.QuestionGenerateRequest;
import com.example.baseserver.entity.Goal;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.service.AIQuestionService;
import com.example.baseserver.service.GoalService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class GoalServiceImpl implements GoalService {

    private static final Logger logger = LoggerFactory.getLogger(GoalServiceImpl.class);

    @Autowired
    private GoalRepository goalRepository;

    @Autowired
    private AIQuestionService aiQuestionService;

    @Override
    public GoalDTO createGoal(GoalRequest goalRequest) {
        // convertToEntity copies only request fields; creation time, status and progress are
        // filled in here before the first save.
        Goal goal = convertToEntity(goalRequest);
        goal.setCreateTime(LocalDateTime.now());
        goal.setStatus(0); // 初始状态：未开始
        goal.setCompletedQuantity(0); // 初始完成数量为0

        // Saved before generating questions so the goal has an id to put into the generation
        // request.
        Goal savedGoal = goalRepository.save(goal);

        // 自动为新目标生成题目
        try {
            logger.info("开始为目标[{}]自动生成题目，学科：{}，难度：{}，数量：{}",
                    savedGoal.getGoalId(), savedGoal.getSubject(), savedGoal.getDifficulty(), savedGoal.getTotalQuantity());

            generateQuestionsForNewGoal(savedGoal);

            logger.info("目标[{}]题目生成完成", savedGoal.getGoalId());
        } catch (Exception e) {
            // Any failure, including a null goal type reaching convertGoalTypeToContentType, is
            // logged and swallowed, so the saved goal is still returned, just without questions.
            logger.error("为目标[{}]自动生成题目失败: {}", savedGoal.getGoalId(), e.getMessage(), e);
            // 不影响目标创建，只记录错误
        }

        return convertToDTO(savedGoal);
    }

    @Override
    @Transactional(readOnly = true)
    public GoalDTO getGoalById(Long goalId) {
        Optional<Goal> goalOptional = goalRepository.findById(goalId);
        if (goalOptional.isPresent()) {
            return convertToDTO(goalOptional.get());
        } else {
            throw new RuntimeException("目标不存在，ID: " + goalId);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getGoalsByUserId(Long userId) {
        List<Goal> goals = goalRepository.findByUserId(userId);
        return goals.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getGoalsByUserIdAndStatus(Long userId, Integer status) {
        List<Goal> goals = goalRepository.findByUserIdAndStatus(userId, status);
        return goals.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getTodayGoalsByUserId(Long userId) {
        List<Goal> goals = goalRepository.findTodayGoalsByUserId(userId);
        return goals.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getThisWeekGoalsByUserId(Long userId) {
        LocalDateTime now = LocalDateTime.now();
        // DayOfWeek.MONDAY as an adjuster stays within the same Monday-to-Sunday week, then the
        // time is cut to midnight: from a Wednesday at 15:30 the window runs from that week's
        // Monday at 00:00 to the next Monday at 00:00.
        LocalDateTime weekStart = now.with(DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0).withNano(0);
        LocalDateTime weekEnd = weekStart.plusWeeks(1);

        List<Goal> goals = goalRepository.findThisWeekGoalsByUserId(userId, weekStart, weekEnd);
        return goals.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getWeekGoalsByUserId(Long userId, Integer weekOffset) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime weekStart = now.with(DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0).withNano(0);
        // weekOffset shifts whole weeks from the current one: 0 is this week, -1 the previous
        // week, 1 the next.
        weekStart = weekStart.plusWeeks(weekOffset);
        LocalDateTime weekEnd = weekStart.plusWeeks(1);

        List<Goal> goals = goalRepository.findWeekGoalsByUserId(userId, weekStart, weekEnd);
        return goals.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getGoalsByUserIdAndDateRange(Long userId, String startDate, String endDate) {
        try {
            LocalDateTime startDateTime = LocalDate.parse(startDate).atStartOfDay();
            // The range covers whole days, from 00:00 on startDate to 23:59:59 on endDate, both
            // parsed as ISO yyyy-MM-dd.
            LocalDateTime endDateTime = LocalDate.parse(endDate).atTime(23, 59, 59);

            List<Goal> goals = goalRepository.findByUserIdAndDateRange(userId, startDateTime, endDateTime);
            return goals.stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Every exception raised in the try, from parsing or otherwise, is rethrown as
            // RuntimeException with this message and the original message appended.
            throw new RuntimeException("日期格式错误，请使用yyyy-MM-dd格式: " + e.getMessage());
        }
    }

    @Override
    public GoalDTO updateGoalStatus(Long goalId, Integer status) {
        Optional<Goal> goalOptional = goalRepository.findById(goalId);
        if (goalOptional.isPresent()) {
            Goal goal = goalOptional.get();
            // Any status value is stored as given, without checking the current status.
            goal.setStatus(status);

            // 如果是开始状态，设置开始时间
            if (status == 1 && goal.getStartTime() == null) {
                // The start time is stamped only the first time a goal enters status 1; starting
                // it again keeps the original time.
                goal.setStartTime(LocalDateTime.now());
            }

            Goal updatedGoal = goalRepository.save(goal);
            return convertToDTO(updatedGoal);
        } else {
            throw new RuntimeException("目标不存在，ID: " + goalId);
        }
    }

    @Override
    public GoalDTO updateGoalProgress(Long goalId, Integer completedQuantity) {
        Optional<Goal> goalOptional = goalRepository.findById(goalId);
        if (goalOptional.isPresent()) {
            Goal goal = goalOptional.get();
            goal.setCompletedQuantity(completedQuantity);

            // 如果完成数量达到总数量，自动标记为完成状态并记录完成时间
            if (completedQuantity >= goal.getTotalQuantity()) {
                // Completion triggers at or above the total: with a total of 10, progress of 10 or
                // 12 sets status 2 while 9 leaves the status unchanged, and each call at or above
                // the total restamps the completion time.
                goal.setStatus(2);
                goal.setCompleteTime(LocalDateTime.now());
            }

            Goal updatedGoal = goalRepository.save(goal);
            return convertToDTO(updatedGoal);
        } else {
            throw new RuntimeException("目标不存在，ID: " + goalId);
        }
    }

    @Override
    public GoalDTO updateGoal(Long goalId, GoalRequest goalRequest) {
        Optional<Goal> goalOptional = goalRepository.findById(goalId);
        if (goalOptional.isPresent()) {
            Goal goal = goalOptional.get();
            // All six editable fields are overwritten from the request, nulls included; owner,
            // status, progress and times stay as they were, and a changed total does not
            // re-evaluate completion.
            goal.setSubject(goalRequest.getSubject());
            goal.setGoalType(goalRequest.getGoalType());
            goal.setGoalContent(goalRequest.getGoalContent());
            goal.setDifficulty(goalRequest.getDifficulty());
            goal.setTotalQuantity(goalRequest.getTotalQuantity());
            goal.setEstimatedTime(goalRequest.getEstimatedTime());

            Goal updatedGoal = goalRepository.save(goal);
            return convertToDTO(updatedGoal);
        } else {
            throw new RuntimeException("目标不存在，ID: " + goalId);
        }
    }

    @Override
    public void deleteGoal(Long goalId) {
        // Checked first so a missing id raises the same RuntimeException as the other methods.
        if (goalRepository.existsById(goalId)) {
            goalRepository.deleteById(goalId);
        } else {
            throw new RuntimeException("目标不存在，ID: " + goalId);
        }
    }

    @Override
    public GoalDTO startGoal(Long goalId) {
        // Delegates to updateGoalStatus, so it shares that method's one-time start stamp and
        // missing-id error.
        return updateGoalStatus(goalId, 1); // 状态1表示进行中
    }

    @Override
    public GoalDTO completeGoal(Long goalId) {
        Optional<Goal> goalOptional = goalRepository.findById(goalId);
        if (goalOptional.isPresent()) {
            Goal goal = goalOptional.get();
            goal.setStatus(2); // 状态2表示完成
            // Progress is forced to the total so the goal reads as fully done; calling this again
            // restamps the completion time.
            goal.setCompletedQuantity(goal.getTotalQuantity()); // 设置完成数量为总数量
            goal.setCompleteTime(LocalDateTime.now()); // 设置完成时间
            Goal updatedGoal = goalRepository.save(goal);
            return convertToDTO(updatedGoal);
        } else {
            throw new RuntimeException("目标不存在，ID: " + goalId);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Long countGoalsByUserIdAndStatus(Long userId, Integer status) {
        return goalRepository.countByUserIdAndStatus(userId, status);
    }

    @Override
    public GoalDTO convertToDTO(Goal goal) {
        // Arguments are positional and must follow the GoalDTO constructor order; answerDuration
        // is copied from the entity, though this service never sets it.
        return new GoalDTO(
                goal.getGoalId(),
                goal.getUserId(),
                goal.getSubject(),
                goal.getGoalType(),
                goal.getGoalContent(),
                goal.getDifficulty(),
                goal.getTotalQuantity(),
                goal.getCompletedQuantity(),
                goal.getEstimatedTime(),
                goal.getStartTime(),
                goal.getStatus(),
                goal.getCreateTime(),
                goal.getCompleteTime(),
                goal.getAnswerDuration()
        );
    }

    @Override
    public Goal convertToEntity(GoalRequest goalRequest) {
        // startTime is the only time field taken from the request; createGoal sets creation time,
        // status and progress afterwards.
        Goal goal = new Goal();
        goal.setUserId(goalRequest.getUserId());
        goal.setSubject(goalRequest.getSubject());
        goal.setGoalType(goalRequest.getGoalType());
        goal.setGoalContent(goalRequest.getGoalContent());
        goal.setDifficulty(goalRequest.getDifficulty());
        goal.setTotalQuantity(goalRequest.getTotalQuantity());
        goal.setEstimatedTime(goalRequest.getEstimatedTime());
        goal.setStartTime(goalRequest.getStartTime());
        return goal;
    }

    /**
     * 为新创建的目标生成题目
     *
     * @param goal 目标实体
     */
    private void generateQuestionsForNewGoal(Goal goal) {
        // 构建题目生成请求
        QuestionGenerateRequest request = new QuestionGenerateRequest();
        request.setGoalId(goal.getGoalId());
        request.setSubject(goal.getSubject());
        request.setDifficulty(goal.getDifficulty());
        // One question is requested per unit of the goal's total quantity.
        request.setQuestionCount(goal.getTotalQuantity());
        request.setGoalContent(goal.getGoalContent());

        // 根据目标类型确定内容类型
        Integer contentType = convertGoalTypeToContentType(goal.getGoalType());
        request.setContentType(contentType);

        // 调用AI生成题目
        aiQuestionService.generateQuestionsForGoal(request);
    }

    /**
     * 将目标类型转换为内容类型
     *
     * @param goalType 目标类型字符串
     * @return 内容类型代码
     */
    private Integer convertGoalTypeToContentType(String goalType) {
        // Unknown goal types fall back to 1, the same code as "选择"; a null goal type makes the
        // switch throw NullPointerException, which createGoal's catch absorbs.
        switch (goalType) {
            case "选择":
                return 1; // 选择题
            case "填空":
                return 2; // 填空题
            case "记单词":
                return 3; // 单词记忆
            default:
                return 1; // 默认选择题
        }
    }
}
