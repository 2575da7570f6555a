package com.dravovel.system.configs;

import org.springframework.context.annotation.Configuration;

@Configuration
public class BeansConfig  {

}
