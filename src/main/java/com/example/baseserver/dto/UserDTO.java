/*
 * Public view of a user, holding the ID, name, grade and avatar.
 */
package com.example.baseserver.dto;

import com.example.baseserver.entity.User;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户返回DTO，不含密码
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserDTO {
    private Long userId;
    private String username;
    private String grade;
    private String avatarUrl;

    /**
     * Copies the four fields from the entity; a null user throws NullPointerException.
     */
    public static UserDTO fromUser(User user) {
        return new UserDTO(user.getUserId(), user.getUsername(), user.getGrade(), user.getAvatarUrl());
    }
}
