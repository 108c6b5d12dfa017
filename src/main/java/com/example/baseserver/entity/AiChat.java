/*
 * Persists chat messages in the ai_chat table, one row per message, with the sender kind stored as
 * an integer code.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AI对话记录，用户消息和AI回复各占一行
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ai_chat")
public class AiChat {

    /**
     * IDENTITY lets the database assign chatId on insert, so it stays null on a new object until
     * it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "chat_id")
    private Long chatId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * Mapped to a TEXT column rather than the default length-limited string column.
     */
    @Column(name = "content", columnDefinition = "TEXT")
    private String content;

    @Column(name = "type")
    private Integer type; // ChatResponse.MessageType 的 code

    @Column(name = "timestamp")
    private LocalDateTime timestamp;
}
