/*
 * Boots the daily confirmation service as a Spring Boot application with scheduled jobs turned on.
 * MyBatis mappers are picked up from the dao package, the service registers as a Eureka client,
 * Feign clients are built from interfaces under com.crm.rely.backend.service, and entities are
 * scanned from the shared table package.
 */
package com.crm.daily.confirmation;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
// 开启定时任务
@EnableScheduling
// 扫描Mybatis映射文件目录
@MapperScan("com.crm.daily.confirmation.dao")
// 开启Eureka客户端
@EnableEurekaClient
// 开启Feign组件
@EnableFeignClients(basePackages = "com.crm.rely.backend.service")
// 扫描实体类sql表目录
@EntityScan("com.crm.rely.backend.core.pojo.table")
public class CrmDailyConfirmationApplication {

    public static void main(String[] args) {
        SpringApplication.run(CrmDailyConfirmationApplication.class, args);
    }

}
