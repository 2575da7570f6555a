/*
 * Exposes REST endpoints under /api/subject for managing subject types and the subject entries
 * organised into a tree. Each handler passes its request parameters or body to SubjectService
 * unchanged, then wraps the outcome in R.success, returning either the service's data or an empty
 * success result. The handlers keep no state of their own, so paging through children, building
 * the tree and the rules for what may be deleted all live in the service.
 */
package com.dravovel.api.subject;

import com.dravovel.dto.SubjectDTO;
import com.dravovel.dto.SubjectNodeDTO;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 分类接口类
 */
@RestController
@RequestMapping("/api/subject")
@Api(tags = "分类管理")
public class SubjectApi {
    /**
     * Receives every call made by these endpoints.
     */
    @Resource SubjectService subjectService;

    /**
     * 获取所有分类类型
     * @return 类型选项列表
     */
    @GetMapping("/types")
    @ApiOperation("获取所有分类类型")
    public R listSubjectTypes() {
        List<DictOption> types = subjectService.listSubjectTypes();
        return R.success(types);
    }

    /**
     * 添加分类类型
     * @param label 类型名称
     * @return 成功消息
     */
    @PostMapping("/type")
    @ApiOperation("添加分类类型")
    public R addSubjectType(@RequestParam @ApiParam("类型名称") String label) {
        // The new type's value is produced by the service, so the response carries no data.
        subjectService.addSubjectType(label);
        return R.success();
    }

    /**
     * 修改分类类型
     * @param value 类型值
     * @param label 类型名称
     * @return 成功消息
     */
    @PutMapping("/type")
    @ApiOperation("修改分类类型")
    public R updateSubjectType(@RequestParam @ApiParam("类型值") Long value,
                              @RequestParam @ApiParam("类型名称") String label) {
        // value picks out the existing type, and only its label is replaced.
        subjectService.updateSubjectType(value, label);
        return R.success();
    }

    /**
     * 删除分类类型
     * @param value 类型值
     * @return 成功消息
     */
    @DeleteMapping("/type")
    @ApiOperation("删除分类类型")
    public R deleteSubjectType(@RequestParam @ApiParam("类型值") Long value) {
        subjectService.deleteSubjectType(value);
        return R.success();
    }

    /**
     * 添加或修改分类条目
     * @param subjectDTO 分类DTO
     * @return 分类ID
     */
    @PostMapping("/save")
    @ApiOperation("添加或修改分类条目")
    public R saveSubject(@RequestBody @ApiParam("分类信息") SubjectDTO subjectDTO) {
        // One endpoint covers both create and update, and the service decides which applies from
        // the DTO.
        ID subjectId = subjectService.saveSubject(subjectDTO);
        // Returns the raw value held inside the ID, not the ID wrapper itself.
        return R.success(subjectId.getValue());
    }

    /**
     * 根据父类条目获取子类条目
     * @param parentSubjectId 父级分类ID，为空则获取根分类
     * @return 子类列表
     */
    @GetMapping("/children")
    @ApiOperation("根据父类条目获取子类条目")
    public R getChildrenByParent(@RequestParam(required = false) @ApiParam("父级分类ID") Long parentSubjectId) {
        // A missing query parameter binds to null, which the service takes as a request for root
        // subjects.
        List<SubjectNodeDTO> children = subjectService.getChildrenByParent(parentSubjectId);
        return R.success(children);
    }

    /**
     * 获取分类树
     * @param type 分类类型，为空则获取所有
     * @return 分类树
     */
    @GetMapping("/tree")
    @ApiOperation("获取分类树")
    public R getSubjectTree(@RequestParam(required = false) @ApiParam("分类类型") Long type) {
        // A null type is passed straight through to the service.
        List<SubjectNodeDTO> tree = subjectService.getSubjectTree(type);
        return R.success(tree);
    }

    /**
     * 删除分类条目
     * @param subjectId 分类ID
     * @return 成功消息
     */
    @DeleteMapping("/delete")
    @ApiOperation("删除分类条目")
    public R deleteSubject(@RequestParam @ApiParam("分类ID") Long subjectId) {
        // The raw Long is wrapped with ID.id before the service is called, since delete takes an
        // ID.
        subjectService.delete(ID.id(subjectId));
        return R.success();
    }
}
