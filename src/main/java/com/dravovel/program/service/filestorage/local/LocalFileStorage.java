/*
 * Stores uploads under a root directory on disk, and is active only when file.storage.type is
 * local. Keys have the form yyyyMMdd/random_name. uploadFile saves a file at once.
 * createDirectUploadInfo issues a token that lives in a shared static map for 30 minutes, and
 * directUpload checks that token and spends it before saving. Every write goes through file(),
 * which resolves the key against the root and refuses paths that escape it. url() sends clients to
 * a streaming endpoint instead of a disk path.
 */
package com.dravovel.program.service.filestorage.local;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.program.service.filestorage.FileStorage;
import com.dravovel.program.service.filestorage.FileStorageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件存储，文件放在 file.storage.local.path 目录下
 */
@Service
@ConditionalOnProperty(name = "file.storage.type", havingValue = "local")
public class LocalFileStorage implements FileStorage {

    /**
     * 直传凭证 key:文件key value:token
     */
    private static final Map<String, String> UPLOAD_TOKENS = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.MINUTES));

    /**
     * Kept absolute and normalized so that the startsWith check in file() compares paths of the
     * same form.
     */
    private final Path root;

    /**
     * A relative setting, including the ./data/files default, is resolved against the process
     * working directory.
     */
    public LocalFileStorage(@Value("${file.storage.local.path:./data/files}") String path) {
        this.root = Paths.get(path).toAbsolutePath().normalize();
    }

    @Override
    public String uploadFile(MultipartFile file) {
        String key = buildKey(file.getOriginalFilename());
        save(file, key);
        return key;
    }

    @Override
    public Map<String, String> createDirectUploadInfo(String fileName, String contentType) {
        // The key is fixed here, so the client must send it back unchanged together with the
        // token; a second request that produced the same key would replace the earlier token.
        String key = buildKey(fileName);
        String token = IdUtil.fastSimpleUUID();
        UPLOAD_TOKENS.put(key, token);

        Map<String, String> uploadInfo = new HashMap<>();
        uploadInfo.put("provider", "local");
        uploadInfo.put("uploadMethod", "POST");
        uploadInfo.put("key", key);
        uploadInfo.put("token", token);
        uploadInfo.put("uploadUrl", "/api/file/directUpload");
        return uploadInfo;
    }

    /**
     * 按直传凭证上传，凭证只能用一次
     *
     * @return 文件 key
     */
    public String directUpload(MultipartFile file, String key, String token) {
        // An unknown key gives null from the map, so the equals check fails; the expiring map
        // drops tokens older than 30 minutes, and those fail the same way.
        if (StringUtils.isEmpty(token) || !token.equals(UPLOAD_TOKENS.get(key))) {
            throw new LinkerApplicationException("直传凭证无效或已过期");
        }
        // Removed before saving, so the token is spent even if the save then fails, and a retry
        // needs a new token.
        UPLOAD_TOKENS.remove(key);
        save(file, key);
        return key;
    }

    @Override
    public File file(String path) {
        // Example: with root /data/files, the path ../etc/x normalizes to /data/etc/x, which does
        // not start with the root and is refused.
        Path file = root.resolve(path).normalize();
        if (!file.startsWith(root)) {
            throw new LinkerApplicationException("文件路径不合法");
        }
        // The returned file need not exist yet.
        return file.toFile();
    }

    @Override
    public String url(String path) {
        // A null or empty path gives null rather than a URL.
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        // The path is URL-encoded so that slashes and spaces stay inside one query value, e.g.
        // d/abc_a b.txt becomes d%2Fabc_a+b.txt.
        return "/api/file/stream?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    @Override
    public FileStorageType getFileStorageType() {
        return FileStorageType.LOCAL;
    }

    private void save(MultipartFile file, String key) {
        // Going through file() applies the same root check to every write.
        File target = file(key);
        try (InputStream inputStream = file.getInputStream()) {
            // Creates the day directory on first use; REPLACE_EXISTING overwrites any file that
            // already has the same key.
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(inputStream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // IO failures are rethrown as the application exception, carrying the cause's message.
            throw new LinkerApplicationException("文件保存失败: " + e.getMessage());
        }
    }

    private String buildKey(String fileName) {
        // Drops any directory part of the client's name and treats backslashes as separators, so
        // C:\docs\a.txt becomes a.txt; a blank name becomes "file".
        String name = StringUtils.isBlank(fileName) ? "file" : fileName.replace("\\", "/").replaceAll(".*/", "");
        // The key is the current day's yyyyMMdd folder plus a 5-character nanoId and an underscore
        // in front of the name, which keeps same-named uploads on one day apart.
        return DateUtil.format(new Date(), "yyyyMMdd") + "/" + IdUtil.nanoId(5) + "_" + name;
    }
}
