/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.factory;

import com.alibaba.fastjson.JSON;
import com.dravovel.exception.MetadataException;
import com.dravovel.metadata.manage.Metadata;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.metadata.manage.field.extra.CiteExtra;
import com.dravovel.metadata.manage.field.extra.DecimalExtra;
import com.dravovel.metadata.manage.field.extra.IntExtra;
import com.dravovel.metadata.manage.field.extra.SerialNumberExtra;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * 从 meta_entity / meta_field 表读取自定义实体，以及系统实体上添加的自定义字段
 */
public class DefaultDataBaseMetaFactory implements MetadataFactory {

    private final DataSource dataSource;

    public DefaultDataBaseMetaFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Metadata create() {
        Metadata metadata = new Metadata();
        read(null, metadata);
        return metadata;
    }

    @Override
    public void refreshEntity(int entityCode, Metadata metadata) {
        Metadata fresh = new Metadata();
        read(entityCode, fresh);
        Entity entity = fresh.getEntity(entityCode);
        Entity existing = metadata.getEntity(entityCode);
        if (entity != null && entity.getName() != null) {
            metadata.addEntity(entity);
        } else if (existing != null && (existing.getIdField() == null || existing.getIdField().isDatabaseField())) {
            metadata.removeEntity(entityCode);
        } else if (existing != null) {
            existing.getFields().stream().filter(Field::isDatabaseField).forEach(f -> existing.getFieldMap().remove(f.getName()));
            if (entity != null) {
                entity.getFields().forEach(existing::addField);
            }
        }
    }

    private void read(Integer entityCode, Metadata metadata) {
        String where = entityCode == null ? "" : " WHERE ENTITY_CODE = " + entityCode;
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement entities = connection.prepareStatement("SELECT * FROM meta_entity" + where);
             PreparedStatement fields = connection.prepareStatement("SELECT * FROM meta_field" + where + " ORDER BY META_FIELD_ID")) {
            try (ResultSet rs = entities.executeQuery()) {
                while (rs.next()) {
                    metadata.addEntity(entity(rs));
                }
            }
            try (ResultSet rs = fields.executeQuery()) {
                while (rs.next()) {
                    Entity entity = metadata.getEntity(rs.getInt("ENTITY_CODE"));
                    if (entity == null) {
                        entity = new Entity();
                        entity.setEntityCode(rs.getInt("ENTITY_CODE"));
                        metadata.addEntity(entity);
                    }
                    entity.addField(field(rs));
                }
            }
        } catch (SQLException e) {
            throw new MetadataException("Cannot read metadata tables: " + e.getMessage());
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    private Entity entity(ResultSet rs) throws SQLException {
        Entity entity = new Entity();
        entity.setName(rs.getString("NAME"));
        entity.setLabel(rs.getString("LABEL"));
        entity.setEntityCode(rs.getInt("ENTITY_CODE"));
        entity.setTable(rs.getString("PHYSICAL_NAME"));
        entity.setIdFieldName(rs.getString("ID_FIELD"));
        entity.setNameFieldName(rs.getString("NAME_FIELD"));
        entity.setIcon(rs.getString("ICON"));
        entity.setDesc(rs.getString("DESCRIPTION"));
        entity.setMainEntityName(rs.getString("MAIN_ENTITY"));
        entity.setCustomizable(rs.getBoolean("CUSTOMIZABLE"));
        entity.setSystem(rs.getBoolean("SYSTEM"));
        entity.setEnableApproval(rs.getBoolean("ENABLE_APPROVAL"));
        entity.setEnableRecycleBin(rs.getBoolean("ENABLE_RECYCLE_BIN"));
        entity.setEnablePermissions(rs.getBoolean("ENABLE_PERMISSIONS"));
        return entity;
    }

    private Field field(ResultSet rs) throws SQLException {
        Field field = new Field();
        field.setName(rs.getString("NAME"));
        field.setLabel(rs.getString("LABEL"));
        field.setColumn(rs.getString("PHYSICAL_NAME"));
        field.setFieldType(FieldTypeManage.getType(rs.getString("FIELD_TYPE")));
        field.setCited(rs.getString("CITED"));
        String cites = rs.getString("CITES");
        field.setCites(cites == null || cites.isEmpty() ? null : cites.split(","));
        field.setDefaultValue(rs.getString("DEFAULT_VALUE"));
        field.setDecimalExtra(JSON.parseObject(rs.getString("DECIMAL_EXTRA"), DecimalExtra.class));
        field.setIntExtra(JSON.parseObject(rs.getString("INT_EXTRA"), IntExtra.class));
        field.setCiteExtra(JSON.parseObject(rs.getString("CITE_EXTRA"), CiteExtra.class));
        field.setSerialNumberExtra(JSON.parseObject(rs.getString("SERIAL_NUMBER_EXTRA"), SerialNumberExtra.class));
        field.setCreatable(rs.getBoolean("CREATABLE"));
        field.setModifiable(rs.getBoolean("MODIFIABLE"));
        field.setSystem(rs.getBoolean("SYSTEM"));
        field.setDatabaseField(true);
        return field;
    }
}
