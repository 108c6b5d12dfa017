/*
 * Builds mock practice questions for a learning goal, saves each one as a GoalDetail and returns
 * them as QuestionResponse objects. generateQuestionsForGoal copies the request's goal, subject,
 * type, difficulty and knowledge point onto a new entity. It then hands the entity to one of three
 * fillers by content type, which set content and answer, and the multiple-choice and fill-in
 * fillers also set options. Each saved row is mapped through convertToResponse. Question text
 * comes from a small hardcoded template table or a generic fallback sentence, and random picks
 * make repeated calls differ. Options travel as a JSON string in the entity and are parsed back
 * into a list only when reading.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.QuestionGenerateRequest;
import com.example.baseserver.dto.QuestionResponse;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.repository.GoalDetailRepository;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI模拟器服务
 * 模拟生成不同类型的题目：选择题、填空题、词句等
 */
@Service
public class AIQuestionService {
    
    /**
     * Used only when stored options fail to parse back into a list.
     */
    private static final Logger logger = LoggerFactory.getLogger(AIQuestionService.class);
    
    @Autowired
    private GoalDetailRepository goalDetailRepository;
    
    /**
     * Created locally rather than injected, so it has Jackson's defaults; the same instance writes
     * options when generating and reads them in convertToResponse, keeping both sides in one
     * format.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * 根据目标生成题目
     */
    @Transactional
    public List<QuestionResponse> generateQuestionsForGoal(QuestionGenerateRequest request) {
        // Responses keep loop order, one per saved row; a question count of zero or less skips the
        // loop and returns an empty list without checking the content type.
        List<QuestionResponse> questions = new ArrayList<>();
        
        // 根据题目数量循环生成
        for (int i = 0; i < request.getQuestionCount(); i++) {
            // A new entity on every pass, so each save inserts a separate row instead of updating
            // the previous one.
            GoalDetail goalDetail = new GoalDetail();
            goalDetail.setGoalId(request.getGoalId());
            goalDetail.setSubject(request.getSubject());
            goalDetail.setContentType(request.getContentType());
            goalDetail.setDifficulty(request.getDifficulty());
            goalDetail.setKnowledgePoint(request.getKnowledgePoint());
            
            // 根据题目类型生成不同格式的题目
            switch (request.getContentType()) {
                case 1: // 选择题
                    generateMultipleChoiceQuestion(goalDetail, request);
                    break;
                case 2: // 填空题
                    generateFillInBlankQuestion(goalDetail, request);
                    break;
                case 3: // 单词题
                    generateWordQuestion(goalDetail, request);
                    break;
                // The content type is the same on every pass, so an unsupported type throws on the
                // first iteration before anything is saved, and the runtime exception also rolls
                // back the transaction.
                default:
                    throw new IllegalArgumentException("不支持的题目类型: " + request.getContentType());
            }
            
            // 保存题目
            GoalDetail savedDetail = goalDetailRepository.save(goalDetail);
            
            // 转换为响应DTO
            QuestionResponse response = convertToResponse(savedDetail);
            // Built from the entity returned by save, so the response carries the generated
            // detailId.
            questions.add(response);
        }
        
        return questions;
    }
    
    /**
     * 生成选择题
     */
    private void generateMultipleChoiceQuestion(GoalDetail goalDetail, QuestionGenerateRequest request) {
        // 生成题目内容
        String subject = request.getSubject();
        String difficulty = request.getDifficulty();
        
        // 模拟AI生成题目
        generateMockMultipleChoice(goalDetail, subject, difficulty);
    }
    
    /**
     * 模拟生成选择题
     */
    private void generateMockMultipleChoice(GoalDetail goalDetail, String subject, String difficulty) {
        // 模拟题目模板
        String content = generateQuestionContent(subject, difficulty, "选择题");
        
        // 设置选项 - 生成4个选项
        List<String> options = generateOptions(subject, difficulty);
        
        // 设置正确答案 - 选择选项中的第一个作为正确答案
        String answer = options.get(0);
        
        // 设置题目属性
        goalDetail.setContent(content);
        
        // 序列化选项列表为JSON字符串
        try {
            // Stored as a JSON array string such as ["6","8","5","7"]; if writing fails, a fixed
            // four-letter array is stored while the answer still comes from the generated list.
            goalDetail.setOptions(objectMapper.writeValueAsString(options));
        } catch (JsonProcessingException e) {
            // 如果序列化失败，使用默认选项
            goalDetail.setOptions("[\"A\", \"B\", \"C\", \"D\"]");
        }
        
        // The answer is whichever option the shuffle in generateOptions put first, so it always
        // matches one of the generated options but its position varies per question.
        goalDetail.setAnswer(answer);
    }
    
