/*
 * JPA entity holding one week of a user's study figures: completed goals, streak days, hours per
 * weekday and subject shares, with the last two kept as JSON text. Besides the no-argument
 * constructor, only the user-plus-week constructor exists.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 每周学习统计，每个用户每周一行
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "study_stats")
public class StudyStats {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "stats_id")
    private Long statsId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "week_start_date", nullable = false)
    private LocalDate weekStartDate; // 周一

    @Column(name = "completed_goals")
    private Integer completedGoals;

    @Column(name = "streak_days")
    private Integer streakDays;

    /**
     * Keys are 周 followed by one weekday character. In the API tests, 3600 seconds of answering on
     * a single day shows up as 1.0 under today's key.
     */
    @Column(name = "daily_study_hours", columnDefinition = "TEXT")
    private String dailyStudyHours; // JSON：星期 -> 小时

    /**
     * Holds each subject's share of answer time. For example, 2700 and 900 seconds give 75.0 and
     * 25.0.
     */
    @Column(name = "subject_study_duration", columnDefinition = "TEXT")
    private String subjectStudyDuration; // JSON：学科 -> 百分比

    /**
     * Sets only the owner and the week start. The counters and JSON fields stay null until they
     * are filled, so readers must allow for null.
     */
    public StudyStats(Long userId, LocalDate weekStartDate) {
        this.userId = userId;
        this.weekStartDate = weekStartDate;
    }
}
