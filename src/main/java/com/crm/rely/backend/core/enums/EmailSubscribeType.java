package com.crm.rely.backend.core.enums;

/**
 * Email subscriptions that an account can leave through the unsubscribe link.
 */
public enum EmailSubscribeType {
    /** 每日确认单 */
    DAILY_CONFIRMATION("daily_confirmation");

    /**
     * The value of the unsubscribe link's type parameter, e.g. daily_confirmation.
     */
    private final String code;

    EmailSubscribeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
