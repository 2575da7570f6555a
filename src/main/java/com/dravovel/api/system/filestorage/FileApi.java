/*
 * Exposes HTTP endpoints over the configured FileStorage. They upload through the storage, take
 * local direct uploads with a token, hand out direct-upload info, resolve full URLs, and return
 * files either as an attachment download or as a raw byte stream. Direct upload takes two steps:
 * the client first asks uploadToken for upload info, then, with local storage, posts the file with
 * its key and token to directUpload. directUpload and stream carry the IgnoreToken annotation.
 */
package com.dravovel.api.system.filestorage;

import com.dravovel.pojo.R;
import com.dravovel.program.service.filestorage.FileStorage;
import com.dravovel.program.service.filestorage.FileStorageType;
import com.dravovel.program.service.filestorage.local.LocalFileStorage;
import com.dravovel.system.annotations.IgnoreToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/file")
@Api(tags = "文件")
public class FileApi {

    @Autowired
    FileStorage fileStorage;

    @PostMapping("/upload")
    @ApiOperation(value = "上传文件")
    public R uploadFile(@RequestParam("file") @ApiParam(value = "上传文件") MultipartFile file) {
        return R.success(fileStorage.uploadFile(file));
    }

    @PostMapping("/directUpload")
    @IgnoreToken
    @ApiOperation(value = "本地文件直传")
    public R directUpload(@RequestParam("file") @ApiParam(value = "上传文件") MultipartFile file,
                          @RequestParam("key") @ApiParam(value = "文件路径") String key,
                          @RequestParam("token") @ApiParam(value = "直传凭证") String token) {

        // Only LocalFileStorage offers directUpload, and the cast below depends on this type check
        // passing first.
        if (fileStorage.getFileStorageType() != FileStorageType.LOCAL) {
            return R.error("当前文件存储不支持该直传方式");
        }
        return R.success(((LocalFileStorage) fileStorage).directUpload(file, key, token));
    }

    @GetMapping("/uploadToken")
    @ApiOperation(value = "获取文件直传凭证")
    public R uploadToken(@RequestParam("fileName") @ApiParam(value = "文件名") String fileName,
                             @RequestParam(value = "contentType", required = false) @ApiParam(value = "文件类型") String contentType) {
        Map<String, String> uploadInfo = fileStorage.createDirectUploadInfo(fileName, contentType);
        // A null from the storage means it has no direct-upload mode, so this returns an error
        // instead of an empty success.
        if (uploadInfo == null) {
            return R.error("当前文件存储不支持直传");
        }
        return R.success(uploadInfo);
    }

    @GetMapping("/download")
    @ApiOperation(value = "下载文件")
    public ResponseEntity<Resource> download(@RequestParam("path") @ApiParam(value = "文件路径") String path) {
        try {
            // The storage path is resolved to a File on disk. Any exception from here to the body,
            // such as a missing file when contentLength is read, ends in an empty 500 response.
            Resource file = new FileSystemResource(fileStorage.file(path));
            HttpHeaders headers = new HttpHeaders();
            // The download name offered to the browser is the file's own name on disk, not the
            // requested path.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getFilename());
            return ResponseEntity.ok()
                    .headers(headers)
                    .contentLength(file.contentLength())
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .body(new InputStreamResource(file.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(500).build();
        }
    }

    @GetMapping("/url")
    @ApiOperation(value = "获取文件完整地址")
    public R url(@RequestParam("path") @ApiParam(value = "文件路径") String path) {
        return R.success(fileStorage.url(path));
    }

    @GetMapping("/stream")
    @IgnoreToken
    @ApiOperation(value = "获取文件流")
    public void stream(@RequestParam("path") @ApiParam(value = "文件路径") String path,
                       @ApiParam(value = "响应") HttpServletResponse response) {
        // A null or empty path writes nothing and leaves the default response status.
        if (!StringUtils.isEmpty(path)) {
            try (FileInputStream fis = new FileInputStream(fileStorage.file(path))) {
                try (OutputStream os = response.getOutputStream()) {
                    // Copies in 8192-byte chunks and flushes after each one, so the client
                    // receives data while the file is still being read. Both streams close when
                    // their try blocks end.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                        os.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, for example a path with no file behind it, is answered with status
                // 404.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }
}
