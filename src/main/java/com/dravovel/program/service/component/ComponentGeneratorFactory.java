/*
 * Chooses a generator subclass from the component's type string. The number and gauge types get
 * their own generators, and every other type, including unknown ones, falls back to
 * DiagramGenerator.
 */
package com.dravovel.program.service.component;

import com.dravovel.pojo.home.PanelComponent;

public class ComponentGeneratorFactory {


    /**
     * 生成器
     *
     * @param component 面板组件
     * @return ComponentGenerator
     */
    public static ComponentGenerator generator(PanelComponent component) {
        // A null type makes the string switch throw NullPointerException.
        switch (component.type) {
            // 数值型
            case "number": {
                return new NumberGenerator(component);
            }
            // 仪表盘
            case "gauge": {
                return new GaugeGenerator(component);
            }
            // 其他
            default: {
                return new DiagramGenerator(component);
            }
        }
    }

}
