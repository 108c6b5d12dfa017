/*
 * Groups the request bodies for registration, login and profile update as static nested classes.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 用户相关请求
 */
public class UserRequest {

    @Data
    public static class Register {
        @NotBlank(message = "用户名不能为空")
        private String username;

        @NotBlank(message = "密码不能为空")
        private String password;

        private String grade;
    }

    @Data
    public static class Login {
        @NotBlank(message = "用户名不能为空")
        private String username;

        @NotBlank(message = "密码不能为空")
        private String password;
    }

    /**
     * No field here is validated, so any of them may be null or blank in an update request.
     */
    @Data
    public static class Update {
        private String username;
        private String grade;
        private String avatarUrl;
    }
}
