package com.crm.daily.confirmation.service;

import com.crm.rely.backend.core.entity.base.BaseIbReportListEntity;

/**
 * 每日任务确认Service
 *
 */
public interface DailyConfirmationService {
    /**
     * 每日确认任务入口
     * @param ibReport
     * @throws Exception
     */
    void startTask(BaseIbReportListEntity ibReport) throws Exception;

}
