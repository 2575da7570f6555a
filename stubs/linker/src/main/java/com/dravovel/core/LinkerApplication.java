/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.core;

import com.dravovel.metadata.factory.MetadataFactory;
import com.dravovel.metadata.manage.Metadata;
import com.dravovel.permission.PermissionManage;

import javax.sql.DataSource;

/**
 * 应用入口：持有数据源、元数据与权限管理
 */
public class LinkerApplication {

    private static volatile LinkerApplication instance;

    private final DataSource dataSource;

    private final MetadataFactory metadataFactory;

    private final PermissionManage permissionManage;

    private final LinkerDB linkerDB;

    private volatile Metadata metadata;

    private LinkerApplication(DataSource dataSource, MetadataFactory metadataFactory, PermissionManage permissionManage) {
        this.dataSource = dataSource;
        this.metadataFactory = metadataFactory;
        this.permissionManage = permissionManage;
        this.linkerDB = new LinkerDB(this);
    }

    public static LinkerApplication create(DataSource dataSource, MetadataFactory metadataFactory, PermissionManage permissionManage) {
        LinkerApplication application = new LinkerApplication(dataSource, metadataFactory, permissionManage);
        instance = application;
        application.reloadMetadata();
        return application;
    }

    public static LinkerApplication getInstance() {
        return instance;
    }

    public LinkerDB open() {
        return linkerDB;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void reloadMetadata() {
        metadata = metadataFactory.create();
    }

    /**
     * 重新加载一个实体的元数据
     */
    public void reloadMetaEntity(int entityCode) {
        metadataFactory.refreshEntity(entityCode, metadata);
    }

    DataSource getDataSource() {
        return dataSource;
    }

    PermissionManage getPermissionManage() {
        return permissionManage;
    }
}
