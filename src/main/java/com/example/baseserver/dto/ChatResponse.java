/*
 * Returns one stored chat message, with its sender kind held as the integer code of the nested
 * MessageType.
 */
package com.example.baseserver.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 对话记录返回DTO
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChatResponse {
    private Long chatId;
    private Long userId;
    private String content;
    private Integer type;  // MessageType 的 code
    private LocalDateTime timestamp;

    @Getter
    @AllArgsConstructor
    public enum MessageType {
        USER(1),
        AI(2);

        private final Integer code;
    }
}
