/*
 * REST controller under /api/metaentity that reads, lists, groups, saves and deletes metadata
 * entities. Each handler delegates to MetaEntityService and wraps the result in R.success, or in
 * R.error when the label is missing on save.
 */
package com.dravovel.api.metadata;

import com.dravovel.core.LinkerApplication;
import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.pojo.R;
import com.dravovel.pojo.metadata.MetaEntityFilter;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.LinkedList;
import java.util.function.Predicate;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/metaentity")
@Api(tags = "元数据")
public class MetaEntityApi {

    @Resource
    LinkerApplication linkerApplication;
    @Autowired
    MetaEntityService metaEntityService;

    @GetMapping("/info")
    @ApiOperation("获取元实体数据信息")
    public R getInfo(@RequestParam @ApiParam("元实体名称") String entityName) {
        // A comma-separated name returns a list of entity infos in request order. A single name
        // returns one entity info rather than a list.
        if (entityName.contains(",")) {
            String[] entityNames = entityName.split(",");
            var entityInfoDTOS = new LinkedList<EntityInfoDTO>();
            for (String _entityName : entityNames) {
                entityInfoDTOS.add(metaEntityService.entityInfo(_entityName));
            }
            return R.success(entityInfoDTOS);
        } else {
            return R.success(metaEntityService.entityInfo(entityName));
        }
    }

    @PostMapping("/list")
    @ApiOperation("获取元实体列表")
    public R list(@RequestBody(required = false) MetaEntityFilter queryParam) {
        // Without a request body, only customizable entities are listed.
        Predicate<Entity> predicate = Entity::isCustomizable;
        if (queryParam != null) {
            // The approval filter applies only when the flag is sent; a null flag leaves approval
            // unconstrained.
            if (queryParam.getEnableApproval() != null) {
                predicate = predicate.and(entity -> queryParam.getEnableApproval() == entity.isEnableApproval());
            }
            // When a body is present, the entity's customizable flag must also equal the filter's
            // flag.
            predicate = predicate.and(entity -> queryParam.isCustomizable() == entity.isCustomizable());
        }
        var list = metaEntityService.list(predicate);
        // Entities named in applyEntities are appended after the filtered ones, one lookup per
        // comma-separated name, whether or not they passed the predicate.
        if (queryParam != null && queryParam.getApplyEntities() != null) {
            for (String entityName : queryParam.getApplyEntities().split(",")) {
                list.add(metaEntityService.entityInfo(entityName));
            }
        }
        return R.success(list);
    }

    @PostMapping("/groupList")
    @ApiOperation("获取元实体列表，根据首字母分组")
    public R groupList() {
        return R.success(metaEntityService.groupList(Entity::isCustomizable));
    }

    @PostMapping("/save")
    @ApiOperation("保存元实体")
    public R saveEntity(@RequestBody @ApiParam("元实体信息") EntityInfoDTO entityInfoDTO) {
        // A null or empty label is rejected with an error response, and nothing is saved.
        if (StringUtils.isEmpty(entityInfoDTO.getLabel())) {
            return R.error("模块显示名称label不能为空");
        }
        return R.success(metaEntityService.saveEntity(entityInfoDTO));
    }

    @DeleteMapping("/delete")
    @ApiOperation("删除元实体")
    public R deleteEntity(@RequestParam @ApiParam("元实体code") int entityCode) {
        return R.success(metaEntityService.deleteEntity(entityCode));
    }
}
