/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.persistence.manage.query;

import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把实体查询语言翻译成 SQL：实体名、字段名换成表名、列名；
 * &amp;field 取显示名，cite.field 取被引用记录的字段，{ … } 原样输出（其中 {{field}} 换成列）
 */
public class QueryCompiler {

    private static final String[] CLAUSES = {"select", "from", "where", "group", "having", "order", "limit"};

    /** 一个查询列 */
    public static class Column {
        public final String key;
        public final Field field;
        public boolean label;

        Column(String key, Field field, boolean label) {
            this.key = key;
            this.field = field;
            this.label = label;
        }
    }

    private final Entity entity;
    private final Map<String, String> joins = new LinkedHashMap<>();
    private final StringBuilder joinSql = new StringBuilder();
    private final List<Column> columns = new ArrayList<>();
    private final StringBuilder select = new StringBuilder();
    private final Map<String, List<String>> clauses;
    private final String originalWhere;

    public QueryCompiler(String query) {
        clauses = split(tokenize(query));
        List<String> from = clauses.get("from");
        if (from == null || from.isEmpty()) {
            throw new LinkerApplicationException("No entity in query: " + query);
        }
        entity = MetadataHelper.checkAndGetEntity(from.get(0).trim());
        compileSelect(clauses.getOrDefault("select", new ArrayList<>()));
        originalWhere = clauses.containsKey("where") ? translate(clauses.get("where")) : null;
    }

