/*
 * Persists a panel component by converting it into a generic Record with RecordConverter and
 * passing that record to EntityService.createOrUpdate.
 */
package com.dravovel.api.settings.home;

import com.dravovel.pojo.home.PanelComponent;
import com.dravovel.program.service.EntityService;
import com.dravovel.system.components.RecordConverter;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PanelComponentService {

    @Resource
    EntityService entityService;
    @Resource
    RecordConverter recordConverter;

    public void save(PanelComponent component) {
        entityService.createOrUpdate(recordConverter.record(component));
    }

}
