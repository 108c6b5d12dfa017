/*
 * JPA entity for a login account holding a name, a password hash, a grade and an avatar link, with
 * Lombok accessors and constructors.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户实体。表名用 users，因为 H2 把 USER 当作保留字。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long userId;

    /**
     * The schema marks this column unique, and the API tests expect a taken name to be refused
     * both on register and on rename.
     */
    @Column(name = "username", nullable = false, unique = true)
    private String username;

    /**
     * Holds the hashed form: UserApiTest expects a value with a pbkdf2 prefix here, not the typed
     * password. The JSON replies also leave this field out.
     */
    @Column(name = "password", nullable = false)
    private String password;

    @Column(name = "grade")
    private String grade;

    @Column(name = "avatar_url")
    private String avatarUrl;
}