    public Entity getEntity() {
        return entity;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * @param filters 附加的过滤条件（实体查询语言），AND 到 where 中
     */
    public String sql(List<String> filters, boolean forUpdate) {
        List<String> conditions = new ArrayList<>();
        if (originalWhere != null) {
            conditions.add("(" + originalWhere + ")");
        }
        for (String filter : filters) {
            conditions.add("(" + translate(tokenize(filter)) + ")");
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(select);
        String rest = clause("group", "GROUP BY") + clause("having", "HAVING") + clause("order", "ORDER BY") + clause("limit", "LIMIT");
        sql.append(" FROM `").append(entity.getTable()).append("` t0").append(joinSql);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        sql.append(rest);
        return forUpdate ? sql.append(" FOR UPDATE").toString() : sql.toString();
    }

    private String clause(String name, String keyword) {
        List<String> tokens = clauses.get(name);
        if (tokens == null) {
            return "";
        }
        List<String> body = tokens;
        if (name.equals("group") || name.equals("order")) {
            body = tokens.subList(tokens.indexOf(tokens.stream().filter(t -> t.equalsIgnoreCase("by")).findFirst().orElse("")) + 1, tokens.size());
        }
        return " " + keyword + " " + translate(body);
    }

    private void compileSelect(List<String> tokens) {
        for (List<String> item : splitItems(tokens)) {
            String text = String.join("", item).trim();
            if (text.equals("*") || text.equals("&*")) {
                entity.getFields().forEach(field -> addColumn(field.getName(), field, text.equals("&*") && MetadataHelper.isLabelField(field),
                        column(field)));
            } else if (text.startsWith("&") && entity.containField(text.substring(1))) {
                Field field = entity.getField(text.substring(1));
                addColumn(field.getName(), field, MetadataHelper.isLabelField(field), column(field));
            } else if (entity.containField(text)) {
                Field field = entity.getField(text);
                addColumn(text, field, false, column(field));
            } else if (text.matches("[\\w]+\\.[\\w]+") && citedField(text) != null) {
                addColumn(text, citedField(text), false, resolve(text));
            } else {
                addColumn(text, null, false, translate(item));
            }
        }
    }

    private void addColumn(String key, Field field, boolean label, String expression) {
        for (Column column : columns) {
            if (field != null && column.key.equals(key)) {
                column.label |= label;
                return;
            }
        }
        if (select.length() > 0) {
            select.append(", ");
        }
        select.append(expression).append(" AS c").append(columns.size());
        columns.add(new Column(key, field, label));
    }

    private static String column(Field field) {
        return "t0.`" + field.getColumn() + "`";
    }

    private Field citedField(String path) {
        String[] parts = path.split("\\.", 2);
        Field cite = entity.getField(parts[0]);
        if (cite == null || cite.getFieldType() != FieldTypeManage.CITE) {
            return null;
        }
        return MetadataHelper.checkAndGetEntity(cite.getCited()).getField(parts[1]);
    }

    /**
     * 名称换成列；不是字段时返回 null
     */
    private String resolve(String name) {
        if (name.startsWith("&")) {
            Field field = entity.getField(name.substring(1));
            if (field == null) {
                return null;
            }
            if (field.getFieldType() == FieldTypeManage.CITE) {
                return resolve(field.getName() + "." + MetadataHelper.checkAndGetEntity(field.getCited()).getNameField().getName());
            }
            if (field.getFieldType() == FieldTypeManage.RADIO) {
                Entity dict = MetadataHelper.checkAndGetEntity("Dict");
                return "(SELECT d.`" + dict.getField("label").getColumn() + "` FROM `" + dict.getTable() + "` d WHERE d.`"
                        + dict.getIdField().getColumn() + "` = " + column(field) + ")";
            }
            return column(field);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Field cited = citedField(name);
            if (cited == null) {
                return null;
            }
            String citeName = name.substring(0, dot);
            String alias = joins.get(citeName);
            if (alias == null) {
                alias = "j" + joins.size();
                joins.put(citeName, alias);
                Entity citedEntity = MetadataHelper.checkAndGetEntity(entity.getField(citeName).getCited());
                joinSql.append(" LEFT JOIN `").append(citedEntity.getTable()).append("` ").append(alias)
                        .append(" ON ").append(alias).append(".`").append(citedEntity.getIdField().getColumn()).append("` = ")
                        .append(column(entity.getField(citeName)));
            }
            return alias + ".`" + cited.getColumn() + "`";
        }
        Field field = entity.getField(name);
        return field == null ? null : column(field);
    }

    private String translate(List<String> tokens) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.startsWith("{")) {
                out.append(translateNative(token.substring(1, token.length() - 1)));
            } else if (isWord(token) && !nextIs(tokens, i, "(")) {
                String column = resolve(token);
                out.append(column == null ? token : column);
            } else {
                out.append(token);
            }
        }
        return out.toString();
    }

    private String translateNative(String body) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (c == '\'' || c == '"') {
                int end = skipString(body, i);
                out.append(body, i, end);
                i = end;
            } else if (body.startsWith("{{", i)) {
                int end = body.indexOf("}}", i);
                String name = body.substring(i + 2, end).trim();
                String column = resolve(name);
                if (column == null) {
                    throw new LinkerApplicationException("Unknown field " + name + " of " + entity.getName());
                }
                out.append(column);
                i = end + 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isWord(String token) {
        char c = token.charAt(0);
        return Character.isLetter(c) || c == '_' || (c == '&' && token.length() > 1);
    }

    private static boolean nextIs(List<String> tokens, int i, String expected) {
        for (int j = i + 1; j < tokens.size(); j++) {
            if (!tokens.get(j).isBlank()) {
                return tokens.get(j).equals(expected);
            }
        }
        return false;
    }

    private static List<List<String>> splitItems(List<String> tokens) {
        List<List<String>> items = new ArrayList<>();
        List<String> current = new ArrayList<>();
        int depth = 0;
        for (String token : tokens) {
            depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
            if (depth == 0 && token.equals(",")) {
                items.add(current);
                current = new ArrayList<>();
            } else {
                current.add(token);
            }
        }
        if (!String.join("", current).isBlank()) {
            items.add(current);
        }
        return items;
    }

    /**
     * 按子句切分（括号外的关键字）
     */
    private static Map<String, List<String>> split(List<String> tokens) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        List<String> current = null;
        int depth = 0;
        for (String token : tokens) {
            depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
            String lower = token.toLowerCase();
            if (depth == 0 && isClause(lower) && !result.containsKey(lower)) {
                current = new ArrayList<>();
                result.put(lower, current);
            } else if (current != null) {
                current.add(token);
            }
        }
        List<String> from = result.get("from");
        if (from != null) {
            from.removeIf(String::isBlank);
        }
        return result;
    }

    private static boolean isClause(String word) {
        for (String clause : CLAUSES) {
            if (clause.equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 词法切分：空白、字符串、{原生}、单词（可带 &amp; 与 .）、数字、符号
     */
    static List<String> tokenize(String sql) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
            } else if (c == '\'' || c == '"') {
                i = skipString(sql, i);
            } else if (c == '{') {
                i = skipNative(sql, i);
            } else if (sql.startsWith("&*", i)) {
                i += 2;
            } else if (Character.isLetter(c) || c == '_' || (c == '&' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1)))) {
                i++;
                while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isDigit(c)) {
                while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
            } else if ((c == '>' || c == '<' || c == '!') && i + 1 < sql.length() && "=>".indexOf(sql.charAt(i + 1)) >= 0) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(sql.substring(start, i));
        }
        return tokens;
    }

    private static int skipString(String sql, int start) {
        char quote = sql.charAt(start);
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\\') {
                i += 2;
            } else if (c == quote && i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                i += 2;
            } else if (c == quote) {
                return i + 1;
            } else {
                i++;
            }
        }
        return i;
    }

    private static int skipNative(String sql, int start) {
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipString(sql, i);
            } else if (sql.startsWith("{{", i)) {
                int end = sql.indexOf("}}", i);
                i = end < 0 ? sql.length() : end + 2;
            } else if (c == '}') {
                return i + 1;
            } else {
                i++;
            }
        }
        return i;
    }
}
