/*
 * Publishes Swagger 2 API documentation through springfox, giving the docs page a title, a
 * description and a version.
 */
package com.dravovel.system.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
public class SwaggerConfig {
    @Bean
    public Docket api() {
        return   new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(new ApiInfoBuilder().title("Linker后台接口文档")
                        .description("灵科")
                        .version("1.0")
                        .build())
                .select()
                //为当前包路径
                .apis(RequestHandlerSelectors.basePackage("com.dravovel.api"))
                .paths(PathSelectors.any())
                .build()
                ;
    }
}
