package com.crm.daily.confirmation.service;

/**
 * 每日任务确认接口
 *
 */
public interface DailyConfirmationTask {


    /**
     *
     * 每日确认定时任务
     * @throws Exception
     */
    public void dailyTask() throws Exception;
    /**
     *
     * 每周确认任务
     * @throws Exception
     */
    public void weeklyTask() throws Exception;
    /**
     *
     * 每月确认任务
     * @throws Exception
     */
    public void monthlyTask() throws Exception;

    /**
     * 查询IB净出金未确认推送企微消息提醒
     *
     * */
    void specialTask() throws Exception;
}
