/*
 * Serves weekly study statistics under /stats, forwarding a user ID and a week selector to
 * StudyStatsService and wrapping the result in ApiResponse. A week can be picked in four ways: the
 * current week, a count of recent weeks, a relative offset, or a calendar date. A separate POST
 * recomputes the current week. Each handler returns 200 on success and turns any exception into a
 * 500 carrying the exception message.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.entity.StudyStats;
import com.example.baseserver.service.StudyStatsService;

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
 * 每周学习统计控制器
 */
@RestController
@RequestMapping("/stats")
@Tag(name = "学习统计", description = "每周学习统计接口")
@CrossOrigin(origins = "*")
public class StudyStatsController {

    @Autowired
    private StudyStatsService studyStatsService;

    /**
     * 获取本周学习统计
     */
    @GetMapping("/user/{userId}/current")
    @Operation(summary = "获取本周学习统计", description = "重新计算并获取用户本周的学习统计")
    public ResponseEntity<ApiResponse<StudyStats>> getCurrentWeekStats(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        // This GET and the POST below call two different service methods. Changing how one of them
        // computes the week leaves the other untouched.
        try {
            StudyStats stats = studyStatsService.getCurrentWeekStats(userId);
            return ResponseEntity.ok(ApiResponse.success(stats, "获取本周学习统计成功"));
        } catch (Exception e) {
            // Every failure maps to 500 with the exception text appended, so callers cannot tell a
            // missing user from a computation error by status alone.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取本周学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 更新学习统计
     */
    @PostMapping("/user/{userId}/update")
    @Operation(summary = "更新学习统计", description = "重新计算用户本周的学习统计")
    public ResponseEntity<ApiResponse<StudyStats>> updateStudyStats(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            StudyStats stats = studyStatsService.updateStudyStats(userId);
            return ResponseEntity.ok(ApiResponse.success(stats, "学习统计更新成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("学习统计更新失败: " + e.getMessage()));
        }
    }

    /**
     * 获取最近几周的学习统计
     */
    @GetMapping("/user/{userId}/recent")
    @Operation(summary = "获取最近几周学习统计", description = "按周倒序获取用户最近几周的学习统计")
    public ResponseEntity<ApiResponse<List<StudyStats>>> getRecentWeeksStats(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "周数") @RequestParam(defaultValue = "4") int weeks) {
        try {
            // weeks defaults to 4 when the query parameter is absent. Because it is an int, a
            // non-numeric value is rejected at binding before this block; zero or negative values
            // are passed to the service unchecked.
            List<StudyStats> stats = studyStatsService.getRecentWeeksStats(userId, weeks);
            return ResponseEntity.ok(ApiResponse.success(stats, "获取学习统计成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 获取指定周的学习统计
     */
    @GetMapping("/user/{userId}/week/{weekOffset}")
    @Operation(summary = "获取指定周学习统计", description = "weekOffset为0表示本周，-1表示上周，-2表示上上周")
    public ResponseEntity<ApiResponse<StudyStats>> getWeekStatsWithOffset(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "周偏移量，0为本周，-1为上周") @PathVariable int weekOffset) {
        try {
            // weekOffset counts weeks relative to the current one, for example 0 is this week and
            // -2 the week before last. Positive values are not rejected here and go to the service
            // as given.
            StudyStats stats = studyStatsService.getWeekStatsWithOffset(userId, weekOffset);
            return ResponseEntity.ok(ApiResponse.success(stats, "获取学习统计成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 获取某天所在周的学习统计
     */
    @GetMapping("/user/{userId}/date")
    @Operation(summary = "按日期获取学习统计", description = "获取指定日期所在周的学习统计")
    public ResponseEntity<ApiResponse<StudyStats>> getStatsByDate(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "日期，格式：yyyy-MM-dd") @RequestParam String date) {
        try {
            // The date arrives as a raw String, not a LocalDate, so Spring does not parse it. A
            // value not in yyyy-MM-dd form reaches the service unchanged, and any parse failure
            // there comes back as a 500.
            StudyStats stats = studyStatsService.getStatsByDate(userId, date);
            return ResponseEntity.ok(ApiResponse.success(stats, "获取学习统计成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取学习统计失败: " + e.getMessage()));
        }
    }
}
