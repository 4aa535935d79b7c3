package com.crm.rely.backend.core.pojo.view;

/**
 * Trade account view; only named by TradeAccountDao.findAllNewByPlatform.
 */
public class TradeAccountView {
}
