/*
 * Provides user registration, login, lookup, listing and profile update under /users. Each handler
 * delegates to UserService and returns UserDTO, which leaves out the password. The failure status
 * depends on the operation: 400 for registration, 401 for login, 404 for lookup by ID, and 500 for
 * listing and update. Any exception in a handler is caught, and its message is returned in an
 * ApiResponse with success false.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.UserDTO;
import com.example.baseserver.dto.UserRequest;
import com.example.baseserver.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户控制器
 */
@RestController
@RequestMapping("/users")
@Tag(name = "用户管理", description = "用户注册、登录和信息维护接口")
@CrossOrigin(origins = "*")
public class UserController {

    /**
     * Injected by field; each handler makes exactly one call on it.
     */
    @Autowired
    private UserService userService;

    /**
     * 用户注册
     */
    @PostMapping("/register")
    @Operation(summary = "用户注册", description = "注册新用户")
    public ResponseEntity<ApiResponse<UserDTO>> register(
            @Valid @RequestBody UserRequest.Register request) {
        try {
            // Any exception from the service returns 400, whatever its cause. A blank username or
            // password is rejected by @Valid before this block runs.
            UserDTO userDTO = userService.register(request);
            return ResponseEntity.ok(ApiResponse.success(userDTO, "注册成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(ApiResponse.error("注册失败: " + e.getMessage()));
        }
    }

    /**
     * 用户登录
     */
    @PostMapping("/login")
    @Operation(summary = "用户登录", description = "用户名和密码登录")
    public ResponseEntity<ApiResponse<UserDTO>> login(
            @Valid @RequestBody UserRequest.Login request) {
        try {
            // Every exception here, not only a wrong password, is reported as 401 with the
            // service's message appended.
            UserDTO userDTO = userService.login(request);
            return ResponseEntity.ok(ApiResponse.success(userDTO, "登录成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(ApiResponse.error("登录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户信息
     */
    @GetMapping("/{userId}")
    @Operation(summary = "获取用户信息", description = "根据用户ID获取用户信息")
    public ResponseEntity<ApiResponse<UserDTO>> getUserById(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // Any exception, not only an unknown ID, is reported as 404.
            UserDTO userDTO = userService.getUserById(userId);
            return ResponseEntity.ok(ApiResponse.success(userDTO, "获取用户信息成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ApiResponse.error("用户不存在: " + e.getMessage()));
        }
    }

    /**
     * 获取所有用户
     */
    @GetMapping
    @Operation(summary = "获取所有用户", description = "获取全部用户列表")
    public ResponseEntity<ApiResponse<List<UserDTO>>> getAllUsers() {
        try {
            // Returns the whole user list with no paging.
            List<UserDTO> users = userService.getAllUsers();
            return ResponseEntity.ok(ApiResponse.success(users, "获取用户列表成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取用户列表失败: " + e.getMessage()));
        }
    }

    /**
     * 更新用户信息
     */
    @PutMapping("/{userId}")
    @Operation(summary = "更新用户信息", description = "更新用户名、年级或头像")
    public ResponseEntity<ApiResponse<UserDTO>> updateUser(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Valid @RequestBody UserRequest.Update request) {
        // UserRequest.Update has no constraints, so @Valid passes any body, including one with
        // every field null. What null fields mean is left to the service.
        try {
            UserDTO userDTO = userService.updateUser(userId, request);
            return ResponseEntity.ok(ApiResponse.success(userDTO, "用户信息更新成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("用户信息更新失败: " + e.getMessage()));
        }
    }
}
