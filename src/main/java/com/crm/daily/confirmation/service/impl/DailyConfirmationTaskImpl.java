/*
 * Schedules DailyConfirmationService.startTask at daily, weekly and monthly intervals, plus a
 * daily run for one fixed login. Each periodic job first asks checkRunnable whether its period is
 * switched on. It then lets checkSendRange choose between all accounts and a configured login
 * list, and finally sets a range ending at today's date from DateUtil.getPureDate. Errors from
 * startTask are logged and swallowed, while a parse failure in the settings checks, which sit
 * outside that try, still propagates to the scheduler.
 */
package com.crm.daily.confirmation.service.impl;

import com.crm.daily.confirmation.dao.mapper.SysConfigDao;
import com.crm.daily.confirmation.service.DailyConfirmationService;
import com.crm.daily.confirmation.service.DailyConfirmationTask;
import com.crm.rely.backend.core.entity.base.BaseIbReportListEntity;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.util.DateUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class DailyConfirmationTaskImpl implements DailyConfirmationTask {
  private final Logger logger = LoggerFactory.getLogger(DailyConfirmationTaskImpl.class);
  
  @Autowired
  private DailyConfirmationService dailyConfirmationService;
  
  @Autowired
  private SysConfigDao sysConfigDao;

  /**
   * Spring cron lists seconds first, so this runs every day at 00:00:30.
   */
  @Override
  @Scheduled(cron = "30 0 0 * * ?")
  public void dailyTask() throws Exception {
    if (!checkRunnable(1))
      return;
    BaseIbReportListEntity entity = new BaseIbReportListEntity();
    if (!checkSendRange(entity))
      return; 
    Date now = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateUtil.getPureDate(now));
    entity.setEndDate(calendar.getTime());
    // The range is from midnight yesterday to midnight today.
    calendar.add(Calendar.DATE, -1);
    entity.setStartDate(calendar.getTime());
    try {
      this.dailyConfirmationService.startTask(entity);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    } 
  }

  /**
   * Runs every Sunday at 00:00:30, covering the seven days before today's date.
   */
  @Override
  @Scheduled(cron = "30 0 0 ? * SUN")
  public void weeklyTask() throws Exception {
    if (!checkRunnable(2))
      return;
    BaseIbReportListEntity entity = new BaseIbReportListEntity();
    if (!checkSendRange(entity))
      return;
    Date now = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateUtil.getPureDate(now));
    entity.setEndDate(calendar.getTime());
    calendar.add(Calendar.DATE, -7);
    entity.setStartDate(calendar.getTime());
    try {
      this.dailyConfirmationService.startTask(entity);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    } 
  }

  /**
   * Runs on the 1st of each month at 00:00:30.
   */
  @Override
  @Scheduled(cron = "30 0 0 1 * ?")
  public void monthlyTask() throws Exception {
    if (!checkRunnable(3))
      return; 
    BaseIbReportListEntity entity = new BaseIbReportListEntity();
    if (!checkSendRange(entity))
      return;
    Date now = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateUtil.getPureDate(now));
    entity.setEndDate(calendar.getTime());
    // Going back one month from the 1st always lands on the previous 1st, e.g. from 1 March to 1
    // February.
    calendar.add(Calendar.MONTH, -1);
    entity.setStartDate(calendar.getTime());
    try {
      this.dailyConfirmationService.startTask(entity);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    } 
  }

  /**
   * Runs daily at 00:01:00 for the single login set below over the previous day, without
   * checkRunnable or checkSendRange, so the settings cannot switch it off.
   */
  @Override
  @Scheduled(cron = "0 1 0 * * ?")
  public void specialTask() throws Exception {
    BaseIbReportListEntity entity = new BaseIbReportListEntity();
    List<Long> logins = Lists.newArrayList();
    logins.add(60105484L);
    entity.setLogins(logins);
    Date now = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateUtil.getPureDate(now));
    entity.setEndDate(calendar.getTime());
    calendar.add(Calendar.DATE, -1);
    entity.setStartDate(calendar.getTime());
    try {
      this.dailyConfirmationService.startTask(entity);
    } catch (Exception e) {
      this.logger.error(e.getMessage(), e);
    } 
  }
  
  // The settings value is a comma-separated list of flags: daily, weekly, monthly.
  private boolean checkRunnable(int type) {
    // type 1, 2 or 3 selects the first, second or third flag; a value of 1,0,1 lets the daily and
    // monthly jobs run and stops the weekly one. A missing setting stops every period.
    SysConfigTable sysConfigTable = this.sysConfigDao.findByCode("SYS_DAILY_CONFIRMATION_SETTINGS");
    if (sysConfigTable == null)
      return false; 
    int index = type - 1;
    Splitter splitter = Splitter.on(",");
    List<String> valStringArr = splitter.splitToList(sysConfigTable.getValue());
    // A flag below 1 means off; any value of 1 or more means on.
    if (Integer.parseInt(valStringArr.get(index)) < 1)
      return false; 
    return true;
  }
  
  /**
   * Returning false skips the run. A missing setting or any value other than 1 leaves the logins
   * unset, so all accounts are mailed. A value of 1 restricts the run to
   * SYS_DAILY_CONFIRMATION_SEND_LOGINS, where 1001,1002 becomes [1001, 1002]; a missing or empty
   * list skips the run.
   */
  private boolean checkSendRange(BaseIbReportListEntity entity) {
    SysConfigTable sysConfigTable = this.sysConfigDao.findByCode("SYS_DAILY_CONFIRMATION_SEND_RANGE");
    if (sysConfigTable == null)
      return true; 
    if (Integer.parseInt(sysConfigTable.getValue()) == 1) {
      sysConfigTable = this.sysConfigDao.findByCode("SYS_DAILY_CONFIRMATION_SEND_LOGINS");
      if (sysConfigTable == null)
        return false; 
      Splitter splitter = Splitter.on(",");
      String loginsStr = sysConfigTable.getValue();
      if (StringUtils.isEmpty(loginsStr))
        return false; 
      List<String> loginArr = splitter.splitToList(sysConfigTable.getValue());
      if (CollectionUtils.isEmpty(loginArr))
        return false; 
      List<Long> logins = Lists.newArrayList();
      for (String s : loginArr)
        logins.add(Long.parseLong(s)); 
      entity.setLogins(logins);
      return true;
    } 
    return true;
  }
}