    /**
     * 模拟AI生成填空题
     */
    private void generateMockFillInBlank(GoalDetail goalDetail, String subject, String difficulty) {
        // 生成题目内容
        String content = generateQuestionContent(subject, difficulty, "填空题");
        
        // 生成答案
        String answer = generateFillInAnswer(subject, difficulty);
        
        // 设置题目内容和答案
        goalDetail.setContent(content);
        goalDetail.setAnswer(answer);
        // Cleared explicitly so convertToResponse sees null and leaves the response's options
        // unset.
        goalDetail.setOptions(null); // 填空题不需要选项
    }
    
    /**
     * 生成填空题
     */
    private void generateFillInBlankQuestion(GoalDetail goalDetail, QuestionGenerateRequest request) {
        // 生成填空题内容
        String subject = request.getSubject();
        String difficulty = request.getDifficulty();
        
        // 模拟AI生成填空题
        generateMockFillInBlank(goalDetail, subject, difficulty);
    }
    
    /**
     * 生成单词题
     */
    private void generateWordQuestion(GoalDetail goalDetail, QuestionGenerateRequest request) {
        // 生成单词学习题目
        String difficulty = request.getDifficulty();
        
        // 模拟单词问题
        Map<String, String> wordPair = generateWordPair(difficulty);
        // generateWordPair always returns a map with exactly one entry, so the first key is the
        // chosen word and the following lookup cannot miss.
        String word = wordPair.keySet().iterator().next();
        String meaning = wordPair.get(word);
        
        // The answer stored is the meaning half of the pair; options are not touched here.
        goalDetail.setContent("请写出单词 \"" + word + "\" 的中文意思");
        goalDetail.setAnswer(meaning);
    }
    
    /**
     * 生成题目内容
     */
    private String generateQuestionContent(String subject, String difficulty, String type) {
        // 根据不同科目和难度生成题目
        Map<String, List<String>> questionTemplates = new HashMap<>();
        
        // Only these four subject, difficulty and type combinations have templates, and the table
        // is rebuilt on every call.
        questionTemplates.put("数学_简单_选择题", Arrays.asList(
            "计算 2 + 3 = ?",
            "下列哪个数字是偶数？",
            "5 × 6 = ?"
        ));
        
        questionTemplates.put("数学_中等_选择题", Arrays.asList(
            "解方程 2x + 5 = 11，x = ?",
            "三角形的内角和是多少度？",
            "圆的面积公式是什么？"
        ));
        
        questionTemplates.put("英语_简单_选择题", Arrays.asList(
            "\"Hello\" 的中文意思是什么？",
            "下列哪个是正确的英语问候语？",
            "\"Thank you\" 的回答是什么？"
        ));
        
        questionTemplates.put("物理_中等_填空题", Arrays.asList(
            "牛顿第一定律又称为______定律",
            "光在真空中的传播速度是______m/s",
            "重力加速度g的标准值是______m/s²"
        ));
        
        // Example: subject 数学, difficulty 简单 and type 选择题 form the key 数学_简单_选择题 and pick one of
        // its three templates; any other combination, including one with a null part that
        // concatenates as the text null, falls through to the generic sentence.
        String key = subject + "_" + difficulty + "_" + type;
        List<String> templates = questionTemplates.get(key);
        
        if (templates != null && !templates.isEmpty()) {
            Random random = new Random();
            return templates.get(random.nextInt(templates.size()));
        }
        
        return "关于" + subject + "的" + difficulty + "难度" + type + "：请根据所学知识回答问题。";
    }
    
