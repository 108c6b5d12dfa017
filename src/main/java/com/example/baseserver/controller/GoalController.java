/*
 * Exposes learning-goal operations over HTTP under /goals: creating, reading, updating, deleting,
 * changing status and progress, time-window queries and per-status counts. Every handler passes
 * its path, query or body values to the injected GoalService and wraps the result in
 * ApiResponse.success with HTTP 200. Any exception the service raises is caught and turned into
 * ApiResponse.error carrying the exception message. That error uses status 500 everywhere except
 * getGoalById, which answers 404. The service reference is the only state, and cross-origin
 * requests are accepted from any origin.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.GoalDTO;
import com.example.baseserver.dto.GoalRequest;
import com.example.baseserver.service.GoalService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学习目标控制器
 */
@RestController
@RequestMapping("/goals")
@Tag(name = "学习目标管理", description = "学习目标相关的API接口")
@CrossOrigin(origins = "*")
public class GoalController {
    
    /**
     * Field-injected by Spring and the only collaborator; each handler delegates its whole logic
     * here, so business rules live in GoalService, not in this controller.
     */
    @Autowired
    private GoalService goalService;
    
    /**
     * 创建学习目标
     */
    @PostMapping
    @Operation(summary = "创建学习目标", description = "用户创建新的学习目标")
    public ResponseEntity<ApiResponse<GoalDTO>> createGoal(
            @Valid @RequestBody GoalRequest goalRequest) {
        // @Valid is checked while Spring resolves the body, before this method runs, so validation
        // failures never reach the catch below and are answered by Spring's own error handling.
        try {
            GoalDTO goalDTO = goalService.createGoal(goalRequest);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标创建成功"));
        } catch (Exception e) {
            // Every exception lands here, whether it comes from bad data or an internal fault, so
            // clients see 500 with the exception message appended rather than a more specific
            // status.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("目标创建失败: " + e.getMessage()));
        }
    }
    
