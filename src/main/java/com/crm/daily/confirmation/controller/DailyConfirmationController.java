/*
 * Exposes two GET endpoints that start statement work by hand. One builds a date-range filter,
 * optionally narrowed to a single login, and hands it to DailyConfirmationService.startTask. The
 * other calls the monthly task on DailyConfirmationTaskImpl directly. Both answer with a plain
 * string, either "success" or an exception message, rather than an HTTP error status.
 */
package com.crm.daily.confirmation.controller;

import com.crm.daily.confirmation.service.DailyConfirmationService;
import com.crm.daily.confirmation.service.impl.DailyConfirmationTaskImpl;
import com.crm.rely.backend.core.entity.base.BaseIbReportListEntity;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/daily/confirmation")
public class DailyConfirmationController {

    /**
     * 日志工具类
     */
    private final Logger logger = LoggerFactory.getLogger(DailyConfirmationController.class);


    @Autowired
    private DailyConfirmationService dailyConfirmationService;


    @Autowired
    private DailyConfirmationTaskImpl dailyConfirmationTask;


    /**
     * 交易时间格式化工具
     * One per request thread, as SimpleDateFormat is not thread-safe.
     */
    private final ThreadLocal<SimpleDateFormat> tradeTimeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));


    /**
     * 发送账单邮件
     *
     * @param login
     * @param startDate
     * @param endDate
     * @return
     */
    @GetMapping("/send")
    public String send(@RequestParam(name = "login") Long login,
                       @RequestParam(name = "startDate") String startDate,
                       @RequestParam(name = "endDate") String endDate) throws Exception {
        try {
            BaseIbReportListEntity entity = new BaseIbReportListEntity();

            // Dates must be in yyyy-MM-dd form. SimpleDateFormat is lenient by default, so an
            // out-of-range day rolls into the next month instead of failing. Text that cannot be
            // parsed at all falls to the outer catch and comes back as the response.
            entity.setStartDate(tradeTimeFormat.get().parse(startDate));
            entity.setEndDate(tradeTimeFormat.get().parse(endDate));

            // A null, zero or negative login leaves logins and the min/max bounds unset. A
            // positive login such as 1001 sets all three to that single value.
            if (login != null && login > 0) {
                entity.setLogins(Lists.newArrayList(login));
                entity.setMinLogin(login);
                entity.setMaxLogin(login);
            }

            // Failures inside the task are only logged, so the caller still gets "success". Only
            // date parsing reaches the outer catch.
            try {
                dailyConfirmationService.startTask(entity);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            return "success";
        } catch (Exception e) {
            // The response body is the exception's message, which can be null for exceptions
            // created without one.
            return e.getMessage();
        }
    }

    @GetMapping("/monthly")
    public String monthly() {
        try {
            // Any exception from the monthly task is caught and its message is returned as the
            // response body.
            dailyConfirmationTask.monthlyTask();

            return "success";
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
