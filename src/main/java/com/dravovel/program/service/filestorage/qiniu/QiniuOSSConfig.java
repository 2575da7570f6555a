/*
 * Holds the Qiniu settings, which Spring binds from the file.storage.qiniu.* properties; Lombok
 * generates the accessors. The bean is registered when file.storage.type is qiniu or is not set at
 * all, so these settings load by default.
 */
package com.dravovel.program.service.filestorage.qiniu;

import lombok.Data;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 七牛云存储配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "file.storage.qiniu")
@ConditionalOnProperty(name = "file.storage.type", havingValue = "qiniu", matchIfMissing = true)
public class QiniuOSSConfig {

    private String accessKey;

    private String secretKey;

    private String bucket;

    /**
     * 下载域名
     */
    private String domain;

    /**
     * 存储区域，如 z0、z1、z2、na0、as0
     */
    private String region;
}
