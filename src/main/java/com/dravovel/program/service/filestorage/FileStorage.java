/*
 * Defines the storage contract that every backend fulfils. A backend stores an upload and returns
 * its key, may hand out direct-upload details, and maps a key to a local file or an access URL.
 */
package com.dravovel.program.service.filestorage;

import java.io.File;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件存储
 */
public interface FileStorage {

    /**
     * 上传文件
     *
     * @return 文件 key
     */
    String uploadFile(MultipartFile file);

    /**
     * 生成直传信息（key、token、uploadUrl 等），不支持直传时返回 null
     */
    Map<String, String> createDirectUploadInfo(String fileName, String contentType);

    /**
     * 本地文件，不在本地存储时返回 null
     */
    File file(String path);

    /**
     * 文件访问地址
     */
    String url(String path);

    /**
     * Reports which backend this implementation is, LOCAL or QINIU.
     */
    FileStorageType getFileStorageType();
}
