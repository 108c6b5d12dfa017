/*
 * Checks the chat endpoint end to end while a MockRestServiceServer, bound to the application's
 * RestTemplate, intercepts the outbound calls to the chat completion service. Chat history lives
 * in the shared database, so each test uses its own user id. The tests send messages, then read
 * the full history, the recent list or a per-date list, or clear the history. They expect both the
 * user's message (type 1) and the reply (type 2) to be stored, listed newest first.
 */
package com.example.baseserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class ChatApiTest extends ApiTestSupport {

    @Autowired
    private RestTemplate restTemplate;

    private MockRestServiceServer deepSeek;

    @BeforeEach
    void bindDeepSeek() {
        // Binding anew before each test replaces the request factory, so expectations from an
        // earlier test do not carry over.
        deepSeek = MockRestServiceServer.bindTo(restTemplate).build();
    }

    private void answerEachCallWith(String reply) {
        // Accepts any number of calls and returns the same reply each time. The reply text is
        // pasted into the JSON unescaped, so it must not contain quotes or backslashes.
        deepSeek.expect(ExpectedCount.manyTimes(), requestTo("http://localhost:9/chat/completions"))
                .andRespond(withSuccess("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\""
                        + reply + "\"}}]}", MediaType.APPLICATION_JSON));
    }

    private JsonNode chat(long userId, String content) throws Exception {
        return send(postJson("/ai/chat", Map.of("userId", userId, "content", content)), 200);
    }

    @Test
    void chatSendsTheMessageToDeepSeekAndSavesBothSides() throws Exception {
        // The default count is once, and verify() below fails if that single call never happened.
        // The request must carry the bearer key from the test properties and the deepseek-chat
        // model, with a system message placed before the user's text.
        deepSeek.expect(requestTo("http://localhost:9/chat/completions"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(header("Authorization", "Bearer test-key"))
                .andExpect(jsonPath("$.model").value("deepseek-chat"))
                .andExpect(jsonPath("$.messages[0].role").value("system"))
                .andExpect(jsonPath("$.messages[1].role").value("user"))
                .andExpect(jsonPath("$.messages[1].content").value("什么是质数？"))
                .andRespond(withSuccess("{\"id\":\"x\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\","
                        + "\"content\":\"只能被1和自身整除的数\"}}]}", MediaType.APPLICATION_JSON));

        JsonNode reply = chat(301, "什么是质数？").get("data");
        deepSeek.verify();
        assertThat(reply.get("content").asText()).isEqualTo("只能被1和自身整除的数");
        assertThat(reply.get("type").asInt()).isEqualTo(2);

        JsonNode history = getJson("/ai/chat/history/301").get("data");
        // History is listed newest first, so the reply comes before the question.
        assertThat(history.findValuesAsText("content")).containsExactly("只能被1和自身整除的数", "什么是质数？");
        assertThat(history.findValuesAsText("type")).containsExactly("2", "1");
    }

    @Test
    void failedCallSavesAndReturnsTheApology() throws Exception {
        // On a server error the endpoint still answers 200 with an apology, and both the question
        // and the apology are saved.
        deepSeek.expect(requestTo("http://localhost:9/chat/completions")).andRespond(withServerError());

        String apology = chat(302, "在吗").at("/data/content").asText();
        assertThat(apology).startsWith("抱歉");
        assertThat(getJson("/ai/chat/history/302").get("data").findValuesAsText("content")).containsExactly(apology, "在吗");
    }

    @Test
    void emptyContentIsRefusedByValidation() throws Exception {
        // Empty content is rejected with 400, and nothing is stored for this user.
        send(postJson("/ai/chat", Map.of("userId", 303, "content", "")), 400);
        assertThat(getJson("/ai/chat/history/303").get("data")).isEmpty();
    }

    @Test
    void recentHistoryIsLimitedAndNewestFirst() throws Exception {
        answerEachCallWith("好的");
        chat(304, "第一问");
        chat(304, "第二问");
        // Two exchanges make four messages. Limit 3 keeps the three newest: the second reply, the
        // second question, then the first reply.
        JsonNode recent = getJson("/ai/chat/recent/304?limit=3").get("data");
        assertThat(recent.findValuesAsText("content")).containsExactly("好的", "第二问", "好的");
    }

    @Test
    void historyByDateUsesNamedDaysAndIsoDates() throws Exception {
        answerEachCallWith("可以");
        chat(305, "今天学什么");
        // The date parameter accepts the words today, yesterday and 7daysAgo as well as an ISO
        // date. The question and the reply sent just now both fall on today.
        assertThat(getJson("/ai/chat/history/305/date?date=today").get("data")).hasSize(2);
        assertThat(getJson("/ai/chat/history/305/date?date=" + LocalDate.now()).get("data")).hasSize(2);
        assertThat(getJson("/ai/chat/history/305/date?date=yesterday").get("data")).isEmpty();
        assertThat(getJson("/ai/chat/history/305/date?date=7daysAgo").get("data")).isEmpty();
    }

    @Test
    void clearingHistoryKeepsOtherUsers() throws Exception {
        answerEachCallWith("收到");
        chat(306, "我的问题");
        chat(307, "别人的问题");
        // Clearing history by user id removes only that user's messages.
        assertThat(deleteJson("/ai/chat/history/306").get("success").asBoolean()).isTrue();
        assertThat(getJson("/ai/chat/history/306").get("data")).isEmpty();
        assertThat(getJson("/ai/chat/history/307").get("data")).hasSize(2);
    }
}
