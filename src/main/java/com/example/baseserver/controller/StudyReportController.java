/*
 * Exposes study-report operations over HTTP under /reports, passing user and goal IDs straight to
 * StudyReportService and wrapping each result in ApiResponse. Every handler has the same shape: it
 * calls the service and returns 200 with the data and a fixed success message. If anything throws,
 * it catches the exception and returns 500 with a prefix followed by the exception text. The
 * controller keeps no state beyond the injected service, and no handler depends on another being
 * called first.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.entity.StudyReport;
import com.example.baseserver.service.StudyReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学习报告控制器
 */
@RestController
@RequestMapping("/reports")
@Tag(name = "学习报告", description = "学习报告生成与查询接口")
@CrossOrigin(origins = "*")
public class StudyReportController {

    /**
     * Injected by field; each handler makes exactly one call on it.
     */
    @Autowired
    private StudyReportService studyReportService;

    /**
     * 生成学习报告
     */
    @PostMapping("/generate")
    @Operation(summary = "生成学习报告", description = "根据用户在目标下的答题记录生成学习报告")
    public ResponseEntity<ApiResponse<StudyReport>> generateStudyReport(
            @Parameter(description = "用户ID") @RequestParam Long userId,
            @Parameter(description = "目标ID") @RequestParam Long goalId) {
        // Both IDs are required query parameters. A missing or non-numeric one fails at binding,
        // before this block runs, so it gets Spring's error response rather than an ApiResponse.
        try {
            StudyReport report = studyReportService.generateStudyReport(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(report, "学习报告生成成功"));
        } catch (Exception e) {
            // Any exception from generation becomes a 500, whatever its cause. A null exception
            // message is concatenated as the text "null", giving "学习报告生成失败: null".
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("学习报告生成失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户所有学习报告
     */
    @GetMapping("/user/{userId}")
    @Operation(summary = "获取用户所有学习报告", description = "按生成时间倒序获取用户的学习报告")
    public ResponseEntity<ApiResponse<List<StudyReport>>> getAllStudyReports(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // The list is returned as the service gives it, empty or not; this handler does no
            // sorting or paging.
            List<StudyReport> reports = studyReportService.getAllStudyReports(userId);
            return ResponseEntity.ok(ApiResponse.success(reports, "获取学习报告成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取学习报告失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户最新的学习报告
     */
    @GetMapping("/user/{userId}/latest")
    @Operation(summary = "获取最新学习报告", description = "获取用户最新的学习报告")
    public ResponseEntity<ApiResponse<StudyReport>> getLatestStudyReport(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // If the service returns null instead of throwing, the client gets 200 with success
            // true and data null.
            StudyReport report = studyReportService.getLatestStudyReport(userId);
            return ResponseEntity.ok(ApiResponse.success(report, "获取最新学习报告成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取最新学习报告失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户在某个目标下最新的学习报告
     */
    @GetMapping("/user/{userId}/goal/{goalId}/latest")
    @Operation(summary = "获取目标最新学习报告", description = "获取用户在指定目标下最新的学习报告")
    public ResponseEntity<ApiResponse<StudyReport>> getLatestStudyReportByGoal(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // Same handling as the user-wide latest report, narrowed to one goal. Here both IDs
            // come from the path, unlike generate, which takes them as query parameters.
            StudyReport report = studyReportService.getLatestStudyReportByGoal(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(report, "获取最新学习报告成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取最新学习报告失败: " + e.getMessage()));
        }
    }
}
