/*
 * Records a chat exchange between a user and the AI and reads it back. sendMessage saves the
 * user's message, asks DeepSeekApiService for a reply and saves that reply as an AI-type record,
 * returning it as a ChatResponse; if a step in that sequence throws, it saves and returns a fixed
 * apology as an AI-type record instead. The query methods fetch records from AiChatRepository by
 * user, by a limit or by a day and map each through convertToResponse, while clearChatHistory
 * deletes by user id.
 */
package com.example.baseserver.service.impl;

import com.example.baseserver.dto.ChatRequest;
import com.example.baseserver.dto.ChatResponse;
import com.example.baseserver.entity.AiChat;
import com.example.baseserver.repository.AiChatRepository;
import com.example.baseserver.service.AiChatService;
import com.example.baseserver.service.DeepSeekApiService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiChatServiceImpl implements AiChatService {

    private static final Logger log = LoggerFactory.getLogger(AiChatServiceImpl.class);

    @Autowired
    private AiChatRepository aiChatRepository;

    @Autowired
    private DeepSeekApiService deepSeekApiService;

    @Override
    @Transactional
    public ChatResponse sendMessage(ChatRequest request) {
        try {
            // 保存用户消息
            AiChat userMessage = new AiChat();
            userMessage.setUserId(request.getUserId());
            userMessage.setContent(request.getContent());
            userMessage.setType(ChatResponse.MessageType.USER.getCode());
            userMessage.setTimestamp(LocalDateTime.now());
            // Saved before the API call, so the question is recorded even when the reply fails and
            // the fallback path runs.
            aiChatRepository.save(userMessage);

            log.info("用户[{}]发送消息: {}", request.getUserId(), request.getContent());

            // 调用AI API获取回复
            String aiReply = deepSeekApiService.sendMessage(request.getContent());

            // 保存AI回复
            AiChat aiMessage = new AiChat();
            aiMessage.setUserId(request.getUserId());
            aiMessage.setContent(aiReply);
            aiMessage.setType(ChatResponse.MessageType.AI.getCode());
            aiMessage.setTimestamp(LocalDateTime.now());
            // The response describes this saved reply, including the id the repository assigned,
            // not the user's message.
            AiChat savedAiMessage = aiChatRepository.save(aiMessage);

            log.info("AI回复用户[{}]: {}", request.getUserId(), aiReply);

            // 构建响应
            return ChatResponse.builder()
                    .chatId(savedAiMessage.getChatId())
                    .userId(savedAiMessage.getUserId())
                    .content(savedAiMessage.getContent())
                    .type(savedAiMessage.getType())
                    .timestamp(savedAiMessage.getTimestamp())
                    .build();

        } catch (Exception e) {
            // Catching Exception covers API, repository and null-input failures alike; the caller
            // gets a normal AI-type response carrying the apology text instead of an exception.
            log.error("处理用户[{}]消息失败: {}", request.getUserId(), e.getMessage(), e);

            // 保存错误消息
            AiChat errorMessage = new AiChat();
            errorMessage.setUserId(request.getUserId());
            errorMessage.setContent("抱歉，我现在无法回答您的问题，请稍后再试。");
            errorMessage.setType(ChatResponse.MessageType.AI.getCode());
            errorMessage.setTimestamp(LocalDateTime.now());
            // The fallback is stored like any reply, so it shows up in later history reads next to
            // the user's message.
            AiChat savedErrorMessage = aiChatRepository.save(errorMessage);

            return ChatResponse.builder()
                    .chatId(savedErrorMessage.getChatId())
                    .userId(savedErrorMessage.getUserId())
                    .content(savedErrorMessage.getContent())
                    .type(savedErrorMessage.getType())
                    .timestamp(savedErrorMessage.getTimestamp())
                    .build();
        }
    }

    @Override
    public List<ChatResponse> getChatHistory(Long userId) {
        List<AiChat> chatList = aiChatRepository.findByUserIdOrderByTimestampDesc(userId);
        return chatList.stream()
                .map(this::convertToResponse)
                .collect(Collectors.toList());
    }

    @Override
    public List<ChatResponse> getRecentChats(Long userId, int limit) {
        // The limit is passed through unchanged; no bounds are applied here.
        List<AiChat> chatList = aiChatRepository.findRecentChatsByUserId(userId, limit);
        return chatList.stream()
                .map(this::convertToResponse)
                .collect(Collectors.toList());
    }

    @Override
    public List<ChatResponse> getChatHistoryByDate(Long userId, String date) {
        // 处理特殊日期字符串
        LocalDateTime now = LocalDateTime.now();
        String queryDate;
        // Keywords become a day counted back from the current date and formatted as ISO
        // yyyy-MM-dd, so "3daysAgo" is today's date minus three days; a null date makes the string
        // switch throw NullPointerException.
        switch (date) {
            case "today":
                queryDate = now.toLocalDate().toString();
                break;
            case "yesterday":
                queryDate = now.minusDays(1).toLocalDate().toString();
                break;
            case "dayBefore":
                queryDate = now.minusDays(2).toLocalDate().toString();
                break;
            case "3daysAgo":
                queryDate = now.minusDays(3).toLocalDate().toString();
                break;
            case "4daysAgo":
                queryDate = now.minusDays(4).toLocalDate().toString();
                break;
            case "5daysAgo":
                queryDate = now.minusDays(5).toLocalDate().toString();
                break;
            case "6daysAgo":
                queryDate = now.minusDays(6).toLocalDate().toString();
                break;
            case "7daysAgo":
                queryDate = now.minusDays(7).toLocalDate().toString();
                break;
            // No parsing happens on this path, so text in any other form reaches the repository
            // unchanged.
            default:
                queryDate = date; // 直接使用yyyy-MM-dd格式
                break;
        }

        List<AiChat> chatList = aiChatRepository.findByUserIdAndDate(userId, queryDate);
        return chatList.stream()
                .map(this::convertToResponse)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void clearChatHistory(Long userId) {
        // Deletion is delegated to the repository by user id and runs inside this method's
        // transaction.
        aiChatRepository.deleteByUserId(userId);
        log.info("清空用户[{}]的聊天记录", userId);
    }

    /**
     * Copies the same five fields that sendMessage copies inline when it builds its responses.
     */
    private ChatResponse convertToResponse(AiChat aiChat) {
        return ChatResponse.builder()
                .chatId(aiChat.getChatId())
                .userId(aiChat.getUserId())
                .content(aiChat.getContent())
                .type(aiChat.getType())
                .timestamp(aiChat.getTimestamp())
                .build();
    }
}
