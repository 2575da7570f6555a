/*
 * Routes record saves and deletes to an entity-specific GeneralEntityService. Spring injects every
 * GeneralEntityService bean into a map keyed by bean name. getEntityService picks the bean named
 * after the entity plus "Service", or else the one Beans.get returns. Each method forwards its
 * arguments unchanged to that service.
 */
package com.dravovel.program.service;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.system.Beans;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EntityService {
    private static final Logger log = LoggerFactory.getLogger(EntityService.class);

    @Resource
    Map<String, GeneralEntityService> entityServiceMap;

    @Resource
    QueryService queryService;

    public void createOrUpdate(Record record) {
        getEntityService(record.getEntity().getName()).createOrUpdate(record);
    }

    public void createOrUpdate(Record record, List<Record> details) {
        getEntityService(record.getEntity().getName()).createOrUpdate(record, details);
    }

    public void createOrUpdate(Record record, ID eventID) {
        getEntityService(record.getEntity().getName()).createOrUpdate(record, eventID);
    }

    public void createOrUpdate(Record record, ID eventID, boolean enablePermission) {
        getEntityService(record.getEntity().getName()).createOrUpdate(record, eventID, enablePermission);
    }

    /**
     * All deletes share one transaction; under Spring's default rules a runtime exception on any
     * id rolls back the earlier deletes.
     */
    @Transactional
    public void delete(ID[] ids) {
        // Null or empty arrays do nothing; the service is chosen from the first id's entity, so
        // all ids are expected to belong to that entity.
        if (ids != null && ids.length > 0) {
            Entity entity = MetadataHelper.getEntity(ids[0].getCode());
            GeneralEntityService entityService = getEntityService(entity.getName());
            for (ID id : ids) {
                entityService.delete(id);
            }
        }
    }

    @Transactional
    public void delete(String entityName, ConditionEntry filter) {
        // Only ids are queried; each matching record is then deleted one by one through the
        // service for entityName.
        queryService.queryOnlyId(entityName, filter)
                .forEach(record -> getEntityService(entityName).delete(record.id()));
    }

    public void createOrUpdateBefore(Record record) {
        getEntityService(record.getEntity().getName()).createOrUpdateBefore(record);
    }

    public void createOrUpdateAfter(Record record, boolean isCreate) {
        getEntityService(record.getEntity().getName()).createOrUpdateAfter(record, isCreate);
    }

    private GeneralEntityService getEntityService(String entityName) {
        // For entity name "Order" the key is "OrderService"; when no bean has that name, the
        // generic service is used.
        return entityServiceMap.getOrDefault(entityName + "Service", Beans.get(GeneralEntityService.class));
    }


}
