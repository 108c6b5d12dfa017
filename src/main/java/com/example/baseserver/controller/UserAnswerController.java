/*
 * Handles answer submission, answer history, statistics and bulk deletion under /answers. Each
 * handler delegates to UserAnswerService and wraps the outcome in ApiResponse. Submission takes a
 * validated JSON body. Queries filter by user, goal, recency or date range, and statistics return
 * AnswerStatisticsDTO for a user overall or within one goal. Failures become 500 with the
 * exception text, except the detail lookup, which reports any failure as 404.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.AnswerStatisticsDTO;
import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.SubmitAnswerRequest;
import com.example.baseserver.dto.UserAnswerDTO;
import com.example.baseserver.service.UserAnswerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户答题控制器
 */
@RestController
@RequestMapping("/answers")
@Tag(name = "用户答题", description = "提交答案、答题记录和答题统计接口")
@CrossOrigin(origins = "*")
public class UserAnswerController {

    /**
     * A single field-injected service shared by all handlers; the controller holds no other state.
     */
    @Autowired
    private UserAnswerService userAnswerService;

    /**
     * 提交答案
     */
    @PostMapping("/submit")
    @Operation(summary = "提交答案", description = "提交一道题的答案，判分并更新目标进度")
    public ResponseEntity<ApiResponse<UserAnswerDTO>> submitAnswer(
            @Valid @RequestBody SubmitAnswerRequest request) {
        // @Valid runs before this method, so a body that breaks SubmitAnswerRequest's constraints
        // is rejected by Spring and never reaches this try/catch. Only exceptions thrown by the
        // service land in the 500 branch.
        try {
            UserAnswerDTO answer = userAnswerService.submitAnswer(request);
            return ResponseEntity.ok(ApiResponse.success(answer, "答案提交成功"));
        } catch (Exception e) {
            // Every handler below uses the same prefix-plus-exception-text pattern, except
            // getAnswerDetail.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("答案提交失败: " + e.getMessage()));
        }
    }

    /**
     * 获取答题记录详情
     */
    @GetMapping("/{answerId}")
    @Operation(summary = "获取答题记录详情", description = "根据记录ID获取答题记录")
    public ResponseEntity<ApiResponse<UserAnswerDTO>> getAnswerDetail(
            @Parameter(description = "答题记录ID") @PathVariable Long answerId) {
        try {
            UserAnswerDTO answer = userAnswerService.getAnswerDetail(answerId);
            return ResponseEntity.ok(ApiResponse.success(answer, "获取答题记录成功"));
        } catch (Exception e) {
            // Every exception here becomes 404, not only a missing record, so a database error
            // also reads as "答题记录不存在" followed by its message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiResponse.error("答题记录不存在: " + e.getMessage()));
        }
    }

    /**
     * 获取用户的所有答题记录
     */
    @GetMapping("/user/{userId}")
    @Operation(summary = "获取用户答题记录", description = "获取用户的所有答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getUserAnswers(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // Loads the user's full history in one call with no paging; the list size is bounded
            // only by the stored records.
            List<UserAnswerDTO> answers = userAnswerService.getUserAnswers(userId);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取答题记录成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户在某个目标下的答题记录
     */
    @GetMapping("/user/{userId}/goal/{goalId}")
    @Operation(summary = "获取目标答题记录", description = "获取用户在指定目标下的答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getUserAnswersByGoal(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // Both IDs are passed to the service together, so the result is scoped to one user
            // within one goal.
            List<UserAnswerDTO> answers = userAnswerService.getUserAnswersByGoal(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取答题记录成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户最近的答题记录
     */
    @GetMapping("/user/{userId}/recent")
    @Operation(summary = "获取最近答题记录", description = "获取用户最近的答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getRecentAnswers(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "条数") @RequestParam(defaultValue = "10") int limit) {
        try {
            // limit defaults to 10 and is forwarded unchecked, so 0 or a negative number reaches
            // the service as given. A non-numeric value fails binding before this block.
            List<UserAnswerDTO> answers = userAnswerService.getRecentAnswers(userId, limit);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取最近答题记录成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取最近答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户答题统计
     */
    @GetMapping("/user/{userId}/statistics")
    @Operation(summary = "获取答题统计", description = "获取用户的总体答题统计")
    public ResponseEntity<ApiResponse<AnswerStatisticsDTO>> getUserStatistics(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // Statistics for the user across all goals. The DTO's accuracy is a percentage,
            // rounded to two decimals when it is set through the DTO's builder.
            AnswerStatisticsDTO statistics = userAnswerService.getUserStatistics(userId);
            return ResponseEntity.ok(ApiResponse.success(statistics, "获取答题统计成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取答题统计失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户在某个目标下的答题统计
     */
    @GetMapping("/user/{userId}/goal/{goalId}/statistics")
    @Operation(summary = "获取目标答题统计", description = "获取用户在指定目标下的答题统计")
    public ResponseEntity<ApiResponse<AnswerStatisticsDTO>> getUserStatisticsByGoal(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // The goal is taken from the path alongside the user, so the same DTO shape covers
            // per-goal statistics.
            AnswerStatisticsDTO statistics = userAnswerService.getUserStatisticsByGoal(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(statistics, "获取答题统计成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取答题统计失败: " + e.getMessage()));
        }
    }

    /**
     * 根据日期范围获取答题记录
     */
    @GetMapping("/user/{userId}/daterange")
    @Operation(summary = "根据日期范围获取答题记录", description = "获取用户在日期范围内的答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getUserAnswersByDateRange(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "开始日期，格式：yyyy-MM-dd") @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @Parameter(description = "结束日期，格式：yyyy-MM-dd") @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate) {
        try {
            // startDate and endDate must be ISO dates in yyyy-MM-dd form. @DateTimeFormat parses
            // them before the method runs, so a malformed or missing value is rejected by Spring.
            // A start later than the end is not checked here.
            List<UserAnswerDTO> answers = userAnswerService.getUserAnswersByDateRange(userId, startDate, endDate);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取答题记录成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 删除用户的所有答题记录
     */
    @DeleteMapping("/user/{userId}")
    @Operation(summary = "删除用户答题记录", description = "删除用户的所有答题记录")
    public ResponseEntity<ApiResponse<Void>> deleteUserAnswers(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // Deletes all of the user's answer records in one call. Success returns 200 with data
            // null, since ApiResponse.success accepts a null payload.
            userAnswerService.deleteUserAnswers(userId);
            return ResponseEntity.ok(ApiResponse.success(null, "答题记录删除成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("答题记录删除失败: " + e.getMessage()));
        }
    }

    /**
     * 删除目标的所有答题记录
     */
    @DeleteMapping("/goal/{goalId}")
    @Operation(summary = "删除目标答题记录", description = "删除指定目标的所有答题记录")
    public ResponseEntity<ApiResponse<Void>> deleteGoalAnswers(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // Takes only goalId, so the deletion is not limited to any one user. The result body
            // has data null on success.
            userAnswerService.deleteGoalAnswers(goalId);
            return ResponseEntity.ok(ApiResponse.success(null, "答题记录删除成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("答题记录删除失败: " + e.getMessage()));
        }
    }
}
