/*
 * Starts the Spring Boot application with caching enabled; the static initializer sets the JVM
 * default time zone once, when the class is first initialized.
 */
package com.dravovel;

import java.util.TimeZone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

@SpringBootApplication
@EnableCaching
public class Application {

    static {
        // 与数据库连接（serverTimezone）和 Jackson 使用同一时区
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
