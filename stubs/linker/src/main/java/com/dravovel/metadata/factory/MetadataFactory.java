/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.factory;

import com.dravovel.metadata.manage.Metadata;

/**
 * 元数据工厂
 */
public interface MetadataFactory {

    Metadata create();

    /**
     * 重新读取一个实体，更新到 metadata 中
     */
    void refreshEntity(int entityCode, Metadata metadata);
}
