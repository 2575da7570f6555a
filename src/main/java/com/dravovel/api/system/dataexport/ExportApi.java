/*
 * Serves a POST endpoint that turns export parameters into a downloadable Excel workbook.
 * ExportService builds the header rows and data rows, and the result is streamed straight into the
 * HTTP response as a single-sheet .xlsx file named after the requested file name.
 */
package com.dravovel.api.system.dataexport;

import com.alibaba.excel.EasyExcel;
import com.dravovel.pojo.dataexport.ExportParams;
import com.dravovel.pojo.dataexport.ExportResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/export")
@Api(tags = "数据导出")
public class ExportApi {

    @Resource
    ExportService exportService;

    @PostMapping("doExport")
    @ApiOperation(value = "执行导出")
    public void doExport(@RequestBody @ApiParam(value = "导出参数") ExportParams exportParams,
                         HttpServletResponse response) throws IOException {
        ExportResult exportResult = exportService.exportResult(exportParams);
        // URLEncoder turns spaces into '+', so they are replaced with %20 for the filename* form;
        // e.g. 'Q1 report' becomes Q1%20report, while a literal plus is already encoded as %2B.
        String fileName = URLEncoder.encode(exportParams.getFileName(), StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
        // Content type and disposition are set before writing, because bytes written to the output
        // stream can commit the response; the header list holds one list of heading lines per
        // column.
        EasyExcel.write(response.getOutputStream()).head(exportResult.getHeader()).sheet().doWrite(exportResult.getData());
    }

}
