/*
 * Builds metadata by loading a JSON resource from the classpath through the default resource
 * factory, then merging each delegate factory's result into it in list order. Entity refreshes are
 * passed on to every delegate in the same order.
 */
package com.dravovel.system.configs;

import com.dravovel.metadata.factory.DefaultResourceMetadataFactory;
import com.dravovel.metadata.factory.MetadataFactory;
import com.dravovel.metadata.manage.Metadata;

import java.io.InputStream;
import java.util.List;

import javax.sql.DataSource;

class LinkerMetadataFactory implements MetadataFactory {

    private List<MetadataFactory> factories;

    private DataSource dataSource;

    public LinkerMetadataFactory(DataSource dataSource,List<MetadataFactory> factories){
        this.dataSource=dataSource;
        this.factories=factories;
    }

    @Override
    public Metadata create() {

        // The path is resolved from the classpath root by the class loader.
        InputStream resourceAsStream =getClass().getClassLoader().getResourceAsStream("linker-metadata.json");
        Metadata linkerResourceMetadata= new DefaultResourceMetadataFactory().create(resourceAsStream);
        // The resource metadata is the merge target, so each delegate's result is added on top of
        // it.
        factories.forEach(metadataFactory -> linkerResourceMetadata.merge(metadataFactory.create()));
        return linkerResourceMetadata;
    }

    @Override
    public void refreshEntity(int entityCode,Metadata metadata) {
        factories.forEach(metadataFactory -> metadataFactory.refreshEntity(entityCode,metadata));
    }
}
