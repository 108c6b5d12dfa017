package com.example.baseserver.service;

import com.example.baseserver.dto.ChatRequest;
import com.example.baseserver.dto.ChatResponse;

import java.util.List;

/**
 * AI聊天服务接口
 */
public interface AiChatService {
    
    /**
     * 发送消息给AI并获取回复
     */
    ChatResponse sendMessage(ChatRequest request);
    
    /**
     * 获取用户聊天历史
     */
    List<ChatResponse> getChatHistory(Long userId);
    
    /**
     * 获取用户最近的聊天记录
     */
    List<ChatResponse> getRecentChats(Long userId, int limit);
    
    /**
     * 获取用户按日期筛选的聊天记录
     */
    List<ChatResponse> getChatHistoryByDate(Long userId, String date);
    
    /**
     * 清空用户的所有聊天记录
     */
    void clearChatHistory(Long userId);
}