    /**
     * 根据ID获取目标详情
     */
    @GetMapping("/{goalId}")
    @Operation(summary = "获取目标详情", description = "根据目标ID获取目标详细信息")
    public ResponseEntity<ApiResponse<GoalDTO>> getGoalById(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            GoalDTO goalDTO = goalService.getGoalById(goalId);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "获取目标详情成功"));
        } catch (Exception e) {
            // All exceptions map to 404 here, not only a missing goal, so a database failure
            // during lookup is also reported as not found.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiResponse.error("目标不存在: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户的所有目标
     */
    @GetMapping("/user/{userId}")
    @Operation(summary = "获取用户所有目标", description = "根据用户ID获取该用户的所有学习目标")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getGoalsByUserId(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // Whatever list the service returns is wrapped unchanged, so a user with no goals
            // still gets a 200 success response.
            List<GoalDTO> goals = goalService.getGoalsByUserId(userId);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取用户目标列表成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取用户目标列表失败: " + e.getMessage()));
        }
    }
    
    /**
     * 根据用户ID和状态获取目标列表
     */
    @GetMapping("/user/{userId}/status/{status}")
    @Operation(summary = "根据状态获取用户目标", description = "根据用户ID和状态获取目标列表")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getGoalsByUserIdAndStatus(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "状态(0-未开始,1-进行中,2-已完成)") @PathVariable Integer status) {
        // The status segment is documented as 0 = not started, 1 = in progress, 2 = completed, but
        // any integer is forwarded unchecked. A non-numeric segment fails conversion before this
        // method runs.
        try {
            List<GoalDTO> goals = goalService.getGoalsByUserIdAndStatus(userId, status);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取目标列表成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标列表失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户今日目标
     */
    @GetMapping("/user/{userId}/today")
    @Operation(summary = "获取用户今日目标", description = "获取用户今天创建的目标")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getTodayGoalsByUserId(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // What counts as today is decided inside the service; this handler only forwards the
            // user id.
            List<GoalDTO> goals = goalService.getTodayGoalsByUserId(userId);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取今日目标成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取今日目标失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户本周目标
     */
    @GetMapping("/user/{userId}/week")
    @Operation(summary = "获取用户本周目标", description = "获取用户本周创建的目标")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getThisWeekGoalsByUserId(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            List<GoalDTO> goals = goalService.getThisWeekGoalsByUserId(userId);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取本周目标成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取本周目标失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户指定周的目标
     */
    @GetMapping("/user/{userId}/week/{weekOffset}")
    @Operation(summary = "获取用户指定周目标", description = "获取用户指定周的目标，weekOffset为0表示本周，-1表示上周，-2表示上上周")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getWeekGoalsByUserId(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "周偏移量，0为本周，-1为上周，-2为上上周") @PathVariable Integer weekOffset) {
        try {
            // The offset is forwarded unchanged. Per the API description, 0 selects the current
            // week, -1 the previous one and -2 the week before that. For example, GET
            // /goals/user/7/week/-1 asks for user 7's goals from last week.
            List<GoalDTO> goals = goalService.getWeekGoalsByUserId(userId, weekOffset);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取目标成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标失败: " + e.getMessage()));
        }
    }
    
    /**
     * 根据日期范围获取目标
     */
    @GetMapping("/user/{userId}/daterange")
    @Operation(summary = "根据日期范围获取目标", description = "根据用户ID和日期范围获取目标列表")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getGoalsByDateRange(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "开始日期，格式：yyyy-MM-dd") @RequestParam String startDate,
            @Parameter(description = "结束日期，格式：yyyy-MM-dd") @RequestParam String endDate) {
        try {
            // Both dates arrive as raw strings in yyyy-MM-dd form and are parsed by the service,
            // so any parse error it raises comes back through the 500 branch below.
            List<GoalDTO> goals = goalService.getGoalsByUserIdAndDateRange(userId, startDate, endDate);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取目标列表成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标列表失败: " + e.getMessage()));
        }
    }
    
    /**
     * 更新目标状态
     */
    @PutMapping("/{goalId}/status")
    @Operation(summary = "更新目标状态", description = "更新指定目标的状态")
    public ResponseEntity<ApiResponse<GoalDTO>> updateGoalStatus(
            @Parameter(description = "目标ID") @PathVariable Long goalId,
            @Parameter(description = "新状态") @RequestParam Integer status) {
        try {
            // The new status travels as a query parameter, not in a body. For example, PUT
            // /goals/5/status?status=2 sends 2 to the service for goal 5, with no range check
            // here.
            GoalDTO goalDTO = goalService.updateGoalStatus(goalId, status);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标状态更新成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("目标状态更新失败: " + e.getMessage()));
        }
    }
    
    /**
     * 更新目标进度
     */
    @PutMapping("/{goalId}/progress")
    @Operation(summary = "更新目标进度", description = "更新指定目标的完成量")
    public ResponseEntity<ApiResponse<GoalDTO>> updateGoalProgress(
            @Parameter(description = "目标ID") @PathVariable Long goalId,
            @Parameter(description = "已完成量") @RequestParam Integer completedQuantity) {
        try {
            // completedQuantity is a required query parameter; when it is missing, Spring rejects
            // the request before this method runs. When present, it is passed to the service
            // without any bounds check.
            GoalDTO goalDTO = goalService.updateGoalProgress(goalId, completedQuantity);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标进度更新成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("目标进度更新失败: " + e.getMessage()));
        }
    }
    
    /**
     * 更新目标信息
     */
    @PutMapping("/{goalId}")
    @Operation(summary = "更新目标信息", description = "更新指定目标的详细信息")
    public ResponseEntity<ApiResponse<GoalDTO>> updateGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId,
            @Valid @RequestBody GoalRequest goalRequest) {
        try {
            // Uses the same validated GoalRequest type as creation, so the body must satisfy the
            // same constraints as a new goal.
            GoalDTO goalDTO = goalService.updateGoal(goalId, goalRequest);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标信息更新成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("目标信息更新失败: " + e.getMessage()));
        }
    }
    
    /**
     * 开始执行目标
     */
    @PostMapping("/{goalId}/start")
    @Operation(summary = "开始执行目标", description = "将目标状态设置为进行中")
    public ResponseEntity<ApiResponse<GoalDTO>> startGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // A body-less POST; the service applies the transition to in progress and returns the
            // updated goal.
            GoalDTO goalDTO = goalService.startGoal(goalId);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标已开始执行"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("开始执行目标失败: " + e.getMessage()));
        }
    }
    
    /**
     * 完成目标
     */
    @PostMapping("/{goalId}/complete")
    @Operation(summary = "完成目标", description = "将目标状态设置为已完成")
    public ResponseEntity<ApiResponse<GoalDTO>> completeGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // Like startGoal, this takes only the id; the service performs the transition to
            // completed.
            GoalDTO goalDTO = goalService.completeGoal(goalId);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标已完成"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("完成目标失败: " + e.getMessage()));
        }
    }
    
    /**
     * 删除目标
     */
    @DeleteMapping("/{goalId}")
    @Operation(summary = "删除目标", description = "删除指定的学习目标")
    public ResponseEntity<ApiResponse<Void>> deleteGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // Nothing is returned from a delete, so the success response carries null as its data.
            goalService.deleteGoal(goalId);
            return ResponseEntity.ok(ApiResponse.success(null, "目标删除成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("目标删除失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户目标统计信息
     */
    @GetMapping("/user/{userId}/stats")
    @Operation(summary = "获取用户目标统计", description = "获取用户各状态目标的数量统计")
    public ResponseEntity<ApiResponse<Object>> getGoalStats(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // An anonymous class with public final fields serves as an ad-hoc JSON object;
            // Spring's default Jackson setup serializes public fields, so the body gets
            // notStarted, inProgress, completed and total. It issues three separate count queries,
            // one per status code.
            Object stats = new Object() {
                public final Long notStarted = goalService.countGoalsByUserIdAndStatus(userId, 0);
                public final Long inProgress = goalService.countGoalsByUserIdAndStatus(userId, 1);
                public final Long completed = goalService.countGoalsByUserIdAndStatus(userId, 2);
                // Field initializers run in declaration order, so the three counts exist before
                // this sum. For example, counts of 2, 3 and 5 give total 10. A null count would
                // throw NullPointerException on unboxing, which the catch below turns into a 500.
                public final Long total = notStarted + inProgress + completed;
            };
            
            // The response type is ApiResponse<Object> because the anonymous class has no nameable
            // type.
            return ResponseEntity.ok(ApiResponse.success(stats, "获取目标统计成功"));
        } catch (Exception e) {
            // Failures in any of the three counts or in the sum are reported together as one 500
            // error.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标统计失败: " + e.getMessage()));
        }
    }
}
