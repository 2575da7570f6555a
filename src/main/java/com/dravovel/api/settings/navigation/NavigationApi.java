/*
 * Exposes the current user's navigation menu over HTTP under /api/settings/navigation. A GET
 * returns the menu that NavigationService resolves, and a POST stores a submitted menu and returns
 * the saved record's id. Both handlers only delegate to the service and pass its result to
 * R.success.
 */
package com.dravovel.api.settings.navigation;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.pojo.navigation.Navigation;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "导航")
@RestController
@RequestMapping("/api/settings/navigation")
public class NavigationApi {

    @Resource
    NavigationService navigationService;

    @ApiOperation("获取导航")
    @GetMapping("get")
    public R getNavigation(){
        Navigation navigation = navigationService.getNavigation();
        return R.success(navigation);
    }

    @ApiOperation("保存导航")
    @PostMapping("/save")
    public R save(@ApiParam("导航") @RequestBody Navigation navigation){
        // The user's existing stored menu is overwritten rather than a second one being added; see
        // NavigationService.save.
        ID id = navigationService.save(navigation);
        return R.success(id);
    }
}
