/*
 * Tests the goal API and question generation: seeding on start, goal creation together with its
 * questions, and goal lists by user, status, day, week and date range. It also covers the status
 * lifecycle and per-user counts. Most calls go through MockMvc, whose paths carry no context path,
 * but the first test also calls the running server over real HTTP, where the /api prefix is
 * needed. User ids 100 to 102 are used without registering them.
 */
package com.example.baseserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.example.baseserver.config.DataInitializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;

class GoalApiTest extends ApiTestSupport {

    @Autowired
    private TestRestTemplate http;

    @LocalServerPort
    private int port;

    @Autowired
    private DataInitializer dataInitializer;

    @Test
    void startSeedsUsersAndGoalOneAndServesDocsUnderApi() throws Exception {
        // Makes a real HTTP call through TestRestTemplate to the random port. The docs page and
        // the OpenAPI JSON are both served under /api.
        String api = "http://localhost:" + port + "/api";
        ResponseEntity<String> docs = http.getForEntity(api + "/docs", String.class);
        assertThat(docs.getStatusCode().value()).isEqualTo(200);
        assertThat(docs.getBody()).contains("Swagger UI");
        assertThat(http.getForObject(api + "/v3/api-docs", String.class)).contains("/goals", "/users/login");

        // Seeded goal 1 has three questions: first a choice question with four options, then one
        // with null options.
        JsonNode questions = getJson("/ai/questions/1").get("data");
        assertThat(questions).hasSize(3);
        assertThat(questions.get(0).get("options")).hasSize(4);
        assertThat(questions.get(1).get("options").isNull()).isTrue();
        assertThat(getJson("/goals/1").at("/data/totalQuantity").asInt()).isEqualTo(3);
        assertThat(getJson("/users").get("data").findValuesAsText("username"))
                .contains("admin", "xiaoming", "xiaohong", "xiaogang");

        long goalId = newGoal(100, "数学", "选择", 2);
        List<Long> before = questionIds(goalId);
        // Running the seeder a second time is expected to leave the questions of existing goals
        // unchanged, for both the seeded goal and a new one.
        dataInitializer.run();
        assertThat(questionIds(goalId)).isEqualTo(before);
        assertThat(getJson("/ai/questions/1").get("data")).hasSize(3);
    }

    @Test
    void newGoalGetsQuestionsOfItsGoalType() throws Exception {
        // Each goal type maps to one question content type, and every question generated for the
        // goal must carry that code.
        Map<String, Integer> contentTypes = Map.of("选择", 1, "填空", 2, "记单词", 3);
        for (Map.Entry<String, Integer> type : contentTypes.entrySet()) {
            long goalId = newGoal(100, "数学", type.getKey(), 2);
            JsonNode questions = getJson("/ai/questions/" + goalId).get("data");
            assertThat(questions).hasSize(2);
            questions.forEach(q -> assertThat(q.get("contentType").asInt()).isEqualTo(type.getValue()));
        }
        // A totalQuantity of 0 is refused by validation with 400.
        send(postJson("/goals", Map.of("userId", 100, "subject", "数学", "goalType", "选择", "totalQuantity", 0)), 400);
    }

    @Test
    void missingGoalGivesNotFoundReply() throws Exception {
        // An unknown id gives 404 with success false and the id in the message.
        JsonNode reply = send(get("/goals/99999"), 404);
        assertThat(reply.get("success").asBoolean()).isFalse();
        assertThat(reply.get("message").asText()).contains("99999");
    }

    @Test
    void goalListsByUserStatusTodayWeekAndDateRange() throws Exception {
        // User 101 appears only in this test, so each list below should hold exactly this one
        // goal.
        long goalId = newGoal(101, "英语", "记单词", 1);
        String today = LocalDate.now().toString();
        for (String url : new String[] {"/goals/user/101", "/goals/user/101/status/0", "/goals/user/101/today",
                "/goals/user/101/week", "/goals/user/101/week/0",
                "/goals/user/101/daterange?startDate=" + today + "&endDate=" + today}) {
            assertThat(getJson(url).get("data").findValuesAsText("goalId")).as(url).containsExactly(String.valueOf(goalId));
        }
        // Week offset -1 is the previous week and status 2 is completed, and the new goal falls in
        // neither.
        assertThat(getJson("/goals/user/101/week/-1").get("data")).isEmpty();
        assertThat(getJson("/goals/user/101/status/2").get("data")).isEmpty();

        // A date written with slashes fails with 500 and a message naming the expected yyyy-MM-dd
        // format.
        JsonNode bad = send(get("/goals/user/101/daterange?startDate=2026/01/01&endDate=" + today), 500);
        assertThat(bad.get("message").asText()).contains("yyyy-MM-dd");
    }

