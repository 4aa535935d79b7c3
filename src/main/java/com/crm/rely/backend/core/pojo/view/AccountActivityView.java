package com.crm.rely.backend.core.pojo.view;

/**
 * Account activity view; only named by TradeDao.findMaxBetweenDateAndPlatform.
 */
public class AccountActivityView {
}
