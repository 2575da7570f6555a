/*
 * Handles panel component requests under /api/settings/panelComponent: it saves a component,
 * generates its output, and resolves the columns of a grid component. Saving goes to
 * PanelComponentService. Generation asks ComponentGeneratorFactory for a generator that matches
 * the posted component and returns what that generator produces. Column lookup first checks that
 * the component's grid configuration has columns, then passes them with the component's source
 * entity to GridColumnsService.
 */
package com.dravovel.api.settings.home;

import com.dravovel.api.settings.gridcolumns.GridColumnsService;
import com.dravovel.pojo.GridColumn;
import com.dravovel.pojo.R;
import com.dravovel.pojo.component.GridOptions;
import com.dravovel.pojo.home.ComponentConfig;
import com.dravovel.pojo.home.PanelComponent;
import com.dravovel.program.service.component.ComponentGenerator;
import com.dravovel.program.service.component.ComponentGeneratorFactory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 面板组件
 */
@RestController
@RequestMapping("/api/settings/panelComponent")
@Api(tags = "面板组件")
public class PanelComponentApi {

    @Resource
    PanelComponentService panelComponentService;
    @Resource
    GridColumnsService gridColumnsService;

    @PostMapping("save")
    @ApiOperation("保存面板组件")
    public R save(@RequestBody @ApiParam("面板组件") PanelComponent component) {
        panelComponentService.save(component);
        return R.success();
    }

    @PostMapping("generate")
    @ApiOperation("生成面板组件")
    public R generate(@RequestBody @ApiParam("面板组件") PanelComponent component) {
        // A generator is chosen anew for each request from the posted component, so no generator
        // state carries over between calls.
        ComponentGenerator generator = ComponentGeneratorFactory.generator(component);
        return R.success(generator.generate());
    }

    @PostMapping("getGridComponentColumns")
    @ApiOperation("获取表格组件列")
    public R getGridComponentColumns(@RequestBody @ApiParam("面板组件") PanelComponent component) {

        // The Optional chain gives null whenever the component, its config, its grid options or
        // its column list is null. For example, a component without componentConfig yields null
        // here instead of a NullPointerException.
        List<GridColumn> columns = Optional.ofNullable(component)
                .map(PanelComponent::getComponentConfig)
                .map(ComponentConfig::getGrid)
                .map(GridOptions::getColumns)
                .orElse(null);

        // A null list and an empty list are both rejected with InvalidParameterException, so
        // GridColumnsService never receives an empty column list.
        if (columns == null || columns.isEmpty()) {
            throw new InvalidParameterException("列表组件列显示不能为空");
        }

        // The component cannot be null at this point, because a null component would have produced
        // null columns and been rejected above.
        return R.success(gridColumnsService.getGridColumns(component.getSourceEntity(), columns));
    }

}
