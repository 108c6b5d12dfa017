/*
 * Serves question generation under /ai through three endpoints. A JSON-body endpoint is validated
 * and passed straight to the service. A GET endpoint lists a goal's questions by id. A
 * query-parameter endpoint builds the same request object by hand, mapping the goal type text to a
 * numeric content type. Each handler catches any exception from the service and returns an error
 * ApiResponse carrying the message, instead of letting the exception reach Spring's error
 * handling.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.QuestionGenerateRequest;
import com.example.baseserver.dto.QuestionResponse;
import com.example.baseserver.service.AIQuestionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI出题控制器
 */
@RestController
@RequestMapping("/ai")
@Tag(name = "AI出题", description = "AI智能出题相关接口")
public class AIQuestionController {

    /**
     * The service is field-injected and is the only collaborator; the controller keeps no other
     * state.
     */
    @Autowired
    private AIQuestionService aiQuestionService;

    @PostMapping("/generate-questions")
    @Operation(summary = "AI生成题目", description = "根据目标信息生成相应的题目")
    public ApiResponse<List<QuestionResponse>> generateQuestions(@Valid @RequestBody QuestionGenerateRequest request) {
        // @Valid runs before this method body, so validation failures throw before the try and are
        // not caught here.
        try {
            List<QuestionResponse> questions = aiQuestionService.generateQuestionsForGoal(request);
            return ApiResponse.success(questions, "题目生成成功");
        } catch (Exception e) {
            // If the exception message is null, string concatenation appends the text null.
            return ApiResponse.error("题目生成失败: " + e.getMessage());
        }
    }

    @GetMapping("/questions/{goalId}")
    @Operation(summary = "获取目标题目", description = "获取指定目标的所有题目")
    public ApiResponse<List<QuestionResponse>> getQuestionsByGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        // A non-numeric goalId fails conversion before this method runs, so only service errors
        // reach this catch.
        try {
            List<QuestionResponse> questions = aiQuestionService.getQuestionsByGoalId(goalId);
            return ApiResponse.success(questions, "获取题目成功");
        } catch (Exception e) {
            return ApiResponse.error("获取题目失败: " + e.getMessage());
        }
    }

    @PostMapping("/auto-generate")
    @Operation(summary = "自动生成题目", description = "保存目标后自动生成题目")
    public ApiResponse<List<QuestionResponse>> autoGenerateQuestions(
            @RequestParam Long goalId,
            @RequestParam String subject,
            @RequestParam String goalType,
            @RequestParam String difficulty,
            @RequestParam Integer totalQuantity,
            @RequestParam(required = false) String goalContent) {
        try {
            // 创建题目生成请求
            QuestionGenerateRequest request = new QuestionGenerateRequest();
            request.setGoalId(goalId);
            request.setSubject(subject);
            request.setDifficulty(difficulty);
            request.setQuestionCount(totalQuantity);
            request.setGoalContent(goalContent);
            
            // 根据目标类型设置题目类型
            Integer contentType = convertGoalTypeToContentType(goalType);
            request.setContentType(contentType);
            
            // 生成题目
            List<QuestionResponse> questions = aiQuestionService.generateQuestionsForGoal(request);
            
            return ApiResponse.success(questions, "自动生成题目成功");
        } catch (Exception e) {
            return ApiResponse.error("自动生成题目失败: " + e.getMessage());
        }
    }

    /**
     * 将目标类型转换为题目类型
     */
    private Integer convertGoalTypeToContentType(String goalType) {
        // Switching on a null String would throw, but goalType is a required request parameter, so
        // a missing value is rejected before the handler runs.
        switch (goalType) {
            case "选择":
                return 1;
            case "填空":
                return 2;
            case "记单词":
                return 3;
            default:
                return 1; // 默认为选择题
        }
    }
}
