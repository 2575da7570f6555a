/*
 * Builds MySQL DDL as strings from entity and field descriptions and runs each statement on a
 * connection taken from the injected data source. The two helpers at the bottom escape names and
 * comment text before they go between backticks or single quotes. Each method returns true once
 * its statement has run, lets any SQLException propagate, and closes the statement and connection
 * through DbUtil in a finally block.
 */
package com.dravovel.program.service.schema;

import com.dravovel.core.LinkerDB;
import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.persistence.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.stereotype.Service;

/**
 * mysql实现
 */
@Service
public class MySQLMetadataSchemaService implements MetadataSchemaService {

    @Resource
    LinkerDB linkerDB;

    @Resource
    DataSource dataSource;

    @Override
    public boolean createTable(EntityInfoDTO entityInfoDTO) throws SQLException {
        // The entity name must be non-null, because the primary key column is that name
        // upper-cased plus _ID, e.g. order gives ORDER_ID.
        String desc = escapeLiteral(entityInfoDTO.getDesc());
        String physicalName = escapeIdentifier(entityInfoDTO.getPhysicalName());
        String id = escapeIdentifier(entityInfoDTO.getName().toUpperCase() + "_ID");
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = dataSource.getConnection();
            // Layout for a standalone entity: a BIGINT key, audit columns, owner user and
            // department columns, soft-delete columns, and indexes on the owner and audit columns.
            String sql = "CREATE TABLE `" + physicalName + "` (`" + id + "` BIGINT NOT NULL COMMENT '主键'," +
                "`CREATED_BY` BIGINT NOT NULL COMMENT '创建人'," +
                "`UPDATED_BY` BIGINT NOT NULL COMMENT '最后修改人'," +
                "`OWN_USER` BIGINT NOT NULL COMMENT '所属人'," +
                "`OWN_DEPT` BIGINT NOT NULL COMMENT '所属部门'," +
                "`CREATED_TIME` DATETIME NOT NULL COMMENT '创建时间',`UPDATED_TIME` DATETIME NOT NULL COMMENT '修改时间',`DELETED_TIME` DATETIME NULL COMMENT '删除时间',`DELETED_BY` BIGINT NULL COMMENT '删除人',PRIMARY KEY (`" + id + "`)," +
                "INDEX `OWN_USER` (`OWN_USER`),INDEX `OWN_DEPT` (`OWN_DEPT`)," +
                "INDEX `CREATED_TIME` (`CREATED_TIME`),INDEX `UPDATED_TIME` (`UPDATED_TIME`),INDEX `UPDATED_BY` (`UPDATED_BY`),INDEX `CREATED_BY` (`CREATED_BY`))" +
                "COMMENT='" + desc + "'ENGINE=InnoDB;";
            // When a main entity is set, this replaces the SQL above with a child-table layout
            // that drops the owner columns and adds an indexed MAIN_ID linking each row to its
            // main record.
            if(entityInfoDTO.getMainEntity() != null){
                sql = "CREATE TABLE `" + physicalName + "` (`" + id + "` BIGINT NOT NULL COMMENT '主键'," +
                    "`CREATED_BY` BIGINT NOT NULL COMMENT '创建人'," +
                    "`UPDATED_BY` BIGINT NOT NULL COMMENT '最后修改人'," +
                    "`CREATED_TIME` DATETIME NOT NULL COMMENT '创建时间',`UPDATED_TIME` DATETIME NOT NULL COMMENT '修改时间',`MAIN_ID` BIGINT NOT NULL COMMENT '主记录',`DELETED_TIME` DATETIME NULL COMMENT '删除时间',`DELETED_BY` BIGINT NULL COMMENT '删除人',PRIMARY KEY (`" + id + "`)," +
                    "INDEX `CREATED_TIME` (`CREATED_TIME`),INDEX `UPDATED_TIME` (`UPDATED_TIME`),INDEX `UPDATED_BY` (`UPDATED_BY`),INDEX `CREATED_BY` (`CREATED_BY`),INDEX `MAIN_ID` (`MAIN_ID`))" +
                    "COMMENT='" + desc + "'ENGINE=InnoDB;";
            }
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.executeUpdate();
        } finally {
            DbUtil.close(preparedStatement);
            DbUtil.close(connection, dataSource);
        }
        return true;
    }

    @Override
    public boolean dropTable(String table) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = dataSource.getConnection();
            // Only backticks in the name are escaped, and dropping a table that does not exist
            // raises SQLException because there is no IF EXISTS.
            preparedStatement = connection.prepareStatement("DROP TABLE `" + escapeIdentifier(table) + "`");
            preparedStatement.executeUpdate();
        } finally {
            DbUtil.close(preparedStatement);
            DbUtil.close(connection, dataSource);
        }
        return true;
    }

    @Override
    public boolean addColumn(String table, FieldInfoDTO fieldInfoDTO) throws SQLException {
        // Any type not listed below keeps VARCHAR(50), and the type must be non-null, since a
        // switch on a null string throws NullPointerException.
        String columnType = "VARCHAR(50)";
        String fieldType = fieldInfoDTO.getType();
        switch (fieldType){
            case "text":
            case "serialnumber":
            case "phone":
                columnType = "VARCHAR(255)";
                break;
            case "location":
                columnType = "VARCHAR(500)";
                break;
            case "radio":
            case "cite":
                columnType = "BIGINT";
                break;
            case "textarea":
            case "file":
            case "image":
                columnType = "TEXT";
                break;
            case "datetime":
            case "date":
                columnType = "DATETIME";
                break;
            case "time":
                columnType = "TIME";
                break;
            case "int":
                columnType = "INT";
                break;
            case "decimal":
                columnType = "DECIMAL(18,6)";
                break;
            case "bool":
                columnType = "TINYINT";
                break;
            case "checkbox":
            case "cite_list":
                columnType = "VARCHAR(2500)";
                break;
        }
        String column = escapeIdentifier(fieldInfoDTO.getColumn());
        // The new column is nullable with a NULL default so it can be added to tables that already
        // have rows. Only cite, int, decimal, datetime and date get a plain index, serialnumber
        // gets a unique one, and other types get none. For example, column amount of type decimal
        // on table t_order gives ALTER TABLE `t_order` ADD COLUMN `amount` DECIMAL(18,6) NULL
        // DEFAULT NULL, ADD INDEX `amount` (`amount`).
        String sql = String.format("ALTER TABLE `" + escapeIdentifier(table) + "` ADD COLUMN `" + column +"` %s NULL DEFAULT NULL", columnType);
        //引用、整数、小数和日期类型建普通索引
        if(!fieldType.equals("cite") && !fieldType.equals("int") && !fieldType.equals("decimal")
            && !fieldType.equals("datetime") && !fieldType.equals("date")){
            //不是引用就看唯一标识只有序列号才建唯一索引
            if(fieldType.equals("serialnumber")){
                // Non-null serial numbers must then be unique, while MySQL still allows several
                // rows to hold NULL.
                sql += ", ADD UNIQUE INDEX `" + column + "` (`" + column + "`)";
            }
        }else{
            // The index is named after the column, so that name must not clash with an existing
            // index on the table.
            sql += ", ADD INDEX `" + column + "` (`" + column + "`)";
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = dataSource.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.executeUpdate();
        } finally {
            DbUtil.close(preparedStatement);
            DbUtil.close(connection, dataSource);
        }
        return true;
    }

    // 转义反引号内的标识符
    private static String escapeIdentifier(String value) {
        // MySQL writes a backtick inside a quoted identifier as two backticks, e.g. a`b becomes
        // a``b, and null is returned unchanged.
        return value == null ? null : value.replace("`", "``");
    }

    // 转义单引号内的字符串常量
    private static String escapeLiteral(String value) {
        // Doubles backslashes and single quotes, e.g. it's becomes it''s and a\b becomes a\\b, and
        // null is returned unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
