/*
 * Wires the database layer. Flyway migrations run first, then the application object is built from
 * the data source, a metadata factory and the RBAC permission manager, and the LinkerDB bean is
 * opened from it. A transaction manager and a metadata factory on the same data source are exposed
 * as well.
 */
package com.dravovel.system.configs;

import com.dravovel.core.LinkerApplication;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.factory.DefaultDataBaseMetaFactory;
import com.dravovel.metadata.factory.MetadataFactory;
import com.dravovel.program.permission.RBACPermissionManage;

import java.util.Collections;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 注入数据库
 */

@Configuration
public class LinkerDBConfig {

    private static final Logger log= LoggerFactory.getLogger(LinkerDBConfig.class);

    @Resource
    Flyway flyway;

    @Resource
    DataSource dataSource;

    @Resource
    RBACPermissionManage permissionManage;



    @Bean
    public LinkerDB linkerDB() {
        // Inside a @Configuration class this call goes through the Spring proxy, so it reuses the
        // singleton application bean instead of building and migrating a second one.
        return linkerApplication().open();
    }

    @Bean(name="linkerApplication")
    @DependsOn(value = "flyway")
    public LinkerApplication linkerApplication(){
        // Migrating here brings the schema up to date before the application is created on top of
        // it, and @DependsOn ensures the Flyway bean exists first.
        flyway.migrate();

        // This factory gets its own DefaultDataBaseMetaFactory instance, separate from the
        // databaseMetadataFactory bean declared below.
        LinkerMetadataFactory factory=new LinkerMetadataFactory(dataSource, Collections.singletonList(new DefaultDataBaseMetaFactory(dataSource)));
        return LinkerApplication.create(dataSource,factory,permissionManage);
    }


    @Bean
    public PlatformTransactionManager transactionManager(){
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public MetadataFactory databaseMetadataFactory(){
        return new DefaultDataBaseMetaFactory(dataSource);
    }





}
