/*
 * Per-login totals from TradeDao.findMT4DwcView: the summed deposits and withdrawals in dw and the
 * summed credit, both held as Float.
 */
package com.crm.daily.confirmation.pojo.view;

import lombok.Data;

@Data
public class MT4DwcView {

    /**
     * 账户ID
     */
    private Long login;

    /**
     * 出入金总和
     */
    private Float dw;


    /**
     * 信用総和
     */
    private Float credit;

}
