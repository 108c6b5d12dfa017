/*
 * Validated input for sending a chat message: a required user ID and non-blank text.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户发给AI的消息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ChatRequest {
    @NotNull(message = "用户ID不能为空")
    private Long userId;

    @NotBlank(message = "消息内容不能为空")
    private String content;
}
