/*
 * Reads the first sheet of an uploaded spreadsheet into memory under a random key, and later
 * starts an import task from those rows. uploadAndParse must be called first: it returns the key
 * and the header columns, and doImport finds the rows by that key. The rows sit in a static
 * synchronized map whose entries expire thirty minutes after they are stored, so the import must
 * start within that window.
 */
package com.dravovel.api.system.dataimport;

import cn.hutool.core.lang.id.NanoId;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.pojo.dataimport.ImportFileParseResult;
import com.dravovel.pojo.dataimport.ImportedOption;
import com.dravovel.program.manager.progresstask.DataImportProcessTask;
import com.dravovel.program.manager.progresstask.ProgressTaskManager;
import com.dravovel.system.UserContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ImportService {
    private static final Logger log = LoggerFactory.getLogger(ImportService.class);

    @Resource
    ProgressTaskManager progressTaskManager;

    /**
     * Shared by all instances and threads. Each key is the NanoId handed back to the client, and
     * each value is the parsed rows as column index to cell text. PassiveExpiringMap drops entries
     * older than 30 minutes when the map is accessed.
     */
    private static final Map<String, List<Map<Integer, String>>> RESULT = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.MINUTES));

    public ImportFileParseResult uploadAndParse(InputStream inputStream) {
        try {
            ImportFileParseResult importFileParseResult = new ImportFileParseResult();
            importFileParseResult.setKey(NanoId.randomNanoId());

            List<Map<Integer, String>> data = new ArrayList<>();
            // With no argument, sheet() reads the first sheet. The listener gets the header once
            // through invokeHeadMap and each following row through invoke.
            EasyExcelFactory.read(inputStream, new AnalysisEventListener<Map<Integer, String>>() {
                @Override
                public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
                    data.add(row);
                }

                @Override
                public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
                    // The header's index-to-text map goes back to the caller as the column list
                    // and is not stored in RESULT.
                    importFileParseResult.setColumns(headMap);
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext analysisContext) {
                    // Rows are stored only once the whole sheet has been read, so a parse that
                    // throws leaves nothing under the key.
                    ImportService.RESULT.put(importFileParseResult.getKey(), data);
                }
            }).sheet().doRead();
            return importFileParseResult;
        } finally {
            try {
                // The stream is closed whether or not parsing succeeded. An error while closing is
                // swallowed so it cannot replace the result or the parse exception.
                IOUtils.close(inputStream);
            } catch (IOException e) {
                // do nothing.
            }
        }
    }

    public ImportFileParseResult uploadAndParse(MultipartFile multipartFile) throws IOException {
        return uploadAndParse(multipartFile.getInputStream());
    }

    /**
     * The rows are read with get and not removed, so one key can start several imports until it
     * expires. An unknown or expired key throws an error asking the user to upload again. The
     * current user is read on the calling thread and passed into the task.
     */
    public String doImport(String key, ImportedOption importedOption) {
        List<Map<Integer, String>> data = RESULT.get(key);
        if (data == null) {
            throw new LinkerApplicationException("导入文件不存在或已失效，请重新导入");
        }
        return progressTaskManager.submitTask(new DataImportProcessTask(data, importedOption, UserContext.getUser()));
    }
}
