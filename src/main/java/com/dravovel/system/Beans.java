/*
 * Exposes the Spring application context through static lookups, so code outside managed beans can
 * fetch a bean by type, or by name and type. Spring hands over the context through
 * setApplicationContext, and until then the static field is null, so any get call made earlier
 * fails.
 */
package com.dravovel.system;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态获取 Spring Bean
 * <p>
 * 实现 BeanFactoryPostProcessor 使其先于普通 Bean 创建，其它 Bean 初始化时即可使用
 */
@Component
public class Beans implements ApplicationContextAware, BeanFactoryPostProcessor {

    /**
     * Static so that the static get methods can reach it.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    public static <T> T get(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public static <T> T get(String name, Class<T> type) {
        return applicationContext.getBean(name, type);
    }
}
