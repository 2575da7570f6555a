/*
 * A thin wrapper over StringRedisTemplate that keeps counters as string values.
 */
package com.dravovel.system.components;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 计数器
 */
@Component
public class Redis {

    @Resource
    StringRedisTemplate stringRedisTemplate;

    /**
     * 按步长自增，返回自增后的值
     */
    public Long increment(String key, int step) {
        // Redis INCRBY is atomic, and a missing key counts from 0, so the first call with step 1
        // returns 1.
        return stringRedisTemplate.opsForValue().increment(key, step);
    }

    public void set(String key, int value) {
        // Stored as decimal text so that later increments can parse it.
        stringRedisTemplate.opsForValue().set(key, String.valueOf(value));
    }
}
