/*
 * Serves AI chat under /ai: sending a message, reading a user's full, recent or per-date history,
 * and clearing it. Each handler follows the same pattern. It logs the request and calls one
 * AiChatService method, then wraps the result with ApiResponse.success. On any exception it logs
 * the error with its stack trace and returns ApiResponse.error with the message. The controller
 * keeps no state beyond the injected service.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.ChatRequest;
import com.example.baseserver.dto.ChatResponse;
import com.example.baseserver.service.AiChatService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI对话控制器
 */
@RestController
@RequestMapping("/ai")
@Tag(name = "AI对话", description = "AI对话相关接口")
@Validated
public class AiChatController {

    private static final Logger log = LoggerFactory.getLogger(AiChatController.class);

    /**
     * The service is field-injected; every endpoint delegates to it.
     */
    @Autowired
    private AiChatService aiChatService;

    /**
     * 发送消息给AI并获取回复
     */
    @PostMapping("/chat")
    @Operation(summary = "发送消息", description = "发送消息给AI并获取回复")
    public ApiResponse<ChatResponse> sendMessage(@Valid @RequestBody ChatRequest request) {
        try {
            // The full message content is logged at info level, together with the user id taken
            // from the request body.
            log.info("接收到用户[{}]的消息: {}", request.getUserId(), request.getContent());

            ChatResponse response = aiChatService.sendMessage(request);

            return ApiResponse.success(response, "消息发送成功");

        } catch (Exception e) {
            // Because e is passed after the value that fills the single placeholder, SLF4J treats
            // it as the throwable and logs its stack trace.
            log.error("发送消息失败: {}", e.getMessage(), e);
            return ApiResponse.error("发送消息失败: " + e.getMessage());
        }
    }

    /**
     * 获取用户的聊天记录
     */
    @GetMapping("/chat/history/{userId}")
    @Operation(summary = "获取聊天记录", description = "获取用户的完整聊天历史记录")
    public ApiResponse<List<ChatResponse>> getChatHistory(
            @PathVariable Long userId) {

        try {
            // userId comes from the path; a non-numeric value fails conversion before this method
            // and is not caught here.
            log.info("获取用户[{}]的聊天记录", userId);

            List<ChatResponse> chatHistory = aiChatService.getChatHistory(userId);

            return ApiResponse.success(chatHistory, "获取聊天记录成功");

        } catch (Exception e) {
            log.error("获取聊天记录失败: {}", e.getMessage(), e);
            return ApiResponse.error("获取聊天记录失败: " + e.getMessage());
        }
    }

    /**
     * 获取用户的最近聊天记录
     */
    @GetMapping("/chat/recent/{userId}")
    @Operation(summary = "获取最近聊天记录", description = "获取用户最近的聊天记录")
    public ApiResponse<List<ChatResponse>> getRecentChats(
            @PathVariable Long userId,
            @RequestParam(defaultValue = "20") int limit) {

        try {
            // limit defaults to 20 when the parameter is absent. Zero or negative values are
            // passed to the service unchanged, since nothing here checks the range.
            log.info("获取用户[{}]最近{}条聊天记录", userId, limit);

            List<ChatResponse> recentChats = aiChatService.getRecentChats(userId, limit);

            return ApiResponse.success(recentChats, "获取最近聊天记录成功");

        } catch (Exception e) {
            log.error("获取最近聊天记录失败: {}", e.getMessage(), e);
            return ApiResponse.error("获取最近聊天记录失败: " + e.getMessage());
        }
    }

    /**
     * 按日期获取用户聊天记录
     */
    @GetMapping("/chat/history/{userId}/date")
    @Operation(summary = "按日期获取聊天记录", description = "获取用户指定日期的聊天记录")
    public ApiResponse<List<ChatResponse>> getChatHistoryByDate(
            @PathVariable Long userId,
            @RequestParam String date) {

        try {
            // date is passed as a raw string. Its format and parsing are left to the service, so a
            // parse failure there comes back as an error response from this catch.
            log.info("获取用户[{}]日期[{}]的聊天记录", userId, date);

            List<ChatResponse> chatHistory = aiChatService.getChatHistoryByDate(userId, date);

            return ApiResponse.success(chatHistory, "获取聊天记录成功");

        } catch (Exception e) {
            log.error("获取聊天记录失败: {}", e.getMessage(), e);
            return ApiResponse.error("获取聊天记录失败: " + e.getMessage());
        }
    }

    /**
     * 清空用户的聊天记录
     */
    @DeleteMapping("/chat/history/{userId}")
    @Operation(summary = "清空聊天记录", description = "清空用户的所有聊天记录")
    public ApiResponse<Void> clearChatHistory(
            @PathVariable Long userId) {

        try {
            // This DELETE shares its path with the GET history endpoint; only the HTTP method
            // tells them apart.
            log.info("清空用户[{}]的聊天记录", userId);

            aiChatService.clearChatHistory(userId);

            // The response is a success with null data, because clearing returns nothing to
            // report.
            return ApiResponse.success(null, "清空聊天记录成功");

        } catch (Exception e) {
            log.error("清空聊天记录失败: {}", e.getMessage(), e);
            return ApiResponse.error("清空聊天记录失败: " + e.getMessage());
        }
    }
}
