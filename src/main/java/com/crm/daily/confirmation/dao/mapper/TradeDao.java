/*
 * MyBatis mapper over per-platform trade data. createTradeTable and saveInBatch both take a
 * platform name and a year-month string ym: the first creates a trade table for that month and
 * platform, and the second inserts a list of TradeHistoryTable rows for the same pair. The read
 * queries take a BaseIbReportListEntity filter and return the pieces of a statement: closed
 * trades, open trades, deposit/withdrawal and credit sums, and working orders. A further query
 * returns account activity for a date span on one platform.
 */
package com.crm.daily.confirmation.dao.mapper;

import com.crm.daily.confirmation.pojo.view.MT4CloseTradeView;
import com.crm.daily.confirmation.pojo.view.MT4DwcView;
import com.crm.daily.confirmation.pojo.view.MT4OpenTradeView;
import com.crm.daily.confirmation.pojo.view.MT4WorkingOrdersView;
import com.crm.rely.backend.core.entity.base.BaseIbReportListEntity;
import com.crm.rely.backend.core.pojo.table.TradeHistoryTable;
import com.crm.rely.backend.core.pojo.view.AccountActivityView;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface TradeDao {


    /**
     * 保存
     *
     * @param errorList
     * @param platform
     * @param ym
     */
    void saveInBatch(@Param("list") List<TradeHistoryTable> errorList, @Param("platform") String platform, @Param("ym") String ym);


    /**
     * 查询最大插入时间
     *
     * @param minDay
     * @param maxDay
     * @param platform
     * @return
     */
    List<AccountActivityView> findMaxBetweenDateAndPlatform(@Param("startDate") Date minDay,
                                                            @Param("endDate") Date maxDay,
                                                            @Param("platform") String platform);


    /**
     * 创建原始的crm_trade表
     *
     * @param ym
     */
    void createTradeTable(@Param("ym") String ym, @Param("platform") String platform);


    /**
     * 查询平台指定日期内的交易记录（去除了订单记录）
     *
     * @param base
     * @return
     */
    List<MT4CloseTradeView> findMT4CloseTradeView(BaseIbReportListEntity base);

    /**
     * 查询平台指定日期内的交易记录
     *
     * @param base
     * @return
     */
    List<MT4OpenTradeView> findMT4OpenTradeView(BaseIbReportListEntity base);


    /**
     * 查询平台指定时间内的存款与信用
     *
     * @param base
     * @return
     */
    List<MT4DwcView> findMT4DwcView(BaseIbReportListEntity base);

    /**
     * 查询MT4订单内容
     *
     * @param base
     * @return
     */
    List<MT4WorkingOrdersView> findMT4WorkingOrdersView(BaseIbReportListEntity base);
}
