/*
 * Declares the schema changes for entity tables (create, drop, add column); each returns a flag
 * and may throw SQLException.
 */
package com.dravovel.program.service.schema;

import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.FieldInfoDTO;

import java.sql.SQLException;

/**
 * 元数据模式
 */
public interface MetadataSchemaService {


    boolean createTable(EntityInfoDTO entityInfoDTO) throws SQLException;

    boolean dropTable(String table) throws SQLException;

    boolean addColumn(String table, FieldInfoDTO fieldInfoDTO) throws SQLException;
}
