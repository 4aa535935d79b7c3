package com.crm.rely.backend.core.constant;

/**
 * Kinds of email sent through the email service.
 */
public enum EmailSendEnum {
    /** 账户每日确认单 */
    ACCOUNT_DAILY_CONFIRMATION_CN
}
