/*
 * Sends email, SMS and enterprise registration to a remote centre over HTTP and reads the license
 * back from it. Every public call builds a JSON body and goes through execute. That method checks
 * configuration, adds app key and enterprise id headers from SystemParametersService, and sends
 * the request. It throws IllegalStateException on a non-2xx status or on a response whose success
 * flag is not true. Only queryLicense catches these failures; it falls back to a local
 * authorization built from the enterprise id and name.
 */
package com.dravovel.program.service;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.settings.systemparameters.SystemParametersService;
import com.dravovel.pojo.authorization.AuthorizationInformation;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * centre 统一服务调用
 * 集中管理 HTTP 连接、应用鉴权和错误处理。
 */
@Service
public class CentreRemoteService {
    private static final Logger log = LoggerFactory.getLogger(CentreRemoteService.class);
    @Resource
    SystemParametersService systemParametersService;
    /**
     * Defaults to a local address when centre.base-url is unset; request paths are appended to it
     * by plain concatenation.
     */
    @Value("${centre.base-url:http://127.0.0.1:18088}")
    private String centreBaseUrl;
    /**
     * Passed to Hutool as the request timeout in milliseconds, defaulting to 5000.
     */
    @Value("${centre.timeout:5000}")
    private Integer timeout;

    /**
     * 远程发送邮件。
     *
     * @param to 收件人列表
     * @param subject 邮件主题
     * @param content 邮件内容
     */
    public void sendEmail(String[] to, String subject, String content) {
        JSONObject request = new JSONObject();
        request.put("to", to);
        request.put("subject", subject);
        request.put("content", content);
        execute("POST", "/api/centre/email/send", request.toJSONString());
    }

    /**
     * 远程发送短信。
     *
     * @param to 收件人列表
     * @param content 短信内容
     */
    public void sendSMS(String[] to, String content) {
        JSONObject request = new JSONObject();
        request.put("to", to);
        request.put("content", content);
        execute("POST", "/api/centre/sms/send", request.toJSONString());
    }

    /**
     * 登记当前企业信息到 centre。
     *
     * @param name 企业名称
     */
    public void submitEnterprise(String name) {
        JSONObject request = new JSONObject();
        request.put("enterpriseName", name);
        execute("POST", "/api/centre/enterprise/register", request.toJSONString());
    }

    /**
     * 查询授权信息。
     * 远程查询失败时返回本地缺省授权。
     *
     * @return 授权信息
     */
    public AuthorizationInformation queryLicense() {
        try {
            // GET requests carry no body, so the empty string only satisfies execute's signature.
            String body = execute("GET", "/api/centre/license", "");
            JSONObject data = data(body);
            // A response with an empty body or without a data object skips parsing and falls
            // through to the local default.
            if (data != null) {
                return JSON.parseObject(data.toJSONString(), AuthorizationInformation.class);
            }
        } catch (Exception e) {
            log.warn("查询 centre 授权失败，使用本地默认授权。enterpriseId={}", systemParametersService.getEnterpriseId(), e);
        }
        return new AuthorizationInformation(systemParametersService.getEnterpriseId(), systemParametersService.getEnterpriseName());
    }

    private String execute(String method, String path, String requestBody) {
        validateConfig();
        // Turns a null body into an empty string before it is sent.
        String requestBodyString = StringUtils.defaultString(requestBody);
        String enterpriseId = systemParametersService.getEnterpriseId();
        String appKey = systemParametersService.getAppKey();
        HttpRequest request = createRequest(method, centreBaseUrl + path, requestBodyString);
        request.header("X-App-Key", appKey);
        request.header("X-Enterprise-Id", enterpriseId);
        request.header("Content-Type", "application/json;charset=UTF-8");
        request.timeout(timeout);
        HttpResponse response = request.execute();
        if (response.getStatus() < 200 || response.getStatus() >= 300) {
            throw new IllegalStateException("centre 调用失败: status=" + response.getStatus() + ", body=" + response.body());
        }
        JSONObject json = JSON.parseObject(response.body());
        // A null parse result passes this check; otherwise getBooleanValue reads a missing success
        // field as false, so such a response is also treated as a failure.
        if (json != null && !json.getBooleanValue("success")) {
            throw new IllegalStateException("centre 调用失败: " + json.getString("message"));
        }
        return response.body();
    }

    private HttpRequest createRequest(String method, String url, String requestBody) {
        // Any method other than GET, compared case-insensitively, is sent as POST with the body
        // attached.
        if ("GET".equalsIgnoreCase(method)) {
            return HttpRequest.get(url);
        }
        return HttpRequest.post(url).body(requestBody);
    }

    private void validateConfig() {
        if (StringUtils.isBlank(centreBaseUrl)) {
            throw new IllegalStateException("centre 配置不完整，请检查 centre.base-url");
        }
        // Checked before any request is built, so a blank enterprise id or app key fails locally
        // without a network call.
        if (StringUtils.isBlank(systemParametersService.getEnterpriseId())
                || StringUtils.isBlank(systemParametersService.getAppKey())) {
            throw new IllegalStateException("centre 企业参数不完整，请检查 enterprise.id、enterprise.appKey");
        }
    }

    private JSONObject data(String body) {
        if (StringUtils.isEmpty(body)) {
            return null;
        }
        JSONObject json = JSON.parseObject(body);
        // Returns null when the data key is absent.
        return json.getJSONObject("data");
    }
}
