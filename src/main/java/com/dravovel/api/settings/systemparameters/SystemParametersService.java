/*
 * Reads and writes named system parameters, each stored as one JSON text row in the
 * SystemParameters table and cached per name in "systemParametersCache". getParameter fills the
 * cache, setParameter(String, JSONObject) evicts that name's entry after its insert or update, and
 * clearCache empties the whole cache. The typed getters for email and enterprise settings pull
 * individual fields out of the cached JSON objects. Bulk writes and the email getter call back
 * through the instance from Beans.get, because a plain self-call would skip Spring's proxy and its
 * cache and transaction annotations.
 */
package com.dravovel.api.settings.systemparameters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.core.LinkerDB;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.systemparameters.EmailParameters;
import com.dravovel.system.Beans;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemParametersService {
    private static final Logger log = LoggerFactory.getLogger(SystemParametersService.class);
    /**
     * Row key whose JSON holds the mail settings userName, host and password.
     */
    public static final String EMAIL = "email";
    /**
     * Row key whose JSON holds the enterprise fields id, appKey and name.
     */
    public static final String ENTERPRISE = "enterprise";
    @Resource LinkerDB linkerDB;

    /**
     * 获取系统参数
     * @param parameterName 参数名
     * @return 参数值
     */
    @Cacheable(value = "systemParametersCache", key = "#parameterName")
    public JSONObject getParameter(String parameterName) {
        Record record = linkerDB.record("select parameterValue from SystemParameters where parameterName = ?", new Object[]{parameterName});
        if (record != null) {
            return JSON.parseObject(record.getString("parameterValue"));
        }
        // A missing row yields an empty object rather than null, and that empty result is cached
        // under the name too.
        return new JSONObject();
    }

    /**
     * 获取所有系统参数
     */
    public Map<String, JSONObject> getAllParameter() {
        List<Record> records = linkerDB.records("select parameterName,parameterValue from SystemParameters", new Object[]{});
        // Reads straight from the table without touching the cache; Collectors.toMap throws
        // IllegalStateException if two rows share a parameterName.
        return records.stream().collect(Collectors.toMap(record -> record.getString("parameterName"), record -> JSONObject.parseObject(record.getString("parameterValue"))));
    }

    /**
     * 获取邮件参数
     */
    public EmailParameters getEmailParameters(){
        // Going through the bean lets the @Cacheable on getParameter take effect.
        SystemParametersService systemParametersService = Beans.get(SystemParametersService.class);
        JSONObject email = systemParametersService.getParameter(EMAIL);
        if (email == null) {
            return null;
        }
        String userName = email.getString("userName");
        String host = email.getString("host");
        String password = email.getString("password");
        // A missing row gives an empty object, so every field is null here and the method returns
        // null; any blank field does the same.
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(host) || StringUtils.isEmpty(password)) {
            return null;
        }
        EmailParameters emailParameters = new EmailParameters();
        emailParameters.setUserName(userName);
        emailParameters.setPassword(password);
        emailParameters.setHost(host);
        return emailParameters;
    }

    /**
     * 设置系统参数
     */
    @Transactional
    public void setParameter(JSONObject parameter) {
        Set<String> set = parameter.keySet();
        for (String parameterName : set) {
            // Each top-level key is written by a separate call, and all of them run inside this
            // method's transaction.
            Beans.get(SystemParametersService.class).setParameter(parameterName, parameter.getJSONObject(parameterName));
        }
    }
    @CacheEvict(value = "systemParametersCache", key = "#parameterName")
    public void setParameter(String parameterName, JSONObject parameterValue) {
        // Only the id column is selected, so a found record carries just its id plus the value set
        // below.
        Record record = linkerDB.record("select systemParametersId from SystemParameters where parameterName = ?", new Object[]{parameterName});
        if (record == null) {
            record = new Record("SystemParameters");
            record.setString("parameterName", parameterName);
        }
        record.setString("parameterValue", parameterValue.toJSONString());
        // A newly built record has no id and is inserted; a record loaded from the table has one
        // and is updated.
        if (record.id() == null) {
            linkerDB.insert(record);
        } else {
            linkerDB.update(record);
        }
        log.info("设置系统参数成功：{}", parameterName);
    }

    /**
     * 清理缓存
     */
    @CacheEvict(value = "systemParametersCache", allEntries = true)
    public void clearCache() {
        log.info("清除系统参数缓存");
    }

    /**
     * 获取企业ID
     */
    public String getEnterpriseId() {
        JSONObject enterprise = getParameter(ENTERPRISE);
        if (enterprise == null) {
            return null;
        }
        return enterprise.getString("id");
    }

    /**
     * 获取AppKey
     */
    public String getAppKey() {
        JSONObject enterprise = getParameter(ENTERPRISE);
        if (enterprise == null) {
            return null;
        }
        return enterprise.getString("appKey");
    }

    /**
     * 获取企业名字
     */
    public String getEnterpriseName() {
        JSONObject enterprise = getParameter(ENTERPRISE);
        if (enterprise == null) {
            return null;
        }
        return enterprise.getString("name");
    }
}
