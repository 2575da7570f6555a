/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.core;

import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.exception.PermissionException;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.permission.PermissionManage;
import com.dravovel.persistence.manage.FieldValues;
import com.dravovel.persistence.manage.Page;
import com.dravovel.persistence.manage.Record;
import com.dravovel.persistence.manage.query.BaseQuery;
import com.dravovel.persistence.manage.query.QueryCompiler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * 数据访问入口：实体查询、按 ID 读取、增删改
 */
public class LinkerDB {

    private static final Logger log = LoggerFactory.getLogger(LinkerDB.class);

    private static final Pattern JSON_CONTAINS = Pattern.compile("(?i)json_contains\\s*\\(");

    private final LinkerApplication application;

    /** 每个实体最近发出的 ID */
    private final Map<Integer, Long> lastIds = new HashMap<>();

    LinkerDB(LinkerApplication application) {
        this.application = application;
    }

    public BaseQuery query(String sql, Object... params) {
        return new BaseQuery(this, sql, params, true);
    }

    public BaseQuery queryNoPermission(String sql, Object... params) {
        return new BaseQuery(this, sql, params, false);
    }

    public List<Record> records(String sql, Object... params) {
        return query(sql, params).records();
    }

    public Record record(String sql, Object... params) {
        return query(sql, params).record();
    }

    public List<Object[]> arrays(String sql, Object... params) {
        return query(sql, params).arrays();
    }

    public Record find(ID id) {
        return find(id, true);
    }

    public Record find(ID id, boolean permission) {
        return findRecord(id, permission, true, false, "&*");
    }

    public Record find(ID id, String... fields) {
        return find(id, true, fields);
    }

    /**
     * 读取指定字段（一个参数可含逗号分隔的多个字段），可显示名的字段带显示名
     */
    public Record find(ID id, boolean permission, String... fields) {
        if (fields == null || fields.length == 0) {
            return find(id, permission);
        }
        Entity entity = MetadataHelper.checkAndGetEntity(id.getCode());
        List<String> names = new ArrayList<>();
        names.add(entity.getIdField().getName());
        for (String group : fields) {
            for (String name : group.split(",")) {
                Field field = MetadataHelper.checkAndGetField(entity, name.trim());
                names.add((MetadataHelper.isLabelField(field) ? "&" : "") + name.trim());
            }
        }
        return findRecord(id, permission, true, false, String.join(",", names));
    }

    public Record findForUpdate(ID id) {
        Record record = findRecord(id, false, false, true, "*");
        if (record != null) {
            record.keepOriginal();
        }
        return record;
    }

    /**
     * 修改前的完整记录（不检查权限与回收站；引用、单选的值为 ID，与新建时相同）
     */
    public Record findOriginal(ID id) {
        return findRecord(id, false, false, false, "*");
    }

    /**
     * 记录的显示名（名称字段的显示值）
     */
    public String label(ID id) {
        Entity entity = MetadataHelper.getEntity(id.getCode());
        if (entity == null) {
            return id.toString();
        }
        Field nameField = entity.getNameField();
        Record record = findRecord(id, false, false, false, (MetadataHelper.isLabelField(nameField) ? "&" : "") + nameField.getName());
        return record == null ? null : record.getName();
    }

    private Record findRecord(ID id, boolean permission, boolean checkRecycleBin, boolean forUpdate, String fields) {
        Entity entity = MetadataHelper.checkAndGetEntity(id.getCode());
        List<Record> records = execute("select " + fields + " from " + entity.getName() + " where "
                + entity.getIdField().getName() + " = ?", new Object[]{id}, permission, checkRecycleBin, forUpdate);
        return records.isEmpty() ? null : records.get(0);
    }

    public void insert(Record record) {
        insert(record, true);
    }

