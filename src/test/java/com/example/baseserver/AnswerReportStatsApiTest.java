/*
 * End-to-end checks of answer submission, goal progress, report creation and weekly statistics
 * through the HTTP API. The tests use seeded goal 1 and the fresh users and goals that
 * ApiTestSupport creates. Each test submits answers with chosen durations, then reads goals,
 * answer lists, reports or stats to check the derived counts and sums. All tests share one
 * database, so the tests that need clean counts create their own user, and only the first works on
 * seeded data.
 */
package com.example.baseserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AnswerReportStatsApiTest extends ApiTestSupport {

    @Test
    void answeringSeededGoalJudgesAnswersAndCompletesTheGoal() throws Exception {
        // This answer has surrounding spaces and is still expected to be judged correct. One right
        // answer is enough to move the goal to status 1.
        JsonNode first = submit(1, 1, 1, "  Y = X² + 2X + 1 ", 600).get("data");
        assertThat(first.get("isCorrect").asInt()).isEqualTo(1);
        JsonNode goal = getJson("/goals/1").get("data");
        assertThat(goal.get("status").asInt()).isEqualTo(1);
        assertThat(goal.get("completedQuantity").asInt()).isEqualTo(1);

        // A second answer to the same question is expected to replace the first, so only two
        // answer records exist afterwards. The 300 seconds of each try still add to the goal's
        // time.
        assertThat(submit(1, 1, 2, "(0, 1)", 300).at("/data/isCorrect").asInt()).isZero();
        assertThat(submit(1, 1, 2, "(2, 0)", 300).at("/data/isCorrect").asInt()).isZero();
        assertThat(getJson("/answers/user/1/goal/1").get("data")).hasSize(2);
        assertThat(getJson("/goals/1").at("/data/status").asInt()).isEqualTo(1);

        // The goal's time sums every submission, 600 + 300 + 300 + 600 = 1800. Answering the last
        // question fills the goal to 3 of 3, sets status 2 and stamps a completion time.
        long lastId = submit(1, 1, 3, "y = 1", 600).at("/data/answerId").asLong();
        goal = getJson("/goals/1").get("data");
        assertThat(goal.get("status").asInt()).isEqualTo(2);
        assertThat(goal.get("completedQuantity").asInt()).isEqualTo(3);
        assertThat(goal.get("answerDuration").asInt()).isEqualTo(1800);
        assertThat(goal.get("completeTime").isNull()).isFalse();

        JsonNode one = getJson("/answers/" + lastId).get("data");
        assertThat(one.get("correctAnswer").asText()).isEqualTo("y = 1");
        assertThat(getJson("/answers/user/1").get("data")).hasSize(3);
        assertThat(getJson("/answers/user/1/recent?limit=1").at("/data/0/answerId").asLong()).isEqualTo(lastId);
        String today = LocalDate.now().toString();
        // All three answers were submitted during the test, so a range of only today returns them,
        // while a past month returns none.
        assertThat(getJson("/answers/user/1/daterange?startDate=" + today + "&endDate=" + today).get("data")).hasSize(3);
        assertThat(getJson("/answers/user/1/daterange?startDate=2020-01-01&endDate=2020-01-31").get("data")).isEmpty();

        // User-wide and per-goal statistics see the same three answers. Accuracy is 2 / 3 =
        // 66.666…, rounded to two places as 66.67.
        for (String url : List.of("/answers/user/1/statistics", "/answers/user/1/goal/1/statistics")) {
            JsonNode stats = getJson(url).get("data");
            assertThat(stats.get("totalAnswers").asLong()).isEqualTo(3);
            assertThat(stats.get("correctAnswers").asLong()).isEqualTo(2);
            assertThat(stats.get("incorrectAnswers").asLong()).isEqualTo(1);
            assertThat(stats.get("accuracy").asDouble()).isEqualTo(66.67);
        }

        // The report made on completion stores 67.00, a whole percent, unlike the 66.67 above.
        // Each of the three seeded questions carries a different difficulty label.
        JsonNode report = getJson("/reports/user/1/goal/1/latest").get("data");
        assertThat(report.get("accuracy").decimalValue()).isEqualByComparingTo("67.00");
        assertThat(report.get("totalDuration").asInt()).isEqualTo(1800);
        assertThat(report.get("difficultyAnalysis").asText()).contains("\"简单\":1", "\"中等\":1", "\"困难\":1");
    }

    @Test
    void submitRefusesMissingQuestionAndMissingFields() throws Exception {
        long userId = newUser();
        long goalId = newGoal(userId, "物理", "填空", 1);
        JsonNode missing = send(postJson("/answers/submit",
                Map.of("userId", userId, "goalId", goalId, "contentId", 99999, "userAnswer", "惯性")), 500);
        assertThat(missing.get("message").asText()).contains("题目不存在");
        // Leaving out contentId fails request validation with 400, rather than the 500 returned
        // for an unknown question id.
        send(postJson("/answers/submit", Map.of("userId", userId, "goalId", goalId, "userAnswer", "惯性")), 400);

        // A null answer is judged wrong but still counts toward progress. The goal has one
        // question, so this answer completes it.
        assertThat(submit(userId, goalId, questionIds(goalId).get(0), null, 0).at("/data/isCorrect").asInt()).isZero();
        assertThat(getJson("/goals/" + goalId).at("/data/status").asInt()).isEqualTo(2);
    }

    @Test
    void answersCanBeDeletedByGoalAndByUser() throws Exception {
        long userId = newUser();
        long goalA = newGoal(userId, "物理", "填空", 1);
        long goalB = newGoal(userId, "物理", "填空", 1);
        submit(userId, goalA, questionIds(goalA).get(0), "惯性", 10);
        submit(userId, goalB, questionIds(goalB).get(0), "惯性", 10);

        // Deleting by goal removes only goalA's answers, which leaves just goalB's record in the
        // user's list.
        deleteJson("/answers/goal/" + goalA);
        assertThat(getJson("/answers/user/" + userId).get("data").findValuesAsText("goalId"))
                .containsExactly(String.valueOf(goalB));
        deleteJson("/answers/user/" + userId);
        assertThat(getJson("/answers/user/" + userId).get("data")).isEmpty();
    }

    @Test
    void completingAGoalMakesAReportWithCounts() throws Exception {
        long userId = newUser();
        long goalId = newGoal(userId, "物理", "填空", 1);
        // Asking for a report before any answer exists fails with 500 and a message about the
        // missing records.
        JsonNode refused = send(post("/reports/generate?userId=" + userId + "&goalId=" + goalId), 500);
        assertThat(refused.get("message").asText()).contains("未找到答题记录");

        // Adds two 困难 fill-in questions that carry a knowledge point. The goal then has three
        // questions: the one from goal creation at difficulty 中等, then these two.
        Map<String, Object> more = Map.of("goalId", goalId, "subject", "物理", "difficulty", "困难",
                "questionCount", 2, "contentType", 2, "knowledgePoint", "惯性定律");
        send(postJson("/ai/generate-questions", more), 200);
        List<Long> questions = questionIds(goalId);
        submit(userId, goalId, questions.get(0), "惯性", 60);
        // The inner space makes this answer wrong, which gives 2 right out of 3 and the 67.00
        // accuracy checked below.
        submit(userId, goalId, questions.get(1), "惯 性", 60);
        // Even though totalQuantity is 1, no report is expected until all three questions have
        // answers.
        assertThat(getJson("/reports/user/" + userId).get("data")).isEmpty();
        submit(userId, goalId, questions.get(2), "惯性", 60);

        JsonNode latest = getJson("/reports/user/" + userId + "/latest").get("data");
        assertThat(latest.get("accuracy").decimalValue()).isEqualByComparingTo("67.00");
        // Three answers of 60 seconds sum to 180. Only the two generated questions carry a
        // knowledge point, hence the count of 2.
        assertThat(latest.get("totalDuration").asInt()).isEqualTo(180);
        assertThat(latest.get("knowledgeAnalysis").asText()).isEqualTo("{\"惯性定律\":2}");
        assertThat(latest.get("difficultyAnalysis").asText()).contains("\"中等\":1", "\"困难\":2");
        assertThat(getJson("/reports/user/" + userId).get("data")).hasSize(1);

        // A manual generate call adds a newer report, and the per-goal latest lookup is expected
        // to return it.
        JsonNode generated = send(post("/reports/generate?userId=" + userId + "&goalId=" + goalId), 200).get("data");
        assertThat(getJson("/reports/user/" + userId + "/goal/" + goalId + "/latest").at("/data/reportId").asLong())
                .isEqualTo(generated.get("reportId").asLong());
    }

    @Test
    void weeklyStatsSumCompletedGoalsHoursAndSubjects() throws Exception {
        long userId = newUser();
        long physics = newGoal(userId, "物理", "填空", 1);
        long english = newGoal(userId, "英语", "填空", 1);
        // The two answers give 2700 + 900 = 3600 seconds today. Each goal has quantity 1, so its
        // single answer completes it.
        submit(userId, physics, questionIds(physics).get(0), "惯性", 2700);
        submit(userId, english, questionIds(english).get(0), "标准答案", 900);

        String base = "/stats/user/" + userId;
        JsonNode current = getJson(base + "/current").get("data");
        // The expected week start is the Monday on or before today.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertThat(current.get("weekStartDate").asText()).isEqualTo(monday.toString());
        assertThat(current.get("completedGoals").asInt()).isEqualTo(2);
        assertThat(current.get("streakDays").asInt()).isEqualTo(1);
        // getValue() runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the seven
        // weekday characters. A Wednesday, for example, gives index 2.
        String todayKey = "周" + "一二三四五六日".charAt(LocalDate.now().getDayOfWeek().getValue() - 1);
        JsonNode hours = objectMapper.readTree(current.get("dailyStudyHours").asText());
        // 3600 seconds is 1.0 hour. The subject shares are 2700/3600 = 75% and 900/3600 = 25%.
        assertThat(hours.get(todayKey).asDouble()).isEqualTo(1.0);
        JsonNode subjects = objectMapper.readTree(current.get("subjectStudyDuration").asText());
        assertThat(subjects.get("物理").asDouble()).isEqualTo(75.0);
        assertThat(subjects.get("英语").asDouble()).isEqualTo(25.0);

        long statsId = current.get("statsId").asLong();
        // Recomputing updates the existing row instead of adding one, so the id stays the same,
        // and week offset 0 resolves to that same current week.
        assertThat(send(post(base + "/update"), 200).at("/data/statsId").asLong()).isEqualTo(statsId);
        assertThat(getJson(base + "/week/0").at("/data/statsId").asLong()).isEqualTo(statsId);
        assertThat(getJson(base + "/date?date=" + LocalDate.now()).at("/data/completedGoals").asInt()).isEqualTo(2);
        // This new user has no completed goals in the previous week.
        assertThat(getJson(base + "/week/-1").at("/data/completedGoals").asInt()).isZero();
        assertThat(getJson(base + "/recent?weeks=1").get("data").findValuesAsText("statsId"))
                .containsExactly(String.valueOf(statsId));
        // A date not in ISO yyyy-MM-dd form fails with 500 and success false.
        assertThat(send(get(base + "/date?date=18-12-2026"), 500).get("success").asBoolean()).isFalse();

        // For a user with no answers, a lookup by today's date still returns null data after an
        // earlier week has been requested.
        String idle = "/stats/user/" + newUser();
        getJson(idle + "/week/-2");
        assertThat(getJson(idle + "/date?date=" + LocalDate.now()).get("data").isNull()).isTrue();
    }
}
