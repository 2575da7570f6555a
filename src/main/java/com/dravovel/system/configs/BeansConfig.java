/*
 * Declares two shared beans: a RedisTemplate that writes both keys and values as plain strings,
 * and a bounded thread pool whose threads are named for linker tasks.
 */
package com.dravovel.system.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class BeansConfig  {

    /**
     * 队列任务用：key 和 value 都按字符串存取（入队的是 JSON 字符串）
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        // The string serializer only handles strings, so values given to this template must
        // already be text, such as JSON.
        redisTemplate.setValueSerializer(RedisSerializer.string());
        return redisTemplate;
    }

    /**
     * 进度任务线程池
     */
    @Bean("linkerThreadPool")
    public ThreadPoolTaskExecutor linkerThreadPool() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Up to 4 threads run tasks, and further tasks wait in a queue of 100. Only when that
        // queue is full does the pool grow toward 8 threads. Beyond that, new submissions are
        // rejected.
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("linker-task-");
        return executor;
    }
}
