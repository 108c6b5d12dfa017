/*
 * Maps only the choices array of a chat-completions reply; each choice's message supplies the role
 * and the generated text.
 */
package com.example.baseserver.dto;

import lombok.Data;

import java.util.List;

/**
 * DeepSeek chat-completions 响应体，只取用到的部分
 */
@Data
public class DeepSeekResponse {
    private List<Choice> choices;

    @Data
    public static class Choice {
        private Message message;
    }

    @Data
    public static class Message {
        private String role;
        private String content;
    }
}
