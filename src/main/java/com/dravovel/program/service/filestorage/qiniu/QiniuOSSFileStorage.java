/*
 * Stores files in a Qiniu bucket and builds signed download links that expire, using the keys,
 * bucket, region and domain from the injected config. Both public upload overloads open a stream
 * and pass it with a file name to the private upload; any exception is logged and the overload
 * returns null. Server uploads and the direct-upload info for clients both take their object key
 * from buildKey and sign an upload token for that key. The bean is active when file.storage.type
 * is qiniu or unset.
 */
package com.dravovel.program.service.filestorage.qiniu;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson2.JSON;
import com.dravovel.program.service.filestorage.FileStorage;
import com.dravovel.program.service.filestorage.FileStorageType;
import com.qiniu.http.Response;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.DownloadUrl;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.storage.persistent.FileRecorder;
import com.qiniu.util.Auth;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@ConditionalOnProperty(name = "file.storage.type", havingValue = "qiniu", matchIfMissing = true)
public class QiniuOSSFileStorage implements FileStorage {

    private static final Logger log = LoggerFactory.getLogger(QiniuOSSFileStorage.class);

    @Resource
    private QiniuOSSConfig config;

    /**
     * 上传文件
     * @param file 文件
     * @return 文件名
     */
    @Override
    public String uploadFile(MultipartFile file) {

        // The stream is closed by try-with-resources whether the upload returns or throws, and
        // callers must treat a null result as a failed upload.
        try (final InputStream inputStream = file.getInputStream()) {
            return uploadFile(file.getOriginalFilename(), inputStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public String uploadFile(File file) {

        // Works like the multipart overload, but the key comes from the local file's name, and a
        // missing or unreadable file ends in a logged null.
        try (final InputStream inputStream = Files.newInputStream(file.toPath())) {
            return uploadFile(file.getName(), inputStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Map<String, String> createDirectUploadInfo(String fileName, String contentType) {
        // The key is fixed here and signed into the token, so the client must upload with exactly
        // this key; the map gives it the key, token and upload host for a form POST.
        String key = buildKey(fileName);
        Auth auth = Auth.create(config.getAccessKey(), config.getSecretKey());
        String upToken = auth.uploadToken(config.getBucket(), key);

        Map<String, String> uploadInfo = new HashMap<>();
        uploadInfo.put("provider", "qiniu");
        uploadInfo.put("uploadMethod", "POST");
        uploadInfo.put("key", key);
        uploadInfo.put("token", upToken);
        uploadInfo.put("uploadUrl", getUploadUrl());
        return uploadInfo;
    }

    private String uploadFile(String fileName, InputStream inputStream) throws Exception {
        // Each call builds a new upload manager that allows two concurrent resumable tasks and
        // records their progress in a folder named after the bucket under the JVM temp directory.
        Configuration cfg = Configuration.create();
        cfg.resumableUploadMaxConcurrentTaskCount = 2;
        FileRecorder fileRecorder = new FileRecorder(Paths.get(System.getProperty("java.io.tmpdir"), config.getBucket()).toString());
        UploadManager uploadManager = new UploadManager(cfg, fileRecorder);

        Auth auth = Auth.create(config.getAccessKey(), config.getSecretKey());
        String key = buildKey(fileName);
        String upToken = auth.uploadToken(config.getBucket(), key);

        Response response = uploadManager.put(inputStream, key, upToken, null, null);
        DefaultPutRet putRet = JSON.parseObject(response.bodyString(), DefaultPutRet.class);
        return putRet.key;
    }

    private String buildKey(String fileName) {
        // Keys look like yyyyMMdd/xxxxx_name: the current date as a folder, a random 5-character
        // id so files with the same name don't collide, then the normalized file name.
        return DateUtil.format(new Date(), "yyyyMMdd") + "/" + IdUtil.nanoId(5) + "_" + normalizeFileName(fileName);
    }

    private String normalizeFileName(String fileName) {
        // A null or blank name becomes "file"; otherwise backslashes become slashes and the greedy
        // pattern strips everything up to the last slash, so C:\docs\a.txt becomes a.txt.
        if (fileName == null || fileName.trim().isEmpty()) {
            return "file";
        }
        return fileName.replace("\\", "/").replaceAll(".*/", "");
    }

    private String getUploadUrl() {
        String region = config.getRegion();
        // An empty region or an unknown alias falls back to the generic upload host; matching
        // trims and lower-cases the value, so " Z1 " selects the same host as "z1".
        if (region == null || region.trim().isEmpty()) {
            return "https://upload.qiniup.com";
        }
        switch (region.trim().toLowerCase()) {
            case "z0":
            case "region0":
            case "huadong":
                return "https://up-z0.qiniup.com";
            case "z1":
            case "region1":
            case "huabei":
                return "https://up-z1.qiniup.com";
            case "z2":
            case "region2":
            case "huanan":
                return "https://up-z2.qiniup.com";
            case "na0":
            case "regionna0":
            case "beimei":
                return "https://up-na0.qiniup.com";
            case "as0":
            case "regionas0":
            case "xinjiapo":
            case "singapore":
                return "https://up-as0.qiniup.com";
            default:
                return "https://upload.qiniup.com";
        }
    }

    @Override
    public File file(String path) {

        return null;
    }

    @Override
    public String url(String path) {

        try {
            final DownloadUrl url = new DownloadUrl(config.getDomain(), true, path);
            // 生成加密过的 URL，保护内容安全
            long expireInSeconds = 1800;//1800秒
            // The deadline is in Unix seconds, e.g. a current time of 1,000,000 s gives 1,001,800,
            // so the link stops working 30 minutes later.
            long deadline = System.currentTimeMillis() / 1000 + expireInSeconds;
            Auth auth = Auth.create(config.getAccessKey(), config.getSecretKey());
            return url.buildURL(auth, deadline);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public FileStorageType getFileStorageType() {

        return FileStorageType.QINIU;
    }


}
