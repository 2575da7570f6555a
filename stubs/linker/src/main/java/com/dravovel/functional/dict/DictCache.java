/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.functional.dict;

import com.dravovel.core.LinkerApplication;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.persistence.manage.Record;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 单选字段的选项，保存在 Dict 实体中（一行一个选项，行 ID 即选项值）
 */
public final class DictCache {

    private static final DictCache INSTANCE = new DictCache();

    private final Map<String, List<DictOption>> cache = new ConcurrentHashMap<>();

    private DictCache() {
    }

    public static DictCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return 选项副本，调用方可修改后交回 saveOptions
     */
    public List<DictOption> getOptions(int entityCode, String field) {
        List<DictOption> options = cache.computeIfAbsent(entityCode + "#" + field, key -> db()
                .queryNoPermission("select dictId, label from Dict where entityCode = ? and fieldName = ? order by dictId", entityCode, field)
                .records().stream()
                .map(record -> new DictOption(record.id().getValue(), record.getString("label")))
                .collect(Collectors.toList()));
        return options.stream().map(option -> new DictOption(option.getValue(), option.getLabel())).collect(Collectors.toList());
    }

    /**
     * 保存选项：没有值的选项分配新 ID，不再出现的选项删除
     */
    public synchronized void saveOptions(int entityCode, String field, List<DictOption> options) {
        LinkerDB db = db();
        // 选项值不一定带 Dict 的实体编码（如分类类型用时间戳），按实体与字段整体删除
        Entity dict = MetadataHelper.checkAndGetEntity("Dict");
        db.nativeExecuteUpdate("DELETE FROM `" + dict.getTable() + "` WHERE `" + dict.getField("entityCode").getColumn() + "` = ? AND `"
                + dict.getField("fieldName").getColumn() + "` = ?", entityCode, field);
        for (DictOption option : options) {
            Record record = new Record("Dict");
            if (option.getValue() != null) {
                record.set(record.getEntity().getIdField().getName(), ID.id(option.getValue()));
            }
            record.setInt("entityCode", entityCode);
            record.setString("fieldName", field);
            record.setString("label", option.getLabel());
            db.insert(record, false);
            option.setValue(record.id().getValue());
        }
        cache.remove(entityCode + "#" + field);
    }

    public DictOption getOption(int entityCode, String field, String label) {
        return getOptions(entityCode, field).stream().filter(option -> option.getLabel().equals(label)).findFirst().orElse(null);
    }

    public DictOption getOption(Field field, ID value) {
        return getOptions(field.getEntityCode(), field.getName()).stream()
                .filter(option -> option.getValue().equals(value.getValue())).findFirst().orElse(null);
    }

    private static LinkerDB db() {
        return LinkerApplication.getInstance().open();
    }
}
