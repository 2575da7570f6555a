/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.persistence.manage.query;

import com.dravovel.core.LinkerDB;
import com.dravovel.persistence.manage.Page;
import com.dravovel.persistence.manage.Record;

import java.util.List;

/**
 * 一次实体查询：权限、回收站开关与执行方式
 */
public class BaseQuery {

    private final LinkerDB linkerDB;

    private final String sql;

    private final Object[] params;

    private boolean permission;

    private boolean checkRecycleBin = true;

    public BaseQuery(LinkerDB linkerDB, String sql, Object[] params, boolean permission) {
        this.linkerDB = linkerDB;
        this.sql = sql;
        this.params = params == null ? new Object[0] : params;
        this.permission = permission;
    }

    public BaseQuery permission(boolean permission) {
        this.permission = permission;
        return this;
    }

    public BaseQuery checkRecycleBin(boolean checkRecycleBin) {
        this.checkRecycleBin = checkRecycleBin;
        return this;
    }

    public List<Record> records() {
        return linkerDB.execute(sql, params, permission, checkRecycleBin, null);
    }

    public Record record() {
        List<Record> records = records();
        return records.isEmpty() ? null : records.get(0);
    }

    public List<Object[]> arrays() {
        return linkerDB.executeArrays(sql, params, permission, checkRecycleBin);
    }

    public Page<Record> pagedRecords(int page, int pageSize) {
        return linkerDB.executePage(sql, params, permission, checkRecycleBin, page, pageSize);
    }

    /**
     * 把语句当作原生 SQL 执行
     */
    public List<Object[]> nativeList() {
        return linkerDB.nativeList(sql, params);
    }
}
