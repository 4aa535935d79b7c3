package com.crm.rely.backend.core.entity.system.email;

import com.crm.rely.backend.core.constant.EmailSendEnum;

import java.util.Date;

import lombok.Data;

/**
 * One email handed to the CRM's email service.
 */
@Data
public class SysEmailSendEntity {

    /** 邮件内容 */
    private String content;
    /** 添加IP */
    private String addIp;
    /** 添加时间 */
    private Date addTime;
    /** 收件人, comma-separated */
    private String users;
    /** 主题 */
    private String subject;
    /** 邮件类型 */
    private EmailSendEnum emailSendEnum;
    /** 发件配置ID */
    private Long emailConfigId;

}