    public void insert(Record record, boolean permission) {
        Entity entity = record.getEntity();
        if (permission && !permissionManage().canInsert(record)) {
            throw new PermissionException("CREATE-" + entity.getName());
        }
        ID id = record.id();
        if (id == null) {
            id = nextId(entity);
            record.load(entity.getIdField().getName(), id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add("`" + entity.getIdField().getColumn() + "`");
        values.add(id.getValue());
        writableFields(record).forEach(field -> {
            columns.add("`" + field.getColumn() + "`");
            values.add(FieldValues.toJdbc(field, record.get(field.getName())));
        });
        nativeExecuteUpdate("INSERT INTO `" + entity.getTable() + "` (" + String.join(", ", columns) + ") VALUES ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")", values.toArray());
        record.clearModified();
    }

    public void update(Record record) {
        update(record, true);
    }

    /**
     * 只写修改过的字段；实体有权限控制时检查更新权限
     */
    public void update(Record record, boolean permission) {
        ID id = record.id();
        if (id == null) {
            throw new LinkerApplicationException("Cannot update a record without id");
        }
        if (permission && record.getEntity().isEnablePermissions() && !permissionManage().canUpdate(id)) {
            throw new PermissionException("UPDATE-" + id);
        }
        record.getOriginalRecord();
        Entity entity = record.getEntity();
        List<Field> fields = writableFields(record);
        if (fields.isEmpty()) {
            return;
        }
        List<Object> values = fields.stream().map(f -> FieldValues.toJdbc(f, record.get(f.getName()))).collect(Collectors.toList());
        values.add(id.getValue());
        nativeExecuteUpdate("UPDATE `" + entity.getTable() + "` SET "
                + fields.stream().map(f -> "`" + f.getColumn() + "` = ?").collect(Collectors.joining(", "))
                + " WHERE `" + entity.getIdField().getColumn() + "` = ?", values.toArray());
    }

    public void save(Record record) {
        if (record.id() == null) {
            insert(record);
        } else {
            update(record);
        }
    }

    public void delete(ID id) {
        delete(id, true);
    }

    public void delete(ID id, boolean permission) {
        if (permission && MetadataHelper.checkAndGetEntity(id.getCode()).isEnablePermissions() && !permissionManage().canDelete(id)) {
            throw new PermissionException("DELETE-" + id);
        }
        Entity entity = MetadataHelper.checkAndGetEntity(id.getCode());
        nativeExecuteUpdate("DELETE FROM `" + entity.getTable() + "` WHERE `" + entity.getIdField().getColumn() + "` = ?", id.getValue());
    }

    public int nativeExecuteUpdate(String sql, Object... params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    private List<Field> writableFields(Record record) {
        Entity entity = record.getEntity();
        return record.getModifiedFields().stream()
                .map(entity::getField)
                .filter(field -> field != null && field != entity.getIdField())
                .collect(Collectors.toList());
    }

    private synchronized ID nextId(Entity entity) {
        long base = entity.getEntityCode() * ID.CODE_FACTOR;
        List<Object[]> max = nativeList("SELECT MAX(`" + entity.getIdField().getColumn() + "`) FROM `" + entity.getTable()
                + "` WHERE `" + entity.getIdField().getColumn() + "` >= ? AND `" + entity.getIdField().getColumn() + "` < ?",
                new Object[]{base, base + ID.CODE_FACTOR});
        Object current = max.get(0)[0];
        long next = Math.max(current == null ? base + 1 : ((Number) current).longValue() + 1,
                lastIds.getOrDefault(entity.getEntityCode(), 0L) + 1);
        lastIds.put(entity.getEntityCode(), next);
        return ID.id(next);
    }

    private PermissionManage permissionManage() {
        return application.getPermissionManage();
    }

    private List<String> filters(Entity entity, boolean permission, boolean checkRecycleBin) {
        List<String> filters = new ArrayList<>();
        if (permission) {
            String filter = permissionManage().queryFilter(entity);
            if (filter != null) {
                filters.add(filter);
            }
        }
        if (checkRecycleBin && entity.isEnableRecycleBin() && entity.containField("deletedTime")) {
            filters.add("deletedTime is null");
        }
        return filters;
    }

    public List<Record> execute(String sql, Object[] params, boolean permission, boolean checkRecycleBin, Boolean forUpdate) {
        QueryCompiler compiler = new QueryCompiler(sql);
        String compiled = compiler.sql(filters(compiler.getEntity(), permission, checkRecycleBin), Boolean.TRUE.equals(forUpdate));
        return toRecords(compiler, rows(compiler, compiled, params));
    }

    public List<Object[]> executeArrays(String sql, Object[] params, boolean permission, boolean checkRecycleBin) {
        QueryCompiler compiler = new QueryCompiler(sql);
        return rows(compiler, compiler.sql(filters(compiler.getEntity(), permission, checkRecycleBin), false), params);
    }

    public Page<Record> executePage(String sql, Object[] params, boolean permission, boolean checkRecycleBin, int page, int pageSize) {
        QueryCompiler compiler = new QueryCompiler(sql);
        String compiled = compiler.sql(filters(compiler.getEntity(), permission, checkRecycleBin), false);
        long total = ((Number) nativeList("SELECT COUNT(*) FROM (" + compiled + ") t", params).get(0)[0]).longValue();
        if (page > 0 && pageSize > 0) {
            compiled += " LIMIT " + (long) (page - 1) * pageSize + ", " + pageSize;
        }
        return new Page<>(toRecords(compiler, rows(compiler, compiled, params)), total, page, pageSize);
    }

    private List<Record> toRecords(QueryCompiler compiler, List<Object[]> rows) {
        List<Record> records = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Record record = new Record(compiler.getEntity());
            for (int i = 0; i < row.length; i++) {
                record.load(compiler.getColumns().get(i).key, row[i]);
            }
            records.add(record);
        }
        return records;
    }

    /**
     * 执行并按字段类型转换，再补上显示名
     */
    private List<Object[]> rows(QueryCompiler compiler, String compiled, Object[] params) {
        List<QueryCompiler.Column> columns = compiler.getColumns();
        List<Object[]> rows = select(compiled, params, rs -> {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                Field field = columns.get(i).field;
                row[i] = field == null ? rs.getObject(i + 1) : FieldValues.read(field, rs, i + 1);
            }
            return row;
        });
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).label) {
                // 同一列中相同的值只查一次显示名
                Map<Object, Object> labelled = new HashMap<>();
                Field field = columns.get(i).field;
                for (Object[] row : rows) {
                    row[i] = row[i] == null ? null : labelled.computeIfAbsent(row[i], value -> FieldValues.withLabel(field, value));
                }
            }
        }
        return rows;
    }

    /**
     * 原生 SQL 查询
     */
    public List<Object[]> nativeList(String sql, Object[] params) {
        return select(sql, params, rs -> {
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        });
    }

    private List<Object[]> select(String sql, Object[] params, RowReader reader) {
        return withConnection(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(reader.read(rs));
                }
                return rows;
            }
        });
    }

    private PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        log.debug("SQL: {} {}", sql, params == null ? "" : Arrays.toString(params));
        PreparedStatement statement = connection.prepareStatement(exactJsonContains(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, FieldValues.param(params[i]));
        }
        return statement;
    }

    /**
     * MariaDB 的 JSON_CONTAINS 按 double 比较数字，17 位的 ID 会被判为相等；
     * 把两边 JSON 中的整数变成字符串后再比较，结果与 MySQL 相同
     */
    static String exactJsonContains(String sql) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        Matcher matcher = JSON_CONTAINS.matcher(sql);
        while (matcher.find(from)) {
            int depth = 0;
            int i = matcher.end();
            List<Integer> commas = new ArrayList<>();
            for (; i < sql.length() && depth >= 0; i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    i = sql.indexOf('\'', i + 1);
                } else if (c == '(' || c == ')') {
                    depth += c == '(' ? 1 : -1;
                } else if (c == ',' && depth == 0) {
                    commas.add(i);
                }
            }
            if (commas.isEmpty()) {
                break;
            }
            int end = commas.size() > 1 ? commas.get(1) : i - 1;
            out.append(sql, from, matcher.end())
                    .append(quoteNumbers(sql.substring(matcher.end(), commas.get(0)))).append(',')
                    .append(quoteNumbers(sql.substring(commas.get(0) + 1, end)));
            from = end;
        }
        return out.append(sql.substring(from)).toString();
    }

    private static String quoteNumbers(String json) {
        return "REGEXP_REPLACE(" + json + ", '(-?[0-9]+)', '\"\\\\1\"')";
    }

    private <T> T withConnection(ConnectionCallback<T> callback) {
        DataSource dataSource = application.getDataSource();
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            return callback.apply(connection);
        } catch (SQLException e) {
            throw new LinkerApplicationException("SQL error: " + e.getMessage());
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    private interface ConnectionCallback<T> {
        T apply(Connection connection) throws SQLException;
    }

    private interface RowReader {
        Object[] read(ResultSet rs) throws SQLException;
    }
}
