/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage;

import com.dravovel.metadata.manage.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全部实体的元数据
 */
public class Metadata {

    private final Map<Integer, Entity> entitiesByCode = new ConcurrentHashMap<>();

    private final Map<String, Entity> entitiesByName = new ConcurrentHashMap<>();

    public void addEntity(Entity entity) {
        removeEntity(entity.getEntityCode());
        entitiesByCode.put(entity.getEntityCode(), entity);
        entitiesByName.put(entity.getName(), entity);
    }

    public void removeEntity(int entityCode) {
        Entity old = entitiesByCode.remove(entityCode);
        if (old != null) {
            entitiesByName.remove(old.getName());
        }
    }

    public Entity getEntity(int entityCode) {
        return entitiesByCode.get(entityCode);
    }

    public Entity getEntity(String name) {
        return name == null ? null : entitiesByName.get(name);
    }

    public Collection<Entity> getEntities() {
        return new ArrayList<>(entitiesByCode.values());
    }

    /**
     * 合并另一份元数据：新实体加入，已有实体（如系统实体）并入其扩展字段
     */
    public void merge(Metadata other) {
        for (Entity entity : other.getEntities()) {
            Entity existing = getEntity(entity.getEntityCode());
            if (existing == null) {
                if (entity.getName() != null) {
                    addEntity(entity);
                }
            } else {
                entity.getFields().forEach(existing::addField);
            }
        }
    }
}
