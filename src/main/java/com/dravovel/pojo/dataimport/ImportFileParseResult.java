package com.dravovel.pojo.dataimport;

import lombok.Data;

import java.util.Map;

/**
 * @description 导入文件解析结果
 */
@Data
public class ImportFileParseResult {

	/**
	 * 解析数据的缓存key
	 */
	String key;

	/**
	 * 表头, 下标 -> 列名
	 */
	Map<Integer, String> columns;
}
