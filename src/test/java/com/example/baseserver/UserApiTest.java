/*
 * Tests registration, login, reading and updating users through the API, and reads stored rows
 * through UserRepository to see how passwords are kept. Registration is expected to hash the
 * password, and replies omit it. Login answers 401 for unknown users and wrong passwords. Seeded
 * accounts supply the names used to check that taken usernames are refused.
 */
package com.example.baseserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.example.baseserver.repository.UserRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UserApiTest extends ApiTestSupport {

    @Autowired
    private UserRepository userRepository;

    private JsonNode login(String username, String password, int status) throws Exception {
        return send(postJson("/users/login", Map.of("username", username, "password", password)), status);
    }

    @Test
    void registeredUserIsStoredHashedAndCanLogIn() throws Exception {
        JsonNode user = send(postJson("/users/register",
                Map.of("username", "xiaoli", "password", "secret1", "grade", "初一")), 200).get("data");
        assertThat(user.get("grade").asText()).isEqualTo("初一");
        assertThat(user.has("password")).isFalse();
        // The stored value starts with a pbkdf2 prefix instead of the typed password.
        assertThat(userRepository.findByUsername("xiaoli").orElseThrow().getPassword()).startsWith("pbkdf2$310000$");

        assertThat(login("xiaoli", "secret1", 200).at("/data/userId").asLong()).isEqualTo(user.get("userId").asLong());
        assertThat(login("xiaoli", "secret2", 401).get("message").asText()).contains("密码错误");
        assertThat(login("nobody", "secret1", 401).get("message").asText()).contains("用户不存在");
        // A seeded account logs in with its seeded password, and its stored value is a pbkdf2 hash
        // as well. The repeated login shows the stored form keeps working after the first check.
        assertThat(login("xiaoming", "123456", 200).at("/data/grade").asText()).isEqualTo("初三");
        assertThat(userRepository.findByUsername("xiaoming").orElseThrow().getPassword()).startsWith("pbkdf2$");
        login("xiaoming", "123456", 200);
        // Leaving out the password fails validation with 400.
        send(postJson("/users/login", Map.of("username", "xiaoming")), 400);
    }

    @Test
    void takenNameIsRefusedOnRegisterAndUpdate() throws Exception {
        // A taken name is refused with 400 on register, but the same refusal comes back as 500 on
        // update.
        JsonNode taken = send(postJson("/users/register", Map.of("username", "xiaohong", "password", "x")), 400);
        assertThat(taken.get("message").asText()).contains("用户名已存在");

        long id = newUser();
        JsonNode rename = send(putJson("/users/" + id, Map.of("username", "xiaogang")), 500);
        assertThat(rename.get("message").asText()).contains("用户名已存在");
    }

    @Test
    void userCanBeReadListedAndUpdated() throws Exception {
        long id = newUser();
        // Only grade and avatarUrl are sent, and the username is expected to stay as registered.
        JsonNode updated = send(putJson("/users/" + id,
                Map.of("grade", "高一", "avatarUrl", "https://example.com/a.png")), 200).get("data");
        assertThat(updated.get("grade").asText()).isEqualTo("高一");

        JsonNode read = getJson("/users/" + id).get("data");
        assertThat(read.get("avatarUrl").asText()).isEqualTo("https://example.com/a.png");
        assertThat(read.get("username").asText()).isEqualTo(updated.get("username").asText());
        assertThat(getJson("/users").get("data").findValuesAsText("userId")).contains(String.valueOf(id));
        // An unknown id gives 404.
        send(get("/users/99999"), 404);
    }
}
