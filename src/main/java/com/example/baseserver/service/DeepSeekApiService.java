/*
 * Sends one user message to the DeepSeek chat completions endpoint and returns the reply text.
 * Each call builds a new two-message conversation, a fixed system prompt followed by the user's
 * text. Model, token limit, temperature and stream flag come from DeepSeekConfig, and no earlier
 * turns are included. Every failure path returns one of two fixed apology strings instead of
 * throwing, so callers always receive a String.
 */
package com.example.baseserver.service;

import com.example.baseserver.config.DeepSeekConfig;
import com.example.baseserver.dto.DeepSeekRequest;
import com.example.baseserver.dto.DeepSeekResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * DeepSeek API服务类
 */
@Slf4j
@Service
public class DeepSeekApiService {

    @Autowired
    private DeepSeekConfig deepSeekConfig;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 发送消息到DeepSeek API并获取回复
     *
     * @param userMessage 用户发送的消息
     * @return AI回复的内容
     */
    public String sendMessage(String userMessage) {
        try {
            // 构建请求对象
            DeepSeekRequest request = DeepSeekRequest.builder()
                    .model(deepSeekConfig.getModel())
                    .messages(Arrays.asList(
                            DeepSeekRequest.Message.builder()
                                    .role("system")
                                    .content("你是一个智能学习助手，专门帮助用户解答学习相关的问题。" +
                                            "请用简洁、准确、友好的语言回答用户的问题。")
                                    .build(),
                            DeepSeekRequest.Message.builder()
                                    .role("user")
                                    .content(userMessage)
                                    .build()
                    ))
                    .maxTokens(deepSeekConfig.getMaxTokens())
                    .temperature(deepSeekConfig.getTemperature())
                    .stream(deepSeekConfig.getStream())
                    .build();

            // 设置请求头
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The configured API key goes in the Authorization header as a Bearer token.
            headers.setBearerAuth(deepSeekConfig.getApiKey());

            HttpEntity<DeepSeekRequest> entity = new HttpEntity<>(request, headers);

            // 发送请求
            String url = deepSeekConfig.getBaseUrl() + "/chat/completions";
            // The target is the configured base URL with /chat/completions appended; only the URL
            // is logged, not the headers holding the key.
            log.info("发送请求到DeepSeek API: {}", url);

            // RestTemplate's default error handler throws on 4xx and 5xx responses, so those reach
            // the catch block and return the second apology message.
            ResponseEntity<DeepSeekResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, DeepSeekResponse.class);

            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                DeepSeekResponse deepSeekResponse = response.getBody();
                
                if (deepSeekResponse != null && deepSeekResponse.getChoices() != null
                        && !deepSeekResponse.getChoices().isEmpty()) {
                    // Only the first choice is read; a missing message inside it throws, which the
                    // catch block turns into the error reply.
                    String aiResponse = deepSeekResponse.getChoices().get(0).getMessage().getContent();
                    log.info("DeepSeek API响应成功");
                    return aiResponse;
                }
            }

            // Reached for a non-200 status, an empty body or an empty choice list.
            log.error("DeepSeek API响应异常: {}", response.getStatusCode());
            return "抱歉，AI服务暂时不可用，请稍后再试。";

        } catch (Exception e) {
            log.error("调用DeepSeek API失败: {}", e.getMessage(), e);
            return "抱歉，AI服务出现错误，请稍后再试。";
        }
    }
}
