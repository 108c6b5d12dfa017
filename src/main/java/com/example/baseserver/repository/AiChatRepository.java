/*
 * Data-access interface for AiChat records. The shown queries look up a single user's records and
 * list the newest first by timestamp. Saving, finding by id and deleting come from JpaRepository.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.AiChat;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AiChatRepository extends JpaRepository<AiChat, Long> {
    
    /**
     * The explicit JPQL replaces the query Spring would derive from the method name. It returns an
     * empty list when the user has no chats.
     */
    @Query("SELECT ac FROM AiChat ac WHERE ac.userId = :userId ORDER BY ac.timestamp DESC")
    List<AiChat> findByUserIdOrderByTimestampDesc(@Param("userId") Long userId);
    
    /**
     * 获取用户的最近N条对话记录
     * @param userId 用户ID
     * @param limit 限制条数
     * @return 最近的对话记录
     */
    @Query("SELECT ac FROM AiChat ac WHERE ac.userId = :userId ORDER BY ac.timestamp DESC LIMIT :limit")
    List<AiChat> findRecentChatsByUserId(@Param("userId") Long userId, @Param("limit") int limit);
    
    /**
     * 获取用户在特定日期的对话记录
     * @param userId 用户ID
     * @param date 日期 (YYYY-MM-DD)
     * @return 特定日期的对话记录
     */
    @Query("SELECT ac FROM AiChat ac WHERE ac.userId = :userId AND FORMATDATETIME(ac.timestamp, 'yyyy-MM-dd') = :date ORDER BY ac.timestamp DESC")
    List<AiChat> findByUserIdAndDate(@Param("userId") Long userId, @Param("date") String date);
    
    /**
     * 删除用户的所有对话记录
     * @param userId 用户ID
     */
    void deleteByUserId(Long userId);
}
