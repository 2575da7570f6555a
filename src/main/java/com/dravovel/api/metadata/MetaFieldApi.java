/*
 * Exposes REST endpoints under /api/metafield for listing, cascading, saving and deleting an
 * entity's metadata fields, and for listing field types. Most handlers pass their request
 * parameters to the injected MetaFieldService and wrap its result in R.success. The exceptions are
 * formulaFields and types, which read MetadataHelper and FieldTypeManage directly.
 */
package com.dravovel.api.metadata;

import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.dto.FieldTypeDTO;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.pojo.R;
import com.dravovel.pojo.metadata.MetaFieldFilter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metafield")
@Api(tags = "元字段")
public class MetaFieldApi {
    
    /**
     * Spring injects this service by field injection; every handler except formulaFields and types
     * depends on it.
     */
    @Autowired
    MetaFieldService fieldService;
    
    @PostMapping(value = "/list")
    @ApiOperation("获取元字段列表")
    public R getFields(@RequestParam @ApiParam("元实体名称")String entityName,
            @RequestBody(required = false) @ApiParam("字段过滤条件")MetaFieldFilter fieldFilter) {
        
        // The body is optional, so fieldFilter may be null, and it is passed to the service
        // unchanged.
        return R.success(fieldService.getFields(entityName,fieldFilter));
    }
    
    //级联字段
    @GetMapping(value = "/getCascadeFields")
    @ApiOperation("获取级联字段")
    public R getCascadeFields(@RequestParam @ApiParam("元实体名称")String entityName) {
        
        return R.success(fieldService.getCascadeFields(entityName));
    }
    
    @GetMapping("/formulaFields")
    @ApiOperation("获取可以作为公式参与计算的字段")
    public R formulaFields(@RequestParam @ApiParam("元实体code") int entityCode,
            @RequestParam(required = false) @ApiParam("当前字段") String field) {
        
        // Keeps only fields whose type is the DECIMAL or INT constant, compared by reference, and
        // drops the field named by the field parameter. When field is omitted it is null, so no
        // field is dropped by name. For example, with fields price (DECIMAL), qty (INT) and title
        // (text) and field=price, only qty is returned.
        List<FieldInfoDTO> list = MetadataHelper.checkAndGetEntity(entityCode).getFields().stream()
                .filter(f -> !f.getName().equals(field)
                        && (f.getFieldType()==FieldTypeManage.DECIMAL || f.getFieldType()==FieldTypeManage.INT))
                .map(FieldInfoDTO::new)
                .collect(Collectors.toList());

        return R.success(list);
    }
    
    @PostMapping(value = "/save")
    @ApiOperation("保存元字段")
    public R saveField(@RequestBody @ApiParam("字段信息")FieldInfoDTO fieldInfoDTO) {
        
        return R.success(fieldService.saveField(fieldInfoDTO));
    }
    
    @DeleteMapping(value = "/delete")
    @ApiOperation("删除字段")
    public R deleteField(@RequestParam @ApiParam("字段名") String name, 
            @RequestParam @ApiParam("实体code") int entityCode) {
        
        // The service takes entityCode first, the reverse of the request parameter order.
        return R.success(fieldService.deleteField(entityCode, name));
    }
    
    @GetMapping("types")
    @ApiOperation("获取字段类型")
    public R types() {
        
        // Reduces each registered field type to its name and label.
        return R.success(FieldTypeManage.getAllTypes().stream().map(fieldType -> new FieldTypeDTO(fieldType.getName(),fieldType.getLabel())));
    }

}