    /**
     * 生成选项
     */
    private List<String> generateOptions(String subject, String difficulty) {
        // Subject alone chooses among three fixed four-item sets by exact string match, so a null
        // or unknown subject takes the generic lettered set.
        List<String> options = new ArrayList<>();
        
        if ("数学".equals(subject)) {
            options.addAll(Arrays.asList("5", "6", "7", "8"));
        } else if ("英语".equals(subject)) {
            options.addAll(Arrays.asList("你好", "再见", "谢谢", "不客气"));
        } else {
            options.addAll(Arrays.asList("选项A", "选项B", "选项C", "选项D"));
        }
        
        // 随机排序
        Collections.shuffle(options);
        
        // The list was shuffled in place just above, which is what makes the caller's
        // first-element answer random.
        return options;
    }
    
    /**
     * 生成填空题答案
     */
    private String generateFillInAnswer(String subject, String difficulty) {
        // One fixed answer per matched subject; any other subject, including null, gets the
        // generic answer.
        if ("物理".equals(subject)) {
            return "惯性";
        } else if ("数学".equals(subject)) {
            return "π";
        } else {
            return "标准答案";
        }
    }
    
    /**
     * 生成单词对
     */
    private Map<String, String> generateWordPair(String difficulty) {
        Map<String, String> wordPairs = new HashMap<>();
        
        // An exact match on the easy level picks from five short words; every other value,
        // including null, picks from the four longer words.
        if ("简单".equals(difficulty)) {
            String[] words = {
                "apple:苹果", "book:书", "cat:猫", "dog:狗", "eat:吃"
            };
            // Each entry has the form word:meaning, so splitting on the colon puts the word at
            // index 0 and its meaning at index 1.
            String[] parts = words[new Random().nextInt(words.length)].split(":");
            wordPairs.put(parts[0], parts[1]);
        } else {
            String[] words = {
                "beautiful:美丽的", "important:重要的", 
                "necessary:必要的", "different:不同的"
            };
            String[] parts = words[new Random().nextInt(words.length)].split(":");
            wordPairs.put(parts[0], parts[1]);
        }
        
        return wordPairs;
    }
    
    /**
     * 根据目标ID获取题目
     */
    public List<QuestionResponse> getQuestionsByGoalId(Long goalId) {
        // Reads back rows already saved for the goal without generating anything, mapping each
        // through the same conversion used for new questions.
        List<GoalDetail> goalDetails = goalDetailRepository.findByGoalId(goalId);
        List<QuestionResponse> responses = new ArrayList<>();
        
        for (GoalDetail detail : goalDetails) {
            responses.add(convertToResponse(detail));
        }
        
        return responses;
    }
    
    /**
     * 转换为响应DTO
     */
    private QuestionResponse convertToResponse(GoalDetail goalDetail) {
        QuestionResponse response = new QuestionResponse();
        response.setDetailId(goalDetail.getDetailId());
        response.setContent(goalDetail.getContent());
        response.setDifficulty(goalDetail.getDifficulty());
        response.setKnowledgePoint(goalDetail.getKnowledgePoint());
        response.setContentType(goalDetail.getContentType());
        
        // When options are null, as for fill-in questions, the response's options stay unset
        // rather than becoming an empty list.
        if (goalDetail.getOptions() != null) {
            try {
                // 直接使用Jackson的readValue方法解析JSON字符串
                String optionsStr = goalDetail.getOptions();
                if (optionsStr == null || optionsStr.trim().isEmpty()) {
                    response.setOptions(new ArrayList<>());
                } else {
                    // 如果字符串被引号包围，先去掉引号
                    String cleanedOptionsStr = optionsStr;
                    // Handles options stored as a quoted JSON string instead of a bare array: the
                    // outer quotes are dropped and each backslash-escaped quote becomes a plain
                    // quote, so the rest parses as an array.
                    if (optionsStr.startsWith("\"") && optionsStr.endsWith("\"")) {
                        cleanedOptionsStr = optionsStr.substring(1, optionsStr.length() - 1).replace("\\\"", "\"");
                    }
                    
                    TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
                    // The TypeReference keeps the element type so Jackson returns a List of
                    // String.
                    List<String> options = objectMapper.readValue(cleanedOptionsStr, typeRef);
                    response.setOptions(options);
                }
            } catch (JsonProcessingException e) {
                // 如果解析失败，设置为空列表并记录错误
                logger.error("解析题目[{}]选项失败: {}", goalDetail.getDetailId(), e.getMessage());
                // A malformed value becomes an empty option list instead of failing the whole
                // read, with the detail ID logged for tracing.
                response.setOptions(new ArrayList<>());
            }
        }
        
        return response;
    }
}
