/*
 * Builds the field list for an entity in two passes: first the entity's own fields, then, when
 * crossTable is set, the fields of each entity that a reference field points to, named with that
 * reference field as a prefix.
 */
package com.dravovel.api.settings.customconditions;

import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomConditionsService {

    //获取实体名及引用字段的所指向实体的字段信息
    public List<FieldInfoDTO> getFields(String entityName, boolean crossTable) {
        List<FieldInfoDTO> fields = new ArrayList<>();
        for(Field field : MetadataHelper.getEntity(entityName).getFields()){
            fields.add(new FieldInfoDTO(field));
        }
        if (crossTable){
            // Only the cite fields of the starting entity are expanded. The cited entity's own
            // cite fields are added as plain prefixed entries, so expansion goes one level deep.
            List<Field> citeFields = MetadataHelper.getFields(entityName, field_ -> field_.getFieldType() == FieldTypeManage.CITE);
            for (Field field : citeFields){
                String cited = field.getCited();
                for(Field crossField : MetadataHelper.getEntity(cited).getFields()){
                    FieldInfoDTO fieldInfo = new FieldInfoDTO(crossField);
                    // For a cite field customer labelled 客户 whose target has name labelled 名称, the
                    // entry becomes customer.name with label 客户.名称. The cite field itself also
                    // stays in the list from the first loop.
                    fieldInfo.setName(field.getName() + "." + crossField.getName());
                    fieldInfo.setLabel(field.getLabel() + "." + crossField.getLabel());
                    fields.add(fieldInfo);
                }
            }
        }
        return fields;
    }

}
