package com.crm.daily.confirmation.pojo.view;

import lombok.Data;

/**
 * MT4 account row with the CRM's customer details and the account's balances.
 */
@Data
public class MT4CustomView {

    /**
     * CRM交易账户ID
     */
    private Long id;

    /**
     * 账号
     */
    private Long login;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 通知邮箱
     */
    private String noticeEmail;

    /**
     * 国家
     */
    private String country;

    /**
     * With middle and lastName this makes the statement's name. A null middle is skipped ("Ann
     * Lee"). Country cn gives last, middle, first with no spaces ("ZhangXiaoWei").
     */
    private String firstName;

    private String middle;

    private String lastName;

    /**
     * 余额
     */
    private Float balance;

    /**
     * 上期余额
     */
    private Float prevbalance;

    /**
     * 信用
     */
    private Float credit;

    /**
     * 净值
     */
    private Float equity;

    /**
     * 保证金
     */
    private Float marginRequirement;

    /**
     * 可用保证金
     */
    private Float availableMargin;

}
