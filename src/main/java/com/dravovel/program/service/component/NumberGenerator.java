/*
 * Produces a single-number component. It selects one rounded aggregate of the configured statistic
 * from the source entity, adding the parsed condition as a where clause when one is set. It
 * returns the raw first column of the first row.
 */
package com.dravovel.program.service.component;

import com.dravovel.core.LinkerDB;
import com.dravovel.pojo.component.DiagramYAxisField;
import com.dravovel.pojo.component.NumberOptions;
import com.dravovel.pojo.home.PanelComponent;
import com.dravovel.program.service.condition.ConditionService;
import com.dravovel.system.Beans;

import java.util.List;

public class NumberGenerator extends ComponentGenerator{

    private NumberOptions numberOptions;

    protected NumberGenerator(PanelComponent component) {
        super(component);
        this.numberOptions = component.getComponentConfig().getNumber();
    }

    @Override
    public Object generate() {
        DiagramYAxisField statisticsField = numberOptions.getStatisticsField();
        checkDiagramYAxisField(statisticsField);
        String query = "select " + buildYAxisFieldQuery(statisticsField) + " from " + component.getSourceEntity();
        if (component.getCondition() != null) {
            query += " where " + Beans.get(ConditionService.class).parse(component.getSourceEntity(), component.getCondition());
        }
        List<Object[]> arrays = Beans.get(LinkerDB.class).arrays(query);
        // The value is returned as the database gives it, possibly null, without the zero default
        // that the gauge applies.
        return arrays.get(0)[0];
    }
}
