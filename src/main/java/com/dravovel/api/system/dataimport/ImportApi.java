/*
 * Serves a two-step import over HTTP: a multipart upload is handed to the service to be uploaded
 * and parsed, and its result is returned; a later call then passes a file key and import options
 * to run the import itself.
 */
package com.dravovel.api.system.dataimport;

import com.dravovel.pojo.R;
import com.dravovel.pojo.dataimport.ImportedOption;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/import")
@Api(tags = "数据导入")
public class ImportApi {

    @Resource
    ImportService importService;

    @PostMapping("upload")
    @ApiOperation(value = "上传文件")
    public R upload(@RequestParam("file") @ApiParam(value = "上传文件") MultipartFile file)
            throws IOException {
        // IOException from the service is declared rather than caught, so it leaves the handler
        // unhandled here.
        return R.success(importService.uploadAndParse(file));
    }


    @PostMapping("doImport")
    @ApiOperation(value = "执行导入")
    public R doImport(@RequestParam @ApiParam(value = "导入文件key") String key,
                      @RequestBody @ApiParam(value = "导入参数") ImportedOption importedOption) {
        return R.success(importService.doImport(key, importedOption));
    }

}
