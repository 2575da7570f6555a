/*
 * Base class for API integration tests that run the full Spring context against a freshly
 * recreated database and call the endpoints through MockMvc with an Authorization token. The
 * static initializer drops and recreates the schema once per JVM. The first @BeforeEach of any
 * subclass then flushes Redis, checks that the system reports VACANT, initializes it, and keeps
 * the admin token in a static field that later tests reuse. Helpers build requests, assert
 * success, and create entities, fields, roles and users. Users are tracked per test and deleted
 * after each test.
 */
package com.dravovel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * 测试基类：全新的测试库，系统初始化一次（管理员 admin/admin123），通过 MockMvc 像客户端一样调用接口
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class LinkerTestBase {

    /**
     * The database name can be overridden with a system property; the schema is created with the
     * utf8mb4 character set.
     */
    protected static final String DB = System.getProperty("linker.test.db", "linker_test");

    /**
     * Counter appended by unique, so two names made in the same millisecond still differ.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Static so that initialization runs once per JVM, even though JUnit creates a new instance
     * for each test; null means not yet initialized.
     */
    protected static String adminToken;

    static {
        // Runs when the class is initialized; any failure stops class initialization with an
        // IllegalStateException that carries the cause.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/?serverTimezone=Asia/Shanghai", "linker", "linker");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + DB);
            statement.execute("CREATE DATABASE " + DB + " DEFAULT CHARACTER SET utf8mb4");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot reset the test database: " + e.getMessage(), e);
        }
    }

    @Resource
    protected MockMvc mvc;

    /**
     * Used only to flush the current Redis database before the one-time system initialization.
     */
    @Resource
    StringRedisTemplate stringRedisTemplate;

    /** 当前调用者的 token，为空时不带 token */
    protected String token;

    /** 本测试新建的用户，测试后删除（授权用户数有限，各测试类共用） */
    private final List<Long> users = new ArrayList<>();

    @BeforeEach
    void initSystemOnce() throws Exception {
        // Locking on the class keeps concurrently running tests from initializing twice; after the
        // first run, tests only copy adminToken.
        synchronized (LinkerTestBase.class) {
            if (adminToken == null) {
                stringRedisTemplate.getConnectionFactory().getConnection().flushDb();
                // The system must report VACANT here; the database was recreated at class
                // initialization and Redis was flushed just above.
                assertEquals("VACANT", call(HttpMethod.GET, "/api/system/status", null).getString("data"));
                call(HttpMethod.POST, "/api/system/init", "{\"enterpriseName\":\"测试企业\",\"adminLoginName\":\"admin\","
                        + "\"adminPassword\":\"admin123\",\"adminEmail\":\"admin@test.com\",\"adminName\":\"管理员\"}");
                adminToken = login("admin", "admin123").getString("data");
            }
        }
        // Every test starts as admin; tests reassign token to act as another user, or set it to
        // null to send no header.
        token = adminToken;
    }

    /** 唯一名称，测试之间互不干扰 */
    protected static String unique(String prefix) {
        // Example: prefix "Apv", time mod 100000 equal to 42315 and counter 7 give "Apv423157";
        // the parts are joined with no separator.
        return prefix + System.currentTimeMillis() % 100000 + SEQ.incrementAndGet();
    }

    protected JSONObject login(String account, String password) throws Exception {
        // On success, data holds the token, which callers assign to token directly.
        return call(HttpMethod.POST, "/api/auth/login?account=" + account + "&password=" + password, null);
    }

    protected JSONObject get(String url) throws Exception {
        return call(HttpMethod.GET, url, null);
    }

    protected JSONObject post(String url, Object body) throws Exception {
        return call(HttpMethod.POST, url, body);
    }

    protected JSONObject delete(String url) throws Exception {
        return call(HttpMethod.DELETE, url, null);
    }

    /** 调用接口，返回 R 的 JSON */
    protected JSONObject call(HttpMethod method, String url, Object body) throws Exception {
        // The JSON content type is set even for GET and DELETE; the token is sent as the raw
        // header value with no scheme prefix.
        MockHttpServletRequestBuilder builder = request(method, url).contentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            builder.header("Authorization", token);
        }
        if (body != null) {
            // A String body is sent as given; any other object is serialized with fastjson.
            builder.content(body instanceof String ? (String) body : JSON.toJSONString(body));
        }
        // The body is decoded as UTF-8 so Chinese messages compare correctly. It is parsed
        // whatever the HTTP status, so failures show up through the code in R.
        return JSON.parseObject(mvc.perform(builder).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** 上传文件（multipart 的 file 部分），其余参数按 名, 值 成对给出，返回 R 的 JSON */
    protected JSONObject upload(String url, String fileName, byte[] content, String... params) throws Exception {
        // The file part has no content type. Parameters are read in name/value pairs, and a
        // trailing name without a value is ignored by the i + 1 bound.
        MockMultipartHttpServletRequestBuilder builder = multipart(url).file(new MockMultipartFile("file", fileName, null, content));
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.param(params[i], params[i + 1]);
        }
        if (token != null) {
            builder.header("Authorization", token);
        }
        return JSON.parseObject(mvc.perform(builder).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** 成功时的 data */
    protected Object ok(JSONObject r) {
        // Success means an R code of 200; on failure the assertion message shows the whole
        // response.
        assertEquals(200, r.getIntValue("code"), r.toJSONString());
        return r.get("data");
    }

    /** 保存记录，返回新 ID 的值 */
    protected long save(String entity, String fieldsJson) throws Exception {
        JSONObject data = JSON.parseObject(fieldsJson);
        // The target entity goes in @metaentity.name; the returned ID object's value field is the
        // new record's ID.
        data.put("@metaentity", JSON.parseObject("{\"name\":\"" + entity + "\"}"));
        return ((JSONObject) ok(post("/api/generic/save", data))).getLongValue("value");
    }

    /** 以管理员新建用户（密码 pw123456，测试后删除），返回用户 ID 的值 */
    protected long user(String account, long deptId, long... roleIds) throws Exception {
        // Switches to admin for the save and then restores the caller's token; the ID is kept so
        // that deleteUsers removes it. Example: role IDs 5 and 6 are sent as [5,6].
        String caller = token;
        token = adminToken;
        long id = save("User", "{\"loginName\":\"" + account + "\",\"userName\":\"" + account + "\",\"passwd\":\"pw123456\","
                + "\"dept\":" + deptId + ",\"roleList\":" + JSON.toJSONString(roleIds) + "}");
        token = caller;
        users.add(id);
        return id;
    }

    /** 以管理员新建角色并保存其权限（如 {"2001R":{"depth":4}}），返回角色 ID 的值 */
    protected long roleWith(String permissionsJson) throws Exception {
        String caller = token;
        token = adminToken;
        String name = unique("角色");
        ok(post("/api/role/saveRole", "{\"roleName\":\"" + name + "\"}"));
        // The new role's ID is found by listing all roles and matching the unique name, because
        // saveRole's response is not read; orElseThrow fails the test if no role matches.
        long roleId = ((JSONArray) ok(get("/api/role/list"))).stream().map(o -> (JSONObject) o)
                .filter(o -> name.equals(o.getString("roleName"))).findFirst().orElseThrow().getLongValue("roleId");
        ok(post("/api/role/savePermissions?roleId=" + roleId, permissionsJson));
        token = caller;
        return roleId;
    }

    /** 删除本测试新建的用户 */
    @AfterEach
    protected void deleteUsers() throws Exception {
        // Token is left as admin afterwards; the next test's @BeforeEach resets it anyway.
        token = adminToken;
        for (Long id : users) {
            ok(delete("/api/generic/delete?ids=" + id));
        }
        users.clear();
    }

    /** 新建实体，返回实体编码 */
    protected int entity(String name, String extraJson) throws Exception {
        // Extra JSON may add properties, and null means none; the name is also used as the label
        // and overrides any name or label given in the extra JSON.
        JSONObject dto = JSON.parseObject(extraJson == null ? "{}" : extraJson);
        dto.put("name", name);
        dto.put("label", name);
        return ((JSONObject) ok(post("/api/metaentity/save", dto))).getIntValue("entityCode");
    }

    /** 新建字段 */
    protected void field(int entityCode, String name, String type, String extraJson) throws Exception {
        // The entity code, name, type and label override any matching keys in the extra JSON; the
        // label is set to the name.
        JSONObject dto = JSON.parseObject(extraJson == null ? "{}" : extraJson);
        dto.put("entityCode", entityCode);
        dto.put("name", name);
        dto.put("label", name);
        dto.put("type", type);
        ok(post("/api/metafield/save", dto));
    }
}
