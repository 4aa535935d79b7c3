/*
 * Row type filled by TradeDao.findMT4CloseTradeView, with one closed MT4 trade per instance.
 * Lombok @Data supplies getters, setters, equals, hashCode and toString. Prices, volume and money
 * amounts are Float, so they carry single-precision rounding. Every field is a wrapper type and
 * stays null when its column comes back empty.
 */
package com.crm.daily.confirmation.pojo.view;

import java.util.Date;

import lombok.Data;

@Data
public class MT4CloseTradeView {

    /**
     * 订单号
     */
    private Long ticket;

    /**
     * 账号
     */
    private Long login;


    /**
     * 类型
     */
    private Integer cmd;


    /**
     * 交易手数;成交量
     */
    private Float volume;

    /**
     * 成交品种;用于哪个品种的交易
     */
    private String symbol;

    /**
     * 开仓时间
     */
    private Date openTime;


    /**
     * 开仓价
     */
    private Float openPrice;


    /**
     * 平仓时间
     */
    private Date closeTime;


    /**
     * 平仓价
     */
    private Float closePrice;


    /**
     * 止损价格
     */
    private Float sl;


    /**
     * 止盈价格
     */
    private Float tp;


    /**
     * 手续费
     */
    private Float commission;


    /**
     * 隔夜利息
     */
    private Float swaps;


    /**
     * 盈亏
     */
    private Float profit;


}
