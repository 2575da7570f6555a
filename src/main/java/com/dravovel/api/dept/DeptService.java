/*
 * Builds the nested department tree by querying one level of children at a time and recursing into
 * each. It also overrides delete so that the fixed top-level department is skipped.
 */
package com.dravovel.api.dept;

import com.dravovel.core.LinkerDB;
import com.dravovel.dto.DeptNodeDTO;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.service.GeneralEntityService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("DeptService")
public class DeptService extends GeneralEntityService {

    /**
     * 顶级部门 id. 不能删除
     */
    public final static ID ROOT_DEPT = ID.id("10040000000000000");

    @Resource
    LinkerDB linkerDB;

    /**
     * Starts from departments whose parentDept is null, with permission control turned on.
     */
    public List<DeptNodeDTO> tree() {
        return tree(null, Boolean.TRUE);
    }

    /**
     * 查询，并构建树结构返回
     *
     * @param enablePermission 是否开启权限控制
     */
    public List<DeptNodeDTO> tree(ID deptId, boolean enablePermission) {
        List<Record> roots;
        if (deptId == null) {
            roots = linkerDB.query("select deptId, deptName from Dept where parentDept is null").permission(enablePermission).records();
        } else {
            roots = linkerDB.query("select deptId, deptName from Dept where parentDept = ?", deptId).permission(enablePermission).records();
        }

        List<DeptNodeDTO> tree = new ArrayList<>(roots.size());
        for (Record root : roots) {
            DeptNodeDTO deptNodeDTO = new DeptNodeDTO();
            deptNodeDTO.setDeptId(root.id().getValue());
            deptNodeDTO.setDeptName(root.getString("deptName"));

            List<DeptNodeDTO> children = tree(root.id(), enablePermission);
            // Leaves keep their children unset rather than receiving an empty list.
            if (!children.isEmpty()) {
                deptNodeDTO.setChildren(children);
            }
            tree.add(deptNodeDTO);
        }
        return tree;
    }

    @Override
    public void delete(ID id) {
        // Deleting the root returns silently with no error, so callers see nothing different.
        if (id.equals(ROOT_DEPT)) {
            return;
        }
        super.delete(id);
    }
}
