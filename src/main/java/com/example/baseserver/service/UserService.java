/*
 * Registers, authenticates, reads and updates users through UserRepository, storing passwords as
 * salted PBKDF2-HMAC-SHA256 hashes. register and login both hash through encodePassword, and login
 * checks input with verifyPassword, which also accepts an older "encoded_"-prefixed form and
 * rewrites such a record into the hash form after a successful match. Duplicate usernames and
 * lookups that find no user raise RuntimeException with a message. encodePassword and
 * verifyPassword share the pbkdf2 helper and the constants for prefix, iteration count, salt
 * length and key length.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.UserDTO;
import com.example.baseserver.dto.UserRequest;
import com.example.baseserver.entity.User;
import com.example.baseserver.repository.UserRepository;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);
    /**
     * Marks the hash format; a full stored value reads pbkdf2$<iterations>$<Base64 salt>$<Base64
     * hash>, so verifyPassword reads the iteration count back from the record rather than from
     * HASH_ITERATIONS.
     */
    private static final String HASH_PREFIX = "pbkdf2$";
    private static final int HASH_ITERATIONS = 310000;
    private static final int SALT_LENGTH = 16;
    /**
     * 256 bits give a 32-byte key, 44 Base64 characters; the 16-byte salt encodes to 24
     * characters.
     */
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final UserRepository userRepository;

    /**
     * 用户注册
     */
    @Transactional
    public UserDTO register(UserRequest.Register request) {
        log.info("中小学学习搭子用户注册: {}", request.getUsername());

        // Checked before hashing, so a taken name stops registration before any work or write.
        if (userRepository.existsByUsername(request.getUsername())) {
            throw new RuntimeException("用户名已存在");
        }

        User user = new User();
        user.setUsername(request.getUsername());
        // Only the hashed form reaches the entity; the raw password is not stored.
        user.setPassword(encodePassword(request.getPassword()));
        user.setGrade(request.getGrade());

        User savedUser = userRepository.save(user);
        log.info("中小学学习搭子用户注册成功: ID={}, Username={}, Grade={}", savedUser.getUserId(), savedUser.getUsername(), savedUser.getGrade());

        return UserDTO.fromUser(savedUser);
    }

    /**
     * 用户登录
     */
    public UserDTO login(UserRequest.Login request) {
        log.info("中小学学习搭子用户登录尝试: {}", request.getUsername());

        Optional<User> userOpt = userRepository.findByUsername(request.getUsername());
        if (userOpt.isEmpty()) {
            throw new RuntimeException("用户不存在");
        }

        User user = userOpt.get();
        // Unknown usernames and wrong passwords raise different messages.
        if (!verifyPassword(request.getPassword(), user.getPassword())) {
            throw new RuntimeException("密码错误");
        }
        // 早期格式的密码在登录成功后改存为PBKDF2哈希
        if (!user.getPassword().startsWith(HASH_PREFIX)) {
            // The raw password from this request is rehashed with a new salt; records already
            // carrying the prefix skip this, so the extra save happens at most once per legacy
            // record.
            user.setPassword(encodePassword(request.getPassword()));
            userRepository.save(user);
        }

        log.info("中小学学习搭子用户登录成功: ID={}, Username={}, Grade={}", user.getUserId(), user.getUsername(), user.getGrade());
        return UserDTO.fromUser(user);
    }

    /**
     * 获取用户信息
     */
    public UserDTO getUserById(Long userId) {
        log.info("获取用户信息: ID={}", userId);

        Optional<User> userOpt = userRepository.findById(userId);
        if (userOpt.isEmpty()) {
            throw new RuntimeException("用户不存在");
        }

        User user = userOpt.get();
        log.info("获取用户信息成功: ID={}, Username={}, Grade={}", user.getUserId(), user.getUsername(), user.getGrade());
        return UserDTO.fromUser(user);
    }

    /**
     * 获取所有用户
     */
    public List<UserDTO> getAllUsers() {
        log.info("获取所有用户列表");

        List<User> users = userRepository.findAll();
        List<UserDTO> userDTOs = users.stream()
                .map(UserDTO::fromUser)
                .collect(Collectors.toList());

        log.info("获取用户列表成功，共{}个用户", userDTOs.size());
        return userDTOs;
    }

    /**
     * 更新用户信息
     */
    @Transactional
    public UserDTO updateUser(Long userId, UserRequest.Update request) {
        log.info("更新用户信息: ID={}", userId);

        Optional<User> userOpt = userRepository.findById(userId);
        if (userOpt.isEmpty()) {
            throw new RuntimeException("用户不存在");
        }

        // Null fields in the request leave stored values untouched, and the uniqueness check runs
        // only when the new name differs, so resending the current username is accepted.
        User user = userOpt.get();

        // 更新用户名
        if (request.getUsername() != null && !request.getUsername().equals(user.getUsername())) {
            // 检查新用户名是否已存在
            if (userRepository.existsByUsername(request.getUsername())) {
                throw new RuntimeException("用户名已存在");
            }
            user.setUsername(request.getUsername());
        }

        // 更新年级
        if (request.getGrade() != null) {
            user.setGrade(request.getGrade());
        }

        // 更新头像URL
        if (request.getAvatarUrl() != null) {
            user.setAvatarUrl(request.getAvatarUrl());
        }

        User savedUser = userRepository.save(user);
        log.info("用户信息更新成功: ID={}, Username={}, Grade={}, AvatarUrl={}", savedUser.getUserId(), savedUser.getUsername(), savedUser.getGrade(), savedUser.getAvatarUrl());

        return UserDTO.fromUser(savedUser);
    }

    /**
     * 密码加密（PBKDF2加盐哈希）
     */
    private String encodePassword(String password) {
        // 使用随机盐的PBKDF2WithHmacSHA256哈希
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        // String.valueOf turns a null password into the text "null" instead of failing.
        byte[] hash = pbkdf2(String.valueOf(password).toCharArray(), salt, HASH_ITERATIONS);
        Base64.Encoder encoder = Base64.getEncoder();
        // With the current constants the result is pbkdf2$310000$, 24 salt characters, $, then 44
        // hash characters.
        return HASH_PREFIX + HASH_ITERATIONS + "$" + encoder.encodeToString(salt) + "$" + encoder.encodeToString(hash);
    }

    /**
     * 密码验证
     */
    private boolean verifyPassword(String rawPassword, String encodedPassword) {
        // 支持PBKDF2哈希格式，以及早期存储的格式
        if (encodedPassword.startsWith(HASH_PREFIX)) {
            // Base64 never produces '$', so a well-formed record splits into exactly four parts:
            // the literal pbkdf2, the iteration count, the salt and the hash.
            String[] parts = encodedPassword.split("\\$");
            if (parts.length != 4) {
                return false;
            }
            try {
                int iterations = Integer.parseInt(parts[1]);
                byte[] salt = Base64.getDecoder().decode(parts[2]);
                byte[] expected = Base64.getDecoder().decode(parts[3]);
                byte[] actual = pbkdf2(String.valueOf(rawPassword).toCharArray(), salt, iterations);
                // MessageDigest.isEqual compares the whole arrays rather than stopping at the
                // first differing byte.
                return MessageDigest.isEqual(expected, actual);
            } catch (IllegalArgumentException e) {
                // NumberFormatException from the count, Base64 decoding errors, and PBEKeySpec
                // rejecting an empty salt or a non-positive count are all
                // IllegalArgumentException, so a malformed record counts as a mismatch.
                return false;
            }
        }
        // Records without the prefix match only when they equal "encoded_" followed by the raw
        // password, compared byte for byte in UTF-8.
        return MessageDigest.isEqual(encodedPassword.getBytes(StandardCharsets.UTF_8),
                ("encoded_" + rawPassword).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Thrown only if the platform lacks the algorithm; it is not an
            // IllegalArgumentException, so verifyPassword lets it propagate.
            throw new IllegalStateException(e);
        } finally {
            // PBEKeySpec keeps its own copy of the characters; clearing it in finally wipes that
            // copy whether or not derivation succeeded.
            spec.clearPassword();
        }
    }
}
