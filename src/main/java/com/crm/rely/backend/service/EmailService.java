package com.crm.rely.backend.service;

import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Feign client of the CRM's email service.
 */
@FeignClient(name = "crm-email-service")
public interface EmailService {

    /**
     * 发送邮件
     *
     * @param entity
     */
    @RequestMapping(method = RequestMethod.POST, value = "/email/send")
    void sendEmail(@RequestBody SysEmailSendEntity entity);

}
