/*
 * Export output written by EasyExcel: header holds one list of heading lines per column, and data
 * holds one list of cell values per row.
 */
package com.dravovel.pojo.dataexport;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * @description 数据导出结果
 */
@Data
@AllArgsConstructor
public class ExportResult {

	List<List<String>> header;

	List<List<Object>> data;
}
