/*
 * Checks, issues, lists and manages API keys stored as OpenApiKey records through LinkerDB.
 * validateKey results are cached in "openApiKey" by key value, except for keys in expiringKeys,
 * which validateKey adds whenever a record has an expiry time. Because the unless condition is
 * checked after the method runs, even the first lookup of such a key is not cached. deleteKey,
 * toggleKey and clearCache each evict the whole cache, so changes to a key are read fresh on its
 * next validation.
 */
package com.dravovel.api.openapi;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.system.UserContext;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.Getter;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class OpenApiKeyService {

    @Resource
    private LinkerDB linkerDB;

    /**
     * 设有过期时间的Key，校验结果不缓存，每次都重新检查是否过期
     */
    @Getter
    private final Set<String> expiringKeys = ConcurrentHashMap.newKeySet();

    /**
     * 校验Key，返回绑定用户ID，Key无效返回null
     */
    @Cacheable(value = "openApiKey", key = "#key", unless = "#root.target.expiringKeys.contains(#key)")
    public ID validateKey(String key) {
        // A key value with no matching row yields null.
        Record record = linkerDB.record("select enabled, expireTime, bindUser from OpenApiKey where keyValue = ?", key);
        if (record == null) {
            return null;
        }
        // 检查是否启用
        Boolean enabled = record.isBool("enabled");
        // A missing enabled flag is treated the same as disabled.
        if (enabled == null || !enabled) {
            return null;
        }
        // 检查是否过期
        Date expireTime = record.getDate("expireTime");
        if (expireTime != null) {
            // Added before the expiry test, so an expired key is also kept out of the cache and a
            // later change to its expiry is seen on the next call.
            expiringKeys.add(key);
        }
        // A null expireTime means the key never expires.
        if (expireTime != null && expireTime.before(new Date())) {
            return null;
        }
        return record.getId("bindUser");
    }

    /**
     * 生成新Key
     */
    public String generateKey(ID bindUser, String description, Date expireTime) {
        // A random UUID with its hyphens removed gives a 32-character hex key.
        String keyValue = UUID.randomUUID().toString().replace("-", "");
        Record record = new Record("OpenApiKey");
        record.setString("keyValue", keyValue);
        record.setString("description", description);
        record.setId("bindUser", bindUser);
        record.set("enabled", true);
        record.setDatetime("expireTime", expireTime);
        // createdBy is the calling user from UserContext, which may differ from bindUser.
        record.setId("createdBy", UserContext.getUser());
        record.setDatetime("createdTime", new Date());
        linkerDB.save(record);
        return keyValue;
    }

    /**
     * 列出所有Key（管理接口用）
     */
    public List<Record> listKeys() {
        return linkerDB.records("select openApiKeyId, keyValue, description, &bindUser, enabled, expireTime, &createdBy, createdTime from OpenApiKey order by openApiKeyId desc");
    }

    /**
     * 删除Key
     */
    @CacheEvict(value = "openApiKey", allEntries = true)
    public void deleteKey(ID id) {
        // All entries are evicted because the cache is keyed by key value, not by record ID.
        linkerDB.delete(id);
    }

    /**
     * 启用/禁用Key
     */
    @CacheEvict(value = "openApiKey", allEntries = true)
    public void toggleKey(ID id, boolean enabled) {
        // The cache is cleared after this call, so validateKey sees the new enabled state on its
        // next lookup.
        Record record = linkerDB.findForUpdate(id);
        record.set("enabled", enabled);
        linkerDB.save(record);
    }

    /**
     * 手动清除缓存
     */
    @CacheEvict(value = "openApiKey", allEntries = true)
    public void clearCache() {
    }
}