    @Test
    void goalLifecycleUpdatesStatusProgressDetailsAndStats() throws Exception {
        long goalId = newGoal(102, "物理", "填空", 2);
        String base = "/goals/" + goalId;

        // Starting a goal sets status 1 and a start time.
        JsonNode started = send(post(base + "/start"), 200).get("data");
        assertThat(started.get("status").asInt()).isEqualTo(1);
        assertThat(started.get("startTime").isNull()).isFalse();

        // Progress of 1 out of 2 keeps status 1, and reaching 2 out of 2 moves it to status 2. The
        // status endpoint can then set it back to 0.
        assertThat(send(put(base + "/progress?completedQuantity=1"), 200).at("/data/status").asInt()).isEqualTo(1);
        assertThat(send(put(base + "/progress?completedQuantity=2"), 200).at("/data/status").asInt()).isEqualTo(2);
        assertThat(send(put(base + "/status?status=0"), 200).at("/data/status").asInt()).isZero();

        Map<String, Object> change = Map.of("userId", 102, "subject", "物理", "goalType", "填空",
                "goalContent", "力学", "difficulty", "困难", "totalQuantity", 4, "estimatedTime", 45);
        // A full PUT replaces the content and totalQuantity, here raising the total from 2 to 4.
        JsonNode updated = send(putJson(base, change), 200).get("data");
        assertThat(updated.get("goalContent").asText()).isEqualTo("力学");
        assertThat(updated.get("totalQuantity").asInt()).isEqualTo(4);

        // Completing fills completedQuantity up to the new total of 4 and stamps a completion
        // time.
        JsonNode done = send(post(base + "/complete"), 200).get("data");
        assertThat(done.get("status").asInt()).isEqualTo(2);
        assertThat(done.get("completedQuantity").asInt()).isEqualTo(4);
        assertThat(done.get("completeTime").isNull()).isFalse();

        // With one completed goal and one new goal, the counts are 1 not started, 1 completed and
        // 2 in total.
        newGoal(102, "物理", "填空", 1);
        JsonNode stats = getJson("/goals/user/102/stats").get("data");
        assertThat(stats.get("notStarted").asLong()).isEqualTo(1);
        assertThat(stats.get("completed").asLong()).isEqualTo(1);
        assertThat(stats.get("total").asLong()).isEqualTo(2);

        // After deletion, the goal lookup gives 404.
        assertThat(deleteJson(base).get("success").asBoolean()).isTrue();
        send(get(base), 404);
    }

    @Test
    void questionsAreGeneratedPerContentType() throws Exception {
        // Questions are stored against goalId 900 without creating a goal first. A HashMap is used
        // so contentType can be changed between calls.
        Map<String, Object> request = new HashMap<>(Map.of(
                "goalId", 900, "subject", "数学", "difficulty", "简单", "questionCount", 1, "knowledgePoint", "加法"));
        request.put("contentType", 1);
        JsonNode choice = send(postJson("/ai/generate-questions", request), 200).at("/data/0");
        assertThat(choice.get("options")).hasSize(4);
        assertThat(choice.get("knowledgePoint").asText()).isEqualTo("加法");
        request.put("contentType", 2);
        assertThat(send(postJson("/ai/generate-questions", request), 200).at("/data/0/options").isNull()).isTrue();
        request.put("contentType", 3);
        assertThat(send(postJson("/ai/generate-questions", request), 200).at("/data/0/content").asText()).contains("单词");
        // The unknown type 4 still answers 200, but with success false and an error message.
        request.put("contentType", 4);
        JsonNode unsupported = send(postJson("/ai/generate-questions", request), 200);
        assertThat(unsupported.get("success").asBoolean()).isFalse();
        assertThat(unsupported.get("message").asText()).contains("不支持的题目类型");

        // auto-generate takes form parameters. Goal type 填空 gives content type 2, and the two new
        // questions bring goal 900 to 3 + 2 = 5.
        JsonNode auto = send(post("/ai/auto-generate").param("goalId", "900").param("subject", "物理")
                .param("goalType", "填空").param("difficulty", "中等").param("totalQuantity", "2"), 200).get("data");
        assertThat(auto).hasSize(2);
        assertThat(auto.get(0).get("contentType").asInt()).isEqualTo(2);
        assertThat(getJson("/ai/questions/900").get("data")).hasSize(5);
    }
}
