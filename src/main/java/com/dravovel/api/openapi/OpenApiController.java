/*
 * Serves entity data over HTTP under /open/api, with each handler passing its input to a service
 * or to LinkerDB and wrapping the outcome in R. Saving splits one incoming JSON object into a
 * master record and its detail records, then hands both to EntityService in a single call.
 * Deletion accepts several IDs at once.
 */
package com.dravovel.api.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.generic.GenericEntityService;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.QueryParam;
import com.dravovel.pojo.R;
import com.dravovel.program.service.EntityService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/open/api")
@Api(tags = "对外开放数据接口")
public class OpenApiController {

    @Resource
    private GenericEntityService genericEntityService;

    @Resource
    private EntityService entityService;

    @Resource
    private LinkerDB linkerDB;

    @PostMapping("/{entity}/list")
    @ApiOperation("分页查询实体数据")
    public R list(@PathVariable @ApiParam("实体名") String entity, @RequestBody @ApiParam("查询参数") QueryParam queryParam) {
        // The entity name comes from the path, and all paging and filtering options come from the
        // request body; the page is returned as GenericEntityService builds it.
        return R.success(genericEntityService.pageList(entity, queryParam));
    }

    @GetMapping("/record")
    @ApiOperation("获取单条记录")
    public R get(@RequestParam @ApiParam("记录ID") ID id) {
        Record record = linkerDB.find(id);
        // A missing record yields an error R with code 404 instead of a success with empty data.
        if (record == null) {
            return R.error(404, "记录不存在");
        }
        return R.success(record);
    }

    @PostMapping("/record/save")
    @ApiOperation("新建或更新记录")
    public R save(@RequestBody @ApiParam("记录数据") String dataStr) {
        JSONObject data = JSON.parseObject(dataStr);
        List<Record> detailRecords = new ArrayList<>();
        // DETAILS is removed from the map before the master Record is built, so the detail array
        // never becomes a field of the master record; each element must be a JSON object or the
        // cast fails.
        if (data.containsKey("DETAILS")) {
            for (Object o : (List) data.remove("DETAILS")) {
                detailRecords.add(new Record((JSONObject) o));
            }
        }
        Record record = new Record(data);
        entityService.createOrUpdate(record, detailRecords);
        // The id is read only after createOrUpdate has run.
        return R.success(record.id());
    }

    @DeleteMapping("/record/delete")
    @ApiOperation("删除记录")
    public R delete(@RequestParam @ApiParam("记录ID数组") ID[] ids) {
        entityService.delete(ids);
        return R.success();
    }
}
