/*
 * Tests local file storage endpoints and the API docs through MockMvc. raw performs a GET and
 * returns the raw servlet response, so tests can read file bytes, headers and status codes. It
 * sends the shared token only when it is set, so setting token to null tests access without login.
 * Uploads go through the base class's upload helper, which returns the storage key that the url,
 * download and stream endpoints take as path.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 文件（本地存储）：上传、地址、下载、文件流、直传凭证；接口文档
 */
class FileAndDocsTest extends LinkerTestBase {

    /** GET 原始响应（带当前 token） */
    MockHttpServletResponse raw(String url) throws Exception {
        MockHttpServletRequestBuilder builder = MockMvcRequestBuilders.get(url);
        if (token != null) {
            builder.header("Authorization", token);
        }
        return mvc.perform(builder).andReturn().getResponse();
    }

    @Test
    void uploadUrlDownloadAndStream() throws Exception {
        String key = (String) ok(upload("/api/file/upload", "dir/a.txt", "hello".getBytes(StandardCharsets.UTF_8)));
        // The key is eight digits, a slash, five characters, an underscore and the bare file name;
        // the dir/ part of the upload name is not kept.
        assertTrue(key.matches("\\d{8}/.{5}_a\\.txt"), key);
        // url answers the stream endpoint with the key URL-encoded.
        assertEquals("/api/file/stream?path=" + URLEncoder.encode(key, StandardCharsets.UTF_8), ok(get("/api/file/url?path=" + key)));

        MockHttpServletResponse download = raw("/api/file/download?path=" + key);
        assertEquals("hello", download.getContentAsString());
        assertTrue(download.getHeader("Content-Disposition").startsWith("attachment"));
        // A path climbing out of storage with .. is refused with status 500.
        assertEquals(500, raw("/api/file/download?path=../../pom.xml").getStatus());
        // stream is then read with no token at all.
        token = null;
        assertEquals("hello", raw("/api/file/stream?path=" + key).getContentAsString());
    }

    @Test
    void directUploadTokenWorksOnce() throws Exception {
        // The token call returns the provider, the upload URL, a key and a one-time token to send
        // with the direct upload.
        JSONObject info = (JSONObject) ok(get("/api/file/uploadToken?fileName=b.txt"));
        assertEquals("local", info.getString("provider"));
        assertEquals("/api/file/directUpload", info.getString("uploadUrl"));
        String key = info.getString("key");
        byte[] content = "direct".getBytes(StandardCharsets.UTF_8);

        token = null;
        // No login token is sent: a wrong upload token fails, the right one stores the bytes under
        // the key, and reusing it fails.
        assertEquals(500, upload("/api/file/directUpload", "b.txt", content, "key", key, "token", "wrong").getIntValue("code"));
        assertEquals(key, ok(upload("/api/file/directUpload", "b.txt", content, "key", key, "token", info.getString("token"))));
        assertEquals(500, upload("/api/file/directUpload", "b.txt", content, "key", key, "token", info.getString("token")).getIntValue("code"));
        assertEquals("direct", raw("/api/file/stream?path=" + key).getContentAsString());
    }

    @Test
    void apiDocsAndSwaggerUiWithoutToken() throws Exception {
        // Both the docs JSON and the UI page answer 200 without any token.
        token = null;
        MockHttpServletResponse docs = raw("/v2/api-docs");
        assertEquals(200, docs.getStatus());
        JSONObject swagger = JSON.parseObject(docs.getContentAsString(StandardCharsets.UTF_8));
        assertEquals("2.0", swagger.getString("swagger"));
        assertTrue(swagger.getJSONObject("paths").containsKey("/api/file/upload"));
        assertEquals(200, raw("/swagger-ui/index.html").getStatus());
    }
}
