/*
 * MyBatis mapper for trading accounts. One query lists the latest account records for a named
 * platform. The other returns MT4 account views and takes the same BaseIbReportListEntity filter
 * object that the controller fills with a date range and an optional login.
 */
package com.crm.daily.confirmation.dao.mapper;

import com.crm.daily.confirmation.pojo.view.MT4CustomView;
import com.crm.rely.backend.core.entity.base.BaseIbReportListEntity;
import com.crm.rely.backend.core.pojo.view.TradeAccountView;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface TradeAccountDao {

    /**
     * 查询指定服务器的最新账户信息
     *
     * @param platform
     * @return
     */
    List<TradeAccountView> findAllNewByPlatform(@Param("platform") String platform);

    /**
     * 查询MT4交易账户
     *
     * @param base
     * @return
     */
    List<MT4CustomView> findMT4AccountView(BaseIbReportListEntity base);

}
