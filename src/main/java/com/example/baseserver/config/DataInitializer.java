/*
 * Seeds the database with sample users and sample questions when the application starts. run first
 * seeds users and then seeds question details. Each step checks its own repository count and skips
 * when any row exists, so a restart adds no duplicates. The question step reuses the goal with id
 * 1 if one exists; otherwise it creates a goal and attaches three questions to whatever id the
 * save assigns.
 */
package com.example.baseserver.config;

import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.entity.User;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 数据初始化组件 - 中小学学习搭子版本
 * 应用启动时自动执行初始化方法
 */
@Component
public class DataInitializer implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(DataInitializer.class);

    /**
     * The repositories are injected through the constructor and set only once, since the fields
     * are final.
     */
    private final UserRepository userRepository;

    private final GoalRepository goalRepository;

    private final GoalDetailRepository goalDetailRepository;

    /**
     * The two steps check separate tables and skip independently, so a database that has users but
     * no questions still gets questions seeded. An exception from any save propagates out of run,
     * which Spring Boot treats as a startup failure.
     */
    @Override
    public void run(String... args) throws Exception {
        initializeUsers();
        initializeGoalDetails();
    }

    /**
     * 初始化中小学学习搭子测试用户
     */
    private void initializeUsers() {
        // Any existing row skips the whole user seed, not only rows with these four usernames;
        // inserts happen only when the count is 0.
        if (userRepository.count() > 0) {
            log.info("中小学学习搭子用户数据已存在，跳过初始化");
            return;
        }

        log.info("开始初始化中小学学习搭子用户数据...");

        // 创建管理员用户
        User admin = new User();
        admin.setUsername("admin");
        admin.setPassword("encoded_123456");
        admin.setGrade("高三");
        admin.setAvatarUrl("https://example.com/avatar/admin.jpg");
        userRepository.save(admin);

        // 创建普通用户
        User user1 = new User();
        user1.setUsername("xiaoming");
        user1.setPassword("encoded_123456");
        user1.setGrade("初三");
        user1.setAvatarUrl("https://example.com/avatar/xiaoming.jpg");
        userRepository.save(user1);

        User user2 = new User();
        user2.setUsername("xiaohong");
        user2.setPassword("encoded_123456");
        user2.setGrade("高二");
        user2.setAvatarUrl("https://example.com/avatar/xiaohong.jpg");
        userRepository.save(user2);

        User user3 = new User();
        user3.setUsername("xiaogang");
        user3.setPassword("encoded_123456");
        user3.setGrade("初二");
        user3.setAvatarUrl("https://example.com/avatar/xiaogang.jpg");
        userRepository.save(user3);

        // The count covers the whole table, so on a table that started empty it reports 4.
        log.info("中小学学习搭子用户数据初始化完成，共创建 {} 个用户", userRepository.count());
    }

    /**
     * 初始化题目测试数据
     */
    private void initializeGoalDetails() {
        // 已有题目数据时跳过，保留用户生成的题目
        if (goalDetailRepository.count() > 0) {
            log.info("题目数据已存在，跳过初始化");
            return;
        }

        log.info("开始初始化题目数据...");

        // 查找或创建目标
        Goal goal = goalRepository.findById(1L).orElse(null);
        // The lookup uses the fixed id 1. When that goal is missing, a new one is created, but its
        // id comes from the save and need not be 1.
        if (goal == null) {
            // 如果目标不存在，创建一个测试目标
            goal = new Goal();
            // The goal belongs to user id 1. totalQuantity 3 matches the three questions seeded
            // below, and completedQuantity starts at 0.
            goal.setUserId(1L);
            goal.setGoalContent("学习二次函数");
            goal.setSubject("数学");
            goal.setDifficulty("中等");
            goal.setEstimatedTime(120);
            goal.setGoalType("学习目标");
            goal.setStatus(0);
            goal.setTotalQuantity(3);
            goal.setCompletedQuantity(0);
            // Reassigning to the returned entity makes getGoalId hold the stored id, which every
            // detail below copies.
            goal = goalRepository.save(goal);
            log.info("创建测试目标，ID: {}", goal.getGoalId());
        }

        if (goal != null) {
            // 创建选择题示例
            GoalDetail detail1 = new GoalDetail();
            // Each detail copies the goal id and subject from the goal, so all three questions
            // share its subject, for example 数学 for the created goal.
            detail1.setGoalId(goal.getGoalId());
            detail1.setSubject(goal.getSubject());
            detail1.setContentType(1); // 选择题
            detail1.setContent("下列哪个函数是二次函数？");
            // Options are stored as a JSON array string. The answer is the full option text rather
            // than an index, so it must match one array entry exactly.
            detail1.setOptions("[\"y = x + 1\", \"y = x² + 2x + 1\", \"y = 1/x\", \"y = √x\"]");
            detail1.setAnswer("y = x² + 2x + 1");
            detail1.setDifficulty("简单");
            detail1.setKnowledgePoint("二次函数的定义");
            goalDetailRepository.save(detail1);

            // 创建填空题示例
            GoalDetail detail2 = new GoalDetail();
            detail2.setGoalId(goal.getGoalId());
            detail2.setSubject(goal.getSubject());
            // The fill-in question sets no options, so that field stays unset while the answer
            // holds the expected text.
            detail2.setContentType(2); // 填空题
            detail2.setContent("二次函数 y = x² - 2x + 1 的顶点坐标是 ______");
            detail2.setAnswer("(1, 0)");
            detail2.setDifficulty("中等");
            detail2.setKnowledgePoint("二次函数的顶点");
            goalDetailRepository.save(detail2);

            // 创建第三道选择题
            GoalDetail detail3 = new GoalDetail();
            detail3.setGoalId(goal.getGoalId());
            detail3.setSubject(goal.getSubject());
            detail3.setContentType(1); // 选择题
            detail3.setContent("二次函数 y = 2x² - 4x + 3 的最小值是多少？");
            detail3.setOptions("[\"y = 0\", \"y = 1\", \"y = 2\", \"y = 3\"]");
            detail3.setAnswer("y = 1");
            detail3.setDifficulty("困难");
            detail3.setKnowledgePoint("二次函数的最值");
            goalDetailRepository.save(detail3);

            // The count is taken after the three saves, so it reports 3 on a table that started
            // empty.
            log.info("题目数据初始化完成，共创建 {} 道题目", goalDetailRepository.count());
        } else {
            log.warn("未找到目标ID为1的目标，跳过题目初始化");
        }
    }

    public DataInitializer(final UserRepository userRepository, final GoalRepository goalRepository,
            final GoalDetailRepository goalDetailRepository) {
        this.userRepository = userRepository;
        this.goalRepository = goalRepository;
        this.goalDetailRepository = goalDetailRepository;
    }
}
