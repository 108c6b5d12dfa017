/*
 * Builds and stores a study report summarising one user's answers to one goal, and reads stored
 * reports back newest first. generateStudyReport loads the goal and the user's answers, computes
 * accuracy as a percentage and takes duration from the goal. It then looks up the answered
 * questions' GoalDetail rows to build two JSON-style count maps, one by knowledge point and one by
 * difficulty. The report is saved with the current time as its generation time, which the read
 * methods sort by, so the latest-report methods return the most recently generated one.
 */
package com.example.baseserver.service;

import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.entity.StudyReport;
import com.example.baseserver.entity.UserAnswer;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.StudyReportRepository;
import com.example.baseserver.repository.UserAnswerRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 学习报告服务
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class StudyReportService {

    /**
     * All four repositories are injected through the constructor Lombok generates for final
     * fields.
     */
    private final StudyReportRepository studyReportRepository;
    private final UserAnswerRepository userAnswerRepository;
    private final GoalDetailRepository goalDetailRepository;
    private final GoalRepository goalRepository;

    /**
     * 生成学习报告
     */
    @Transactional
    public StudyReport generateStudyReport(Long userId, Long goalId) {
        log.info("开始生成学习报告 - 用户ID: {}, 目标ID: {}", userId, goalId);

        // 获取目标信息
        Goal goal = goalRepository.findById(goalId)
                .orElseThrow(() -> new RuntimeException("未找到指定的目标"));

        // 获取用户答题记录
        List<UserAnswer> userAnswers = userAnswerRepository.findByUserIdAndGoalId(userId, goalId);
        
        // A missing goal or an empty answer list aborts with a RuntimeException before any report
        // is saved; the empty check also keeps the accuracy divisor above zero.
        if (userAnswers.isEmpty()) {
            throw new RuntimeException("未找到答题记录，无法生成学习报告");
        }

        // 计算正确率
        long correctCount = userAnswers.stream()
                .mapToLong(answer -> answer.getIsCorrect() == 1 ? 1L : 0L)
                .sum();
        // Only answers whose correctness flag equals 1 count; the quotient keeps two decimals with
        // half-up rounding before scaling, so 2 correct of 3 gives 0.67 and then 67.00.
        BigDecimal accuracy = BigDecimal.valueOf(correctCount)
                .divide(BigDecimal.valueOf(userAnswers.size()), 2, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100));

        // 总用时（使用目标中的答题时长）
        int totalDuration = goal.getAnswerDuration() != null ? goal.getAnswerDuration() : 0;

        // 生成知识点分析
        String knowledgeAnalysis = generateKnowledgeAnalysis(userAnswers);
        
        // 生成难度分析
        String difficultyAnalysis = generateDifficultyAnalysis(userAnswers);

        // 创建学习报告实体
        StudyReport studyReport = new StudyReport();
        studyReport.setUserId(userId);
        studyReport.setGoalId(goalId);
        studyReport.setAccuracy(accuracy);
        // The duration is the goal's recorded answer duration, or 0 when it is unset.
        studyReport.setTotalDuration(totalDuration);
        studyReport.setKnowledgeAnalysis(knowledgeAnalysis);
        studyReport.setDifficultyAnalysis(difficultyAnalysis);
        studyReport.setGenerateTime(LocalDateTime.now());

        // 保存报告
        StudyReport savedReport = studyReportRepository.save(studyReport);
        log.info("学习报告生成成功 - 报告ID: {}, 正确率: {}%, 总用时: {}秒", 
                savedReport.getReportId(), accuracy, totalDuration);
        
        return savedReport;
    }

    /**
     * 获取用户最新的学习报告
     */
    public StudyReport getLatestStudyReport(Long userId) {
        List<StudyReport> reports = studyReportRepository.findByUserIdOrderByGenerateTimeDesc(userId);
        // The repository sorts by generation time descending, so index 0 is the newest; null means
        // the user has no reports.
        return reports.isEmpty() ? null : reports.get(0);
    }

    /**
     * 获取特定目标的最新学习报告
     */
    public StudyReport getLatestStudyReportByGoal(Long userId, Long goalId) {
        List<StudyReport> reports = studyReportRepository.findByUserIdAndGoalIdOrderByGenerateTimeDesc(userId, goalId);
        // Same rule as above, narrowed to one goal: newest first, null when none exist.
        return reports.isEmpty() ? null : reports.get(0);
    }

    /**
     * 获取用户所有学习报告
     */
    public List<StudyReport> getAllStudyReports(Long userId) {
        log.info("获取用户所有学习报告 - 用户ID: {}", userId);
        return studyReportRepository.findByUserIdOrderByGenerateTimeDesc(userId);
    }


    /**
     * 生成知识点分析
     */
    private String generateKnowledgeAnalysis(List<UserAnswer> userAnswers) {
        // 统计知识点分布
        List<Long> contentIds = userAnswers.stream()
                .map(UserAnswer::getContentId)
                .collect(Collectors.toList());
        // Answers map to question rows by content ID, and only rows with a non-blank knowledge
        // point are counted, so a set with none yields {}.
        List<GoalDetail> goalDetails = goalDetailRepository.findAllById(contentIds);
        Map<String, Long> knowledgeStats = goalDetails.stream()
                .filter(detail -> detail.getKnowledgePoint() != null && !detail.getKnowledgePoint().trim().isEmpty())
                .collect(Collectors.groupingBy(
                        GoalDetail::getKnowledgePoint,
                        Collectors.counting()
                ));

        // 简单格式化为键值对字符串
        StringBuilder analysis = new StringBuilder();
        analysis.append("{");
        boolean first = true;
        // Produces text such as {"grammar":3,"vocabulary":1}; the first flag places commas only
        // between entries, and entry order follows the grouping map, which is not fixed.
        for (Map.Entry<String, Long> entry : knowledgeStats.entrySet()) {
            if (!first) {
                analysis.append(",");
            }
            analysis.append("\"").append(entry.getKey()).append("\":").append(entry.getValue());
            first = false;
        }
        analysis.append("}");
        
        return analysis.toString();
    }

    /**
     * 生成难度分析
     */
    private String generateDifficultyAnalysis(List<UserAnswer> userAnswers) {
        // 统计难度分布
        List<Long> contentIds = userAnswers.stream()
                .map(UserAnswer::getContentId)
                .collect(Collectors.toList());
        // A second query over the same content IDs, grouped by difficulty instead, with blank or
        // null difficulties left out and the same output format.
        List<GoalDetail> goalDetails = goalDetailRepository.findAllById(contentIds);
        Map<String, Long> difficultyStats = goalDetails.stream()
                .filter(detail -> detail.getDifficulty() != null && !detail.getDifficulty().trim().isEmpty())
                .collect(Collectors.groupingBy(
                        GoalDetail::getDifficulty,
                        Collectors.counting()
                ));

        // 简单格式化为键值对字符串
        StringBuilder analysis = new StringBuilder();
        analysis.append("{");
        boolean first = true;
        for (Map.Entry<String, Long> entry : difficultyStats.entrySet()) {
            if (!first) {
                analysis.append(",");
            }
            analysis.append("\"").append(entry.getKey()).append("\":").append(entry.getValue());
            first = false;
        }
        analysis.append("}");
        
        return analysis.toString();
    }
}
