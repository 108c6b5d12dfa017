/*
 * Base class for the API tests: it wraps MockMvc so that each helper sends a request, checks the
 * HTTP status and parses the JSON body. Higher-level helpers register users, create goals, list a
 * goal's question ids and submit answers, and the test classes chain them to build state. Every
 * subclass runs against the same context and in-memory database. Data from one test therefore
 * stays visible to the next, and helpers pick fresh names to avoid clashes.
 */
package com.example.baseserver;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * One application context for all API tests: the real service on a random port, H2 in memory,
 * seeded by DataInitializer, with the DeepSeek settings pointed at this machine.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "deepseek.base-url=http://localhost:9", "deepseek.api-key=test-key"})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    // The counter is static, so numbering continues across every test class in the JVM and
    // usernames stay unique in the shared database.
    private static final AtomicInteger NAMES = new AtomicInteger();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper objectMapper;

    // Fails the test when the status differs from expectedStatus. The body is read as UTF-8 so
    // Chinese text survives, and an empty body yields null instead of a parse error.
    protected JsonNode send(MockHttpServletRequestBuilder request, int expectedStatus) throws Exception {
        String body = mvc.perform(request).andExpect(status().is(expectedStatus))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return body.isEmpty() ? null : objectMapper.readTree(body);
    }

    // Sends a plain GET that must answer 200.
    protected JsonNode getJson(String url) throws Exception {
        return send(get(url), 200);
    }

    // Serializes the body with the application's ObjectMapper bean, so requests follow its JSON
    // settings.
    protected MockHttpServletRequestBuilder postJson(String url, Object body) throws Exception {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }

    protected MockHttpServletRequestBuilder putJson(String url, Object body) throws Exception {
        return put(url).contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }

    protected JsonNode deleteJson(String url) throws Exception {
        return send(delete(url), 200);
    }

    /** Registers a user with a name no other test uses and returns its id. */
    protected long newUser() throws Exception {
        // The counter plus the prefix gives student1, student2 and so on. The id returned is
        // data.userId from the register reply.
        String name = "student" + NAMES.incrementAndGet();
        return send(postJson("/users/register", Map.of("username", name, "password", "pw")), 200)
                .at("/data/userId").asLong();
    }

    /** Creates a goal through POST /goals, which also generates its questions. */
    protected long newGoal(long userId, String subject, String goalType, int quantity) throws Exception {
        // Difficulty is always 中等, which the report tests count in their difficulty analysis.
        // Map.of rejects null, so every value here must be set.
        Map<String, Object> goal = Map.of("userId", userId, "subject", subject, "goalType", goalType,
                "goalContent", "练习", "difficulty", "中等", "totalQuantity", quantity, "estimatedTime", 30);
        return send(postJson("/goals", goal), 200).at("/data/goalId").asLong();
    }

    // Ids come back in the order the questions endpoint lists them, and the tests use that order
    // when answering.
    protected List<Long> questionIds(long goalId) throws Exception {
        List<Long> ids = new ArrayList<>();
        getJson("/ai/questions/" + goalId).get("data").forEach(q -> ids.add(q.get("detailId").asLong()));
        return ids;
    }

    protected JsonNode submit(long userId, long goalId, long contentId, String answer, int duration) throws Exception {
        // A HashMap copy is needed because Map.of throws on a null value, and some tests pass a
        // null answer on purpose.
        Map<String, Object> body = new HashMap<>(Map.of(
                "userId", userId, "goalId", goalId, "contentId", contentId, "answerDuration", duration));
        body.put("userAnswer", answer);
        return send(postJson("/answers/submit", body), 200);
    }
}
