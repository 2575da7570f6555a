/*
 * Authenticates each controller request before it runs and binds the caller to UserContext for
 * that request. Open API paths need a valid X-API-Key header. Other paths need a bearer JWT,
 * unless the handler method or its class carries IgnoreToken. Methods marked PermissionAdmin also
 * require an admin user. A rejection writes an R error as JSON and stops the chain, and
 * afterCompletion clears the user so the worker thread does not keep it.
 */
package com.dravovel.system.configs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dravovel.api.openapi.OpenApiKeyService;
import com.dravovel.enums.ResultCodeEnum;
import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.program.cache.UserCache;
import com.dravovel.system.UserContext;
import com.dravovel.system.annotations.IgnoreToken;
import com.dravovel.system.annotations.PermissionAdmin;
import com.dravovel.util.JwtUtil;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * /api/** 校验登录token，/open/api/** 校验API Key，并设置当前用户
 */
@Component
public class AuthInterceptor implements HandlerInterceptor {

    public static final String API_KEY_HEADER = "X-API-Key";

    @Resource
    OpenApiKeyService openApiKeyService;

    @Resource
    UserCache userCache;

    @Resource
    ObjectMapper objectMapper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        // Handlers that are not controller methods, such as static resources, pass through
        // unchecked.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        ID userId;
        // The context path is included so the prefix still matches when the app runs under one,
        // e.g. /app/open/api/x.
        if (request.getRequestURI().startsWith(request.getContextPath() + "/open/api/")) {
            String key = request.getHeader(API_KEY_HEADER);
            // An empty header skips validation, and a null result from validateKey is rejected in
            // the same way.
            userId = StringUtils.isEmpty(key) ? null : openApiKeyService.validateKey(key);
            if (userId == null) {
                return error(response, ResultCodeEnum.OPEN_API_KEY_ERROR);
            }
        } else {
            // IgnoreToken is only consulted off the open API paths, so open API calls always need
            // a key; no user is set for requests this lets through.
            if (handlerMethod.hasMethodAnnotation(IgnoreToken.class)
                    || AnnotatedElementUtils.hasAnnotation(handlerMethod.getBeanType(), IgnoreToken.class)) {
                return true;
            }
            // Strips a leading "Bearer " if it is present, so a bare token is accepted too.
            String token = StringUtils.removeStart(request.getHeader(HttpHeaders.AUTHORIZATION), "Bearer ");
            userId = StringUtils.isEmpty(token) ? null : JwtUtil.getUserId(token);
            if (userId == null) {
                return error(response, ResultCodeEnum.SYSTEM_TOKEN_ERROR);
            }
        }
        // Set before the admin check, which is called without a user argument.
        UserContext.setUser(userId);
        // Only the method annotation counts here; a PermissionAdmin annotation on the class is not
        // checked.
        if (handlerMethod.hasMethodAnnotation(PermissionAdmin.class) && !userCache.isAdmin()) {
            // Cleared here because Spring does not call afterCompletion when preHandle returns
            // false.
            UserContext.removeUser();
            return error(response, ResultCodeEnum.PRIVILEGE_ADMIN_ERROR);
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        UserContext.removeUser();
    }

    /**
     * Always returns false, so callers can return its result directly to stop the request; no HTTP
     * status is set here.
     */
    private boolean error(HttpServletResponse response, ResultCodeEnum resultCode) throws IOException {
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        objectMapper.writeValue(response.getOutputStream(), R.error(resultCode));
        return false;
    }
}
