/*
 * Registers the auth interceptor for the /api and /open/api paths and leaves only the login
 * endpoint outside it.
 */
package com.dravovel.system.configs;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    /**
     * Injected rather than created with new, so that its own injected services are filled in.
     */
    @Resource
    AuthInterceptor authInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 登录接口无需token；swagger与静态资源不在拦截范围内
        registry.addInterceptor(authInterceptor)
                .addPathPatterns("/api/**", "/open/api/**")
                .excludePathPatterns("/api/auth/login");
    }
}
