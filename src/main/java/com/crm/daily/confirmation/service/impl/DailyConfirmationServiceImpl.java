/*
 * Builds and sends one HTML account-statement email per trading account for the date range and
 * optional login list carried by a BaseIbReportListEntity. startTask loads closed trades, open
 * trades, deposit and credit records, working orders and account figures once. For each account it
 * then picks out that account's rows by login and renders them through the generate*Html helpers
 * into striped table rows plus a totals row. It substitutes these rows and figures into the
 * V_..._V tokens of the ACCOUNT_DAILY_CONFIRMATION_CN template and hands one email per account to
 * EmailService. filterCustoms narrows the accounts before the loop, and getCustomName orders the
 * name parts by country.
 */
package com.crm.daily.confirmation.service.impl;

import com.crm.daily.confirmation.dao.mapper.SysConfigDao;
import com.crm.daily.confirmation.dao.mapper.SysEmailTemplateDao;
import com.crm.daily.confirmation.dao.mapper.TradeAccountDao;
import com.crm.daily.confirmation.dao.mapper.TradeDao;
import com.crm.daily.confirmation.pojo.view.MT4CloseTradeView;
import com.crm.daily.confirmation.pojo.view.MT4CustomView;
import com.crm.daily.confirmation.pojo.view.MT4DwcView;
import com.crm.daily.confirmation.pojo.view.MT4OpenTradeView;
import com.crm.daily.confirmation.pojo.view.MT4WorkingOrdersView;
import com.crm.daily.confirmation.service.DailyConfirmationService;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.base.BaseIbReportListEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.enums.EmailSubscribeType;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.service.EmailService;
import com.crm.rely.backend.util.AESUtil;
import com.crm.rely.backend.util.CmdUtil;
import com.crm.rely.backend.util.FloatFormat;
import com.crm.rely.backend.util.StringUtil;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class DailyConfirmationServiceImpl implements DailyConfirmationService {
    
    private final Logger logger = LoggerFactory.getLogger("");
    
    @Autowired
    private TradeDao tradeDao;
    
    @Autowired
    private TradeAccountDao tradeAccountDao;
    
    @Autowired
    private EmailService emailService;
    
    @Autowired
    private SysConfigDao sysConfigDao;
    
    @Autowired
    private SysEmailTemplateDao sysEmailTemplateDao;
    
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread running startTask
     * gets its own instance.
     */
    private final ThreadLocal<SimpleDateFormat> tradeTimeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy.MM.dd HH:mm:ss"));
    
    /**
     * Uses the English locale so month names in the send time do not depend on the server locale,
     * e.g. "2024 March 05, 00:00". One per thread, like tradeTimeFormat.
     */
    private final ThreadLocal<SimpleDateFormat> sendTimeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy MMMM dd, HH:mm", Locale.ENGLISH));

    /**
     * Every query runs before the template check, so a missing template ends the call after the
     * reads. Each account lookup scans the whole of every list, so work grows with the number of
     * accounts times the number of rows.
     */
    @Override
    public void startTask(BaseIbReportListEntity entity) throws Exception {
        List<MT4CloseTradeView> closeTradeViews = tradeDao.findMT4CloseTradeView(entity);
        List<MT4OpenTradeView> openTradeViews = tradeDao.findMT4OpenTradeView(entity);
        List<MT4DwcView> mt4DwcViews = tradeDao.findMT4DwcView(entity);
        List<MT4WorkingOrdersView> mt4WorkingOrdersViews = tradeDao.findMT4WorkingOrdersView(entity);
        List<MT4CustomView> mt4CustomViews = tradeAccountDao.findMT4AccountView(entity);
        SysEmailTemplateTable sysEmailTemplateTable = this.sysEmailTemplateDao.findByCode("ACCOUNT_DAILY_CONFIRMATION_CN");
        // Without a template no account is mailed, and the method returns without throwing.
        if (sysEmailTemplateTable == null) return;
        String emailContent = sysEmailTemplateTable.getContent();
        SysConfigTable sysConfigTable = this.sysConfigDao.findByCode("COMPANY_NAME");
        // A missing COMPANY_NAME setting makes the company token come out as an empty string.
        String companyName = sysConfigTable == null ? "" : sysConfigTable.getValue();
        // The send time is formatted once, so every email in one run shows the same time.
        String sendTime = sendTimeFormat.get().format(new Date());
        // Only the account list is narrowed here; trade rows for other logins stay loaded but
        // never match an account in the loop.
        mt4CustomViews = filterCustoms(mt4CustomViews, entity);
        for (MT4CustomView mt4CustomView : mt4CustomViews) {
            // These counters drive the row striping and restart at zero for each account, so the
            // first row of each table is unshaded.
            int closeIndex = 0;
            int openIndex = 0;
            int workingIndex = 0;
            // The three sums are used first for closed trades and then reset and reused for open
            // trades.
            Float sumCommission = 0.0F;
            Float sumSwap = 0.0F;
            Float sumProfit = 0.0F;
            StringBuilder closedTds = new StringBuilder();
            for (MT4CloseTradeView closeTradeView : closeTradeViews)
            {
                if (closeTradeView.getLogin().equals(mt4CustomView.getLogin())) {
                    // Even positions get a plain row and odd positions a gray one: the 1st, 3rd
                    // and 5th rows are plain, the 2nd and 4th gray.
                    if (closeIndex % 2 == 0) {
                        closedTds.append("<tr style=\"text-align:right;\">");
                    } else {
                        closedTds.append("<tr style=\"text-align:right;background-color:#E0E0E0;\">");
                    }
                    closedTds.append(generateClosedTradeHtml(closeTradeView));
                    closedTds.append("</tr>");
                    ++closeIndex;
                    sumCommission += closeTradeView.getCommission();
                    sumSwap += closeTradeView.getSwaps();
                    sumProfit += closeTradeView.getProfit();
                }
            }
            // An empty builder means no closed trade matched. The placeholder then spans all 13
            // cells that generateClosedTradeHtml emits, and the totals row is still appended and
            // shows zeros.
            if ("".equals(closedTds.toString())) closedTds.append("<tr><td colspan=\"13\" style=\"text-align: center;\">No transactions</td></tr>");
            // Ten blank columns plus the three sum cells make up the 13-column closed-trade table.
            closedTds.append(generateTrSumHtml(sumCommission, sumSwap, sumProfit, 10));
            Float dw = 0.0F;
            Float credit = 0.0F;
            Float closeTradesPL = 0.0F;
            // The loop does not stop at a match, so if several records share a login the last
            // one's values are used. With no match, both values stay 0.
            for (MT4DwcView mt4DwcView : mt4DwcViews) {
                if (mt4DwcView.getLogin().equals(mt4CustomView.getLogin())) {
                    dw = mt4DwcView.getDw();
                    credit = mt4DwcView.getCredit();
                }
            }
            // This must run before the sums are reset below, because the same variables then
            // collect open-trade totals. For example, profit 120.50, swap -3.20 and commission
            // -7.00 give 110.30.
            closeTradesPL = sumProfit + sumSwap + sumCommission;
            StringBuilder openTds = new StringBuilder();
            sumCommission = 0.0F;
            sumSwap = 0.0F;
            sumProfit = 0.0F;
            Float floating = 0.0F;
            for (MT4OpenTradeView openTradeView : openTradeViews) {
                if (openTradeView.getLogin().equals(mt4CustomView.getLogin())) {
                    if (openIndex % 2 == 0) {
                        openTds.append("<tr style=\"text-align:right;\">");
                    } else {
                        openTds.append("<tr style=\"text-align:right;background-color:#E0E0E0;\">");
                    }
                    openTds.append(generateOpenTradeHtml(openTradeView));
                    openTds.append("</tr>");
                    ++openIndex;
                    sumCommission += openTradeView.getCommission();
                    sumSwap += openTradeView.getSwaps();
                    sumProfit += openTradeView.getProfit();
                }
            }
            // The placeholder's 12 columns match the cell count of generateOpenTradeHtml.
            if ("".equals(openTds.toString())) openTds.append("<tr><td colspan=\"12\" style=\"text-align: center;\">No transactions</td></tr>");
            // Nine blank columns plus the three sums span the 12-column open-trade table.
            openTds.append(generateTrSumHtml(sumCommission, sumSwap, sumProfit, 9));
            // Floating P/L uses the same profit + swap + commission formula as closed trades, here
            // over open positions.
            floating = sumProfit + sumSwap + sumCommission;
            StringBuilder workingTds = new StringBuilder();
            // Working orders get rows but no totals row, since their cells carry no commission,
            // swap or profit.
            for (MT4WorkingOrdersView workingOrdersView : mt4WorkingOrdersViews) {
                if (workingOrdersView.getLogin().equals(mt4CustomView.getLogin())) {
                    if (workingIndex % 2 == 0) {
                        workingTds.append("<tr style=\"text-align:right;\">");
                    } else {
                        workingTds.append("<tr style=\"text-align:right;background-color:#E0E0E0;\">");
                    }
                    workingTds.append(generateWorkingOrderHtml(workingOrdersView));
                    workingTds.append("</tr>");
                    ++workingIndex;
                }
            }
            // The placeholder's 9 columns match the cell count of generateWorkingOrderHtml.
            if ("".equals(workingTds.toString())) workingTds.append("<tr><td colspan=\"9\" style=\"text-align: center;\">No transactions</td></tr>");
            float previousLedgerBalance = 0.0F;
            float totalCreditFacility = 0.0F;
            float equity = 0.0F;
            float marginRequirement = 0.0F;
            float availableMargin = 0.0F;
            float balance = 0.0F;
            // Account figures come from the first filtered entry with this login, which is
            // normally the current account itself. If none matches, all figures stay 0.
            for (MT4CustomView customView : mt4CustomViews) {
                if (!customView.getLogin().equals(mt4CustomView.getLogin()))
                    continue;
                previousLedgerBalance = customView.getPrevbalance();
                totalCreditFacility = customView.getCredit();
                equity = customView.getEquity();
                marginRequirement = customView.getMarginRequirement();
                availableMargin = customView.getAvailableMargin();
                balance = customView.getBalance();
                break;
            }
            // The link carries the daily-confirmation subscription type code and the account id
            // encrypted with AESUtil, so the id does not appear in plain form.
            String unsubscribeLink = String.format("%s?type=%s&query=%s", "https://secure.mail-portal.example/email/unsubscribe/type", EmailSubscribeType.DAILY_CONFIRMATION.getCode(), AESUtil.encrypt(String.valueOf(mt4CustomView.getId())));
            // Each replace runs on the previous result and replaces every occurrence, so text
            // inserted earlier, such as the name or table rows, is also scanned for later tokens.
            // Money figures are rounded to two decimals with %.2f. Margin requirement and
            // available margin go through String.valueOf and keep the float's own form, e.g.
            // 1234.5.
            String content = emailContent.replace("V_COMPANY_V", companyName).replace("V_LOGIN_V", String.valueOf(mt4CustomView.getLogin()))
                               .replace("V_NAME_V", getCustomName(mt4CustomView)).replace("V_TIME_V", sendTime)
                               .replace("V_CLOSE_TRADES_V", closedTds.toString())
                               .replace("V_DEPOSIT_WITHDRAWAL_V", String.format("%.2f", dw))
                               .replace("V_CREDIT_FACILITY_V", String.format("%.2f", credit))
                               .replace("V_CLOSED_TRADES_PL_V", String.format("%.2f", closeTradesPL))
                               .replace("V_OPEN_TRADES_V", openTds.toString())
                               .replace("V_FLOATING_PL_V", String.format("%.2f", floating))
                               .replace("V_WORKING_ORDERS_V", workingTds.toString())
                               .replace("V_PREVIOUS_LEDGER_BALANCE_V", String.format("%.2f", previousLedgerBalance))
                               .replace("V_TOTAL_CREDIT_FACILITY_V", String.format("%.2f", totalCreditFacility))
                               .replace("V_EQUITY_V", String.format("%.2f", equity))
                               .replace("V_BALANCE_V", String.format("%.2f", balance))
                               .replace("V_MARGIN_REQUIREMENT_V", String.valueOf(marginRequirement))
                               .replace("V_AVAILABLE_MARGIN_V", String.valueOf(availableMargin))
                               .replace("V_UNSUBSCRIBE_LINK_V", unsubscribeLink);
            SysEmailSendEntity emailSendEntity = new SysEmailSendEntity();
            emailSendEntity.setContent(content);
            // A scheduled run has no client request, so the loopback address is recorded as the
            // origin.
            emailSendEntity.setAddIp("127.0.0.1");
            emailSendEntity.setAddTime(new Date());
            List<String> emailList = Lists.newArrayList();
            emailList.add(mt4CustomView.getEmail());
            // The notice address is optional; when present, both addresses go into one
            // comma-separated recipients string, such as first,second.
            if (!StringUtils.isEmpty(mt4CustomView.getNoticeEmail()))
              emailList.add(mt4CustomView.getNoticeEmail()); 
            Joiner joiner = Joiner.on(",");
            emailSendEntity.setUsers(joiner.join(emailList));
            emailSendEntity.setSubject("Daily Confirmation");
            emailSendEntity.setEmailSendEnum(EmailSendEnum.ACCOUNT_DAILY_CONFIRMATION_CN);
            // The sending configuration id is derived from the template's email config id through
            // StringUtil.
            emailSendEntity.setEmailConfigId(StringUtil.selectRandomStringConvertToLong(sysEmailTemplateTable.getEmailConfigId()));
            // Sending happens inside the loop without a catch, so an exception here ends startTask
            // and later accounts in the list get no email.
            this.emailService.sendEmail(emailSendEntity);
        } 
    }

    /**
     * When no logins are requested (null or empty), it returns the given list itself, so every
     * loaded account is mailed. Otherwise it keeps, in loaded order, the accounts whose getLogin()
     * equals an element of the requested list. Any error is logged with its message and rethrown.
     */
    private List<MT4CustomView> filterCustoms(List<MT4CustomView> mt4CustomViews, BaseIbReportListEntity entity) throws Exception {
        try {
            if (CollectionUtils.isEmpty(entity.getLogins()))
              return mt4CustomViews; 
            List<MT4CustomView> views = Lists.newArrayList();
            for (MT4CustomView mt4CustomView : mt4CustomViews) {
                if (entity.getLogins().contains(mt4CustomView.getLogin()))
                  views.add(mt4CustomView); 
            } 
            return views;
        } catch (Exception e) {
            this.logger.error(e.getMessage());
            throw e;
        } 
    }

    /**
     * For country cn, in any case, the parts are joined last, middle, first with no spaces;
     * otherwise first, middle, last with a space after each of the first two. Null parts are
     * skipped: first A, middle null, last B gives BA for cn and A B otherwise. A null last name
     * leaves a trailing space.
     */
    private String getCustomName(MT4CustomView customView) throws Exception {
        StringBuffer stringBuffer = new StringBuffer();
        if ("cn".equalsIgnoreCase(customView.getCountry())) {
            stringBuffer.append((customView.getLastName() == null) ? "" : customView.getLastName());
            stringBuffer.append((customView.getMiddle() == null) ? "" : customView.getMiddle());
            stringBuffer.append((customView.getFirstName() == null) ? "" : customView.getFirstName());
        } else {
            stringBuffer.append((customView.getFirstName() == null) ? "" : (customView.getFirstName() + " "));
            stringBuffer.append((customView.getMiddle() == null) ? "" : (customView.getMiddle() + " "));
            stringBuffer.append((customView.getLastName() == null) ? "" : customView.getLastName());
        } 
        return stringBuffer.toString();
    }

    /**
     * Emits 13 cells: ticket, open time, command, volume, symbol, open price, sl, tp, close time,
     * close price, commission, swap and profit. Times use the per-thread tradeTimeFormat, and
     * numbers are appended in their default string form without rounding.
     */
    private String generateClosedTradeHtml(MT4CloseTradeView trade) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getTicket());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(tradeTimeFormat.get().format(trade.getOpenTime()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(CmdUtil.translateCmd(trade.getCmd()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getVolume());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSymbol());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getOpenPrice());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSl());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getTp());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(tradeTimeFormat.get().format(trade.getCloseTime()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getClosePrice());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getCommission());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSwaps());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getProfit());
        stringBuilder.append("</td>");
        return stringBuilder.toString();
    }

    /**
     * Uses the closed-trade layout minus the close-time cell, which gives 12 cells; the
     * close-price cell holds whatever getClosePrice returns for an open position.
     */
    private String generateOpenTradeHtml(MT4OpenTradeView trade) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getTicket());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(tradeTimeFormat.get().format(trade.getOpenTime()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(CmdUtil.translateCmd(trade.getCmd()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getVolume());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSymbol());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getOpenPrice());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSl());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getTp());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getClosePrice());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getCommission());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSwaps());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getProfit());
        stringBuilder.append("</td>");
        return stringBuilder.toString();
    }

    /**
     * Builds one totals row: an empty cell spanning colspan columns, then commission, swap and
     * profit, each passed to FloatFormat.formatFloat with 2. For the sums to sit under their
     * columns, colspan must equal the table width minus three.
     */
    private String generateTrSumHtml(Float sumCommission, Float sumSwap, Float sumProfit, Integer colspan) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<tr style=\"text-align:right;\">");
        stringBuilder.append("<td colspan=\"" + colspan + "\"></td>");
        stringBuilder.append("<td>");
        stringBuilder.append(FloatFormat.formatFloat(sumCommission, 2));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(FloatFormat.formatFloat(sumSwap, 2));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(FloatFormat.formatFloat(sumProfit, 2));
        stringBuilder.append("</td>");
        stringBuilder.append("</tr>");
        return stringBuilder.toString();
    }

    /**
     * Emits 9 cells: ticket, open time, command, volume, symbol, price, sl, tp and market price.
     */
    private String generateWorkingOrderHtml(MT4WorkingOrdersView trade) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getTicket());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(tradeTimeFormat.get().format(trade.getOpenTime()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(CmdUtil.translateCmd(trade.getCmd()));
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getVolume());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSymbol());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getPrice());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getSl());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getTp());
        stringBuilder.append("</td>");
        stringBuilder.append("<td>");
        stringBuilder.append(trade.getMarketPrice());
        stringBuilder.append("</td>");
        return stringBuilder.toString();
    }
}
