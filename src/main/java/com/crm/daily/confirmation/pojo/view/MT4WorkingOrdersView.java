package com.crm.daily.confirmation.pojo.view;

import java.util.Date;

import lombok.Data;

/**
 * mt4 working订单试图类
 */
@Data
public class MT4WorkingOrdersView {

    /** 单号 */
    private Long ticket;
    /** 开仓时间 */
    private Date openTime;
    /** 买入/卖出方向 0:buy 1:sell */
    private Integer cmd;
    /** Lot */
    private Float volume;
    /** 交易产品 */
    private String symbol;
    /** 开仓价格 */
    private Float price;
    /** 止损 */
    private Float sl;
    /** 止盈 */
    private Float tp;
    /** 市场价格 */
    private Float marketPrice;
    /** 账号 */
    private Long login;
    
}
