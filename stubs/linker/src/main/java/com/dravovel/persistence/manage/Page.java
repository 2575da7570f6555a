/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.persistence.manage;

import java.util.List;

/**
 * 分页结果
 */
public class Page<T> {

    private final List<T> rows;

    private final long total;

    private final int page;

    private final int pageSize;

    public Page(List<T> rows, long total, int page, int pageSize) {
        this.rows = rows;
        this.total = total;
        this.page = page;
        this.pageSize = pageSize;
    }

    public List<T> getRows() {
        return rows;
    }

    public long getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
