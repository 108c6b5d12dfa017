/*
 * Data-access interface for User records. It looks users up by username or grade, checks whether a
 * username exists, and counts all users.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {
    
    /**
     * Returns an empty Optional when no user has that username.
     */
    Optional<User> findByUsername(String username);
    
    boolean existsByUsername(String username);

    List<User> findByGrade(String grade);
    
    /**
     * Counts every row in the User table and returns 0 when the table is empty.
     */
    @Query("SELECT COUNT(u) FROM User u")
    long countAllUsers();
}
