/*
 * Binds the deepseek.* settings onto this bean through the Lombok setters, and exposes one shared
 * RestTemplate bean for outbound HTTP calls.
 */
package com.example.baseserver.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * DeepSeek API配置，取自 deepseek.* 设置
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "deepseek")
public class DeepSeekConfig {

    private String baseUrl;
    private String apiKey;
    private String model;
    private Integer maxTokens;
    private Double temperature;
    private Boolean stream;

    /**
     * This is a plain RestTemplate with default settings; the base URL and API key are not applied
     * to it here.
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
