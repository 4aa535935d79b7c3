package com.crm.rely.backend.core.pojo.table;

/**
 * A row of the trade history tables; only named by TradeDao.saveInBatch.
 */
public class TradeHistoryTable {
}
