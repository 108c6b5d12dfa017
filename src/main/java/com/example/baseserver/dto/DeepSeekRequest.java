/*
 * Request body serialized to JSON for a chat-completions call. It holds the model, the ordered
 * message list and the sampling options, and is built with Lombok's builder.
 */
package com.example.baseserver.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DeepSeek chat-completions 请求体
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DeepSeekRequest {
    private String model;
    private List<Message> messages;

    /**
     * Renamed so Jackson writes the key as max_tokens; the other fields keep their Java names.
     */
    @JsonProperty("max_tokens")
    private Integer maxTokens;

    private Double temperature;
    private Boolean stream;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Message {
        private String role;
        private String content;
    }
}
