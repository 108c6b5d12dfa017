/*
 * Starts the Spring application from main and, once startup has finished, prints a banner to
 * standard output with the API and documentation addresses.
 */
package com.example.baseserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Base Server主启动类
 */
@SpringBootApplication

public class BaseServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(BaseServerApplication.class, args);
        // SpringApplication.run returns only after the context has started, so these lines print
        // only on success; a startup failure throws before reaching them.
        System.out.println("==================================");
        System.out.println("🚀 Base Server 启动成功!");
        System.out.println("📱 API地址: http://localhost:8080/api");
        System.out.println("📖 API文档: http://localhost:8080/api/docs");
        System.out.println("==================================");
    }
}
