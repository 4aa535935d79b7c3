/*
 * Exercises the confirmation jobs end to end. Each test seeds MariaDB rows through JdbcTemplate,
 * then triggers a send through the HTTP endpoints, the controller or the task bean, and reads back
 * the emails handed to the mocked EmailService. setUp clears the business tables and rebuilds two
 * accounts, and Spring resets the mock after each test, so sent() sees only the current test's
 * emails. The expected HTML fragments pin the column layout, number formats, totals and the
 * encrypted unsubscribe link.
 */
package com.crm.daily.confirmation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.crm.daily.confirmation.controller.DailyConfirmationController;
import com.crm.daily.confirmation.service.impl.DailyConfirmationTaskImpl;
import com.crm.rely.backend.core.constant.EmailSendEnum;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.service.EmailService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs through the Spring context, the mappers and the schema on MariaDB (database crm_test),
 * with only the email service mocked. Each test starts from the template alone and its own rows.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"eureka.client.enabled=false",
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/crm_test"})
@AutoConfigureMockMvc
public class DailyConfirmationTest {

    /** MT4's CLOSE_TIME of an open position or a pending order, in the server's own time. */
    private static final Date OPEN = at("1970-01-01 00:00:00");

    // Drives the endpoints through the full web layer, so request parameter binding and the
    // plain-text response are covered too.
    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private DailyConfirmationTaskImpl task;

    // Called directly from several threads in the concurrency test, without going through MockMvc.
    @Autowired
    private DailyConfirmationController controller;

    @Autowired
    private JdbcTemplate jdbc;

    // Replaces the Feign client so no mail leaves the test, and records each call for sent().
    @MockBean
    private EmailService emailService;

    @Before
    public void setUp() {
        // sys_email_template is not cleared, so the template and its sender config stay in place
        // across tests.
        for (String table : new String[] {"sys_config", "mt4_trades", "mt4_users", "trade_account", "customer"})
            jdbc.update("DELETE FROM " + table);
        // The company name is expected as the statement's heading.
        config("COMPANY_NAME", "Example Markets");
        // Three flags that enable the scheduled runs; theSettingsFlagGatesEachRun shows that a 0
        // in third place stops the monthly run.
        config("SYS_DAILY_CONFIRMATION_SETTINGS", "1,1,1");
        // Ann has a notice email, so both her addresses are expected as recipients. Wei has none,
        // plus a middle name and country cn, which a later test expects printed surname first as
        // ZhangXiaoWei.
        account(1001, 11, "Ann", null, "Lee", "gb", "ann@example.com", "ann.notice@example.com");
        account(1002, 12, "Wei", "Xiao", "Zhang", "cn", "wei@example.com", null);
    }

    @Test
    public void sendMailsTheStatementOfTheLoginInTheRange() throws Exception {
        // Closed in range with commission -7, swaps -2.5 and profit 100. With 7102 the closed
        // totals become -10.00, -2.50 and 125.00, and closed P/L is 125 - 10 - 2.5 = 112.50.
        trade(7101, 1001, 0, at("2026-01-02 10:00:00"), at("2026-01-03 10:00:00"), -7, -2.5, 100);
        trade(7102, 1001, 1, at("2026-01-02 11:00:00"), at("2026-01-04 10:00:00"), -3, 0, 25);
        // Closed before startDate, so it must be left out.
        trade(7100, 1001, 0, at("2025-12-01 10:00:00"), at("2025-12-02 10:00:00"), 0, 0, 999);
        // Still open, since its CLOSE_TIME is OPEN; floating P/L is expected as 10 - 1 - 0.5 =
        // 8.50.
        trade(7103, 1001, 0, at("2026-01-04 10:00:00"), OPEN, -1, -0.5, 10);
        // cmd 2 is a buy limit, a pending order, expected in the third table without money
        // columns.
        trade(7104, 1001, 2, at("2026-01-04 12:00:00"), OPEN, 0, 0, 0);
        // cmd 6 (balance) and cmd 7 (credit) are expected as Deposit/Withdrawal 500.00 and Credit
        // Facility 50.00, and stay out of the closed totals.
        trade(7105, 1001, 6, at("2026-01-02 09:00:00"), at("2026-01-02 09:00:00"), 0, 0, 500);
        trade(7106, 1001, 7, at("2026-01-02 09:00:00"), at("2026-01-02 09:00:00"), 0, 0, 50);
        // Another login's trade in the same range; it must not reach 1001's statement.
        trade(7201, 1002, 0, at("2026-01-02 10:00:00"), at("2026-01-03 10:00:00"), 0, 0, 1);

        mockMvc.perform(get("/daily/confirmation/send?login=1001&startDate=2026-01-01&endDate=2026-01-10"))
                .andExpect(content().string("success"));

        List<SysEmailSendEntity> sent = sent();
        assertEquals(1, sent.size());
        SysEmailSendEntity email = sent.get(0);
        assertEquals("ann@example.com,ann.notice@example.com", email.getUsers());
        assertEquals("Daily Confirmation", email.getSubject());
        assertEquals(EmailSendEnum.ACCOUNT_DAILY_CONFIRMATION_CN, email.getEmailSendEnum());
        // The sender config id may differ between runs, so both accepted values pass.
        assertTrue(email.getEmailConfigId() == 1L || email.getEmailConfigId() == 2L);
        String text = email.getContent();
        assertTrue(text.contains("<h2>Example Markets</h2>"));
        assertTrue(text.contains("Account: 1001<br>Name: Ann Lee<br>"));
        // Expected row layout: VOLUME 100 shows as 1.0, times use dots, cmd 0 prints as buy, and
        // per-row values keep one decimal while totals use two.
        assertTrue(text.contains("<tr style=\"text-align:right;\"><td>7101</td><td>2026.01.02 10:00:00</td><td>buy</td><td>1.0</td>"
                + "<td>EURUSD</td><td>1.1</td><td>1.0</td><td>1.3</td><td>2026.01.03 10:00:00</td><td>1.2</td><td>-7.0</td><td>-2.5</td><td>100.0</td></tr>"));
        // The second closed row is expected shaded, so row backgrounds alternate.
        assertTrue(text.contains("<tr style=\"text-align:right;background-color:#E0E0E0;\"><td>7102</td>"));
        assertFalse(text.contains("<td>7100</td>"));
        assertFalse(text.contains("<td>7201</td>"));
        // Ten empty cells span ticket through close price, which puts the three totals under
        // commission, swaps and profit.
        assertTrue(text.contains("<td colspan=\"10\"></td><td>-10.00</td><td>-2.50</td><td>125.00</td>"));
        assertTrue(text.contains("Deposit/Withdrawal: 500.00<br>Credit Facility: 50.00<br>Closed Trade P/L: 112.50"));
        assertTrue(text.contains("<td>7103</td><td>2026.01.04 10:00:00</td><td>buy</td><td>1.0</td><td>EURUSD</td><td>1.1</td><td>1.0</td><td>1.3</td><td>1.2</td><td>-1.0</td><td>-0.5</td><td>10.0</td>"));
        // Open trades have no close-time column, so their totals row spans nine cells.
        assertTrue(text.contains("<td colspan=\"9\"></td><td>-1.00</td><td>-0.50</td><td>10.00</td>"));
        assertTrue(text.contains("Floating P/L: 8.50"));
        assertTrue(text.contains("<td>7104</td><td>2026.01.04 12:00:00</td><td>buy limit</td><td>1.0</td><td>EURUSD</td><td>1.1</td><td>1.0</td><td>1.3</td><td>1.2</td></tr>"));
        // These figures come from the mt4_users row written by account(); the margin figures are
        // expected with one decimal rather than two.
        assertTrue(text.contains("Previous Ledger Balance</td><td>900.00<"));
        assertTrue(text.contains("Total Credit Facility</td><td>50.00<"));
        assertTrue(text.contains("Equity</td><td>1030.50<"));
        assertTrue(text.contains("Balance</td><td>1000.50<"));
        assertTrue(text.contains("Margin Requirement</td><td>20.0<"));
        assertTrue(text.contains("Available Margin</td><td>980.0<"));
        // The query is URL-safe Base64, matching AESUtil's unpadded encoder, and the capture stops
        // at the closing quote of the href.
        Matcher link = Pattern.compile("unsubscribe/type\\?type=daily_confirmation&query=([A-Za-z0-9_-]+)\"").matcher(text);
        assertTrue(link.find());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("crm-unsubscribe!".getBytes(StandardCharsets.UTF_8), "AES"));
        // Decrypting gives 11, the CRM trade account id of login 1001, not the login itself.
        assertEquals("11", new String(cipher.doFinal(Base64.getUrlDecoder().decode(link.group(1))), StandardCharsets.UTF_8));
    }

    @Test
    public void sendWithABadDateAnswersTheParserMessageAndSendsNothing() throws Exception {
        // A bad date ends the request with the parse exception's message as the body, and no email
        // is sent.
        mockMvc.perform(get("/daily/confirmation/send?login=1001&startDate=bad&endDate=2026-01-10"))
                .andExpect(content().string("Unparseable date: \"bad\""));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void concurrentSendsShowEveryTradeTime() throws Exception {
        // Sixty open trades with distinct open times; for example, i=59 opens at 2026-01-04
        // 11:59:00.
        for (int i = 0; i < 60; i++)
            trade(8000 + i, 1001, 0, at(String.format("2026-01-%02d %02d:%02d:00", i % 28 + 1, i % 24, i)), OPEN, 0, 0, 1);
        // Eight threads each send forty statements, 320 in all, so rendering runs concurrently
        // over the same trades.
        Callable<Object> sender = () -> {
            for (int i = 0; i < 40; i++)
                controller.send(1001L, "2026-01-01", "2026-02-01");
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // future.get rethrows any exception raised in a sender thread, which fails the test.
        for (Future<Object> future : pool.invokeAll(Collections.nCopies(8, sender)))
            future.get();
        pool.shutdown();
        List<SysEmailSendEntity> sent = sent();
        assertEquals(320, sent.size());
        // Every email must show all sixty times exactly, so a time garbled by cross-thread
        // interference in formatting fails here.
        for (SysEmailSendEntity email : sent)
            for (int i = 0; i < 60; i++)
                assertTrue(email.getContent().contains(String.format("<td>%d</td><td>2026.01.%02d %02d:%02d:00</td>", 8000 + i, i % 28 + 1, i % 24, i)));
    }

    @Test
    public void anAccountWithNothingInTheRangeGetsNoTransactionsRowsAndItsNameInChineseOrder() throws Exception {
        // 1002 has no trades, so each table shows its No transactions row, and the first two also
        // show zero totals.
        mockMvc.perform(get("/daily/confirmation/send?login=1002&startDate=2026-01-01&endDate=2026-01-10"));
        List<SysEmailSendEntity> sent = sent();
        assertEquals(1, sent.size());
        assertEquals("wei@example.com", sent.get(0).getUsers());
        String text = sent.get(0).getContent();
        assertTrue(text.contains("Name: ZhangXiaoWei<br>"));
        // The closed table has 13 columns, the open one 12 and the pending one 9, which sets each
        // colspan.
        assertTrue(text.contains("<tr><td colspan=\"13\" style=\"text-align: center;\">No transactions</td></tr>"
                + "<tr style=\"text-align:right;\"><td colspan=\"10\"></td><td>0.00</td><td>0.00</td><td>0.00</td></tr>"));
        assertTrue(text.contains("<tr><td colspan=\"12\" style=\"text-align: center;\">No transactions</td></tr>"
                + "<tr style=\"text-align:right;\"><td colspan=\"9\"></td><td>0.00</td><td>0.00</td><td>0.00</td></tr>"));
        assertTrue(text.contains("<tr><td colspan=\"9\" style=\"text-align: center;\">No transactions</td></tr>\n</table>"));
        assertTrue(text.contains("Deposit/Withdrawal: 0.00<br>Credit Facility: 0.00<br>Closed Trade P/L: 0.00"));
    }

    @Test
    public void withoutTheTemplateNothingIsSent() throws Exception {
        // Hides the template by renaming its code; the finally block restores it because setUp
        // never recreates the template and later tests need it.
        jdbc.update("UPDATE sys_email_template SET code = 'HIDDEN' WHERE code = 'ACCOUNT_DAILY_CONFIRMATION_CN'");
        try {
            // login 0 matches no account, yet the request still answers success.
            mockMvc.perform(get("/daily/confirmation/send?login=0&startDate=2026-01-01&endDate=2026-01-10"))
                    .andExpect(content().string("success"));
        } finally {
            jdbc.update("UPDATE sys_email_template SET code = 'ACCOUNT_DAILY_CONFIRMATION_CN' WHERE code = 'HIDDEN'");
        }
        assertTrue(sent().isEmpty());
    }

    @Test
    public void scheduledRunsCoverYesterdayTheLastWeekAndTheLastMonth() throws Exception {
        // The trades close 1, 3, 10 and 40 days ago, on either side of the daily, weekly and
        // monthly range limits.
        trade(7301, 1001, 0, daysAgo(2), daysAgo(1), 0, 0, 1);
        trade(7302, 1001, 0, daysAgo(4), daysAgo(3), 0, 0, 1);
        trade(7303, 1001, 0, daysAgo(11), daysAgo(10), 0, 0, 1);
        trade(7304, 1001, 0, daysAgo(41), daysAgo(40), 0, 0, 1);

        task.dailyTask();
        // statementOf takes the last email to Ann, since the mock still holds the emails of the
        // earlier runs in this test.
        String text = statementOf("ann@example.com,ann.notice@example.com");
        assertTrue(text.contains("<td>7301</td>"));
        assertFalse(text.contains("<td>7302</td>"));

        task.weeklyTask();
        text = statementOf("ann@example.com,ann.notice@example.com");
        assertTrue(text.contains("<td>7302</td>"));
        assertFalse(text.contains("<td>7303</td>"));

        mockMvc.perform(get("/daily/confirmation/monthly")).andExpect(content().string("success"));
        text = statementOf("ann@example.com,ann.notice@example.com");
        assertTrue(text.contains("<td>7303</td>"));
        assertFalse(text.contains("<td>7304</td>"));
    }

    @Test
    public void specialTaskMailsOnlyLogin60105484ForYesterday() throws Exception {
        // The special task covers only this login, so 1001 and 1002 from setUp must receive
        // nothing.
        account(60105484, 13, "Sam", null, "Roe", "au", "sam@example.com", null);
        trade(7401, 60105484, 1, daysAgo(2), daysAgo(1), 0, 0, 1);
        task.specialTask();
        List<SysEmailSendEntity> sent = sent();
        assertEquals(1, sent.size());
        assertEquals("sam@example.com", sent.get(0).getUsers());
        assertTrue(sent.get(0).getContent().contains("<td>7401</td>"));
    }

    @Test
    public void theSettingsFlagGatesEachRun() throws Exception {
        // With the third flag 0, the monthly request still answers success but sends nothing.
        config("SYS_DAILY_CONFIRMATION_SETTINGS", "1,1,0");
        mockMvc.perform(get("/daily/confirmation/monthly")).andExpect(content().string("success"));
        assertTrue(sent().isEmpty());

        // With the settings row gone, the daily run sends nothing.
        jdbc.update("DELETE FROM sys_config WHERE code = 'SYS_DAILY_CONFIRMATION_SETTINGS'");
        task.dailyTask();
        assertTrue(sent().isEmpty());
    }

    @Test
    public void theSendRangeChoosesTheAccounts() throws Exception {
        // With no send-range settings, the daily run mails both accounts.
        task.dailyTask();
        assertEquals(2, sent().size());

        // Range 1 restricts the run to the listed logins, so only 1002's email is added, at index
        // 2.
        config("SYS_DAILY_CONFIRMATION_SEND_RANGE", "1");
        config("SYS_DAILY_CONFIRMATION_SEND_LOGINS", "1002");
        task.dailyTask();
        assertEquals(3, sent().size());
        assertEquals("wei@example.com", sent().get(2).getUsers());

        // While range 1 stays set, an empty list and then no list at all both send nothing, which
        // leaves the count at 3.
        config("SYS_DAILY_CONFIRMATION_SEND_LOGINS", "");
        task.dailyTask();
        jdbc.update("DELETE FROM sys_config WHERE code = 'SYS_DAILY_CONFIRMATION_SEND_LOGINS'");
        task.dailyTask();
        assertEquals(3, sent().size());
    }

    private List<SysEmailSendEntity> sent() {
        ArgumentCaptor<SysEmailSendEntity> captor = ArgumentCaptor.forClass(SysEmailSendEntity.class);
        // atLeast(0) lets the capture succeed when no email was sent, which returns an empty list.
        verify(emailService, atLeast(0)).sendEmail(captor.capture());
        return captor.getAllValues();
    }

    /** The content of the last statement sent to these users. */
    private String statementOf(String users) {
        // Stays null when nothing was sent to these users.
        String content = null;
        for (SysEmailSendEntity email : sent())
            if (users.equals(email.getUsers())) content = email.getContent();
        return content;
    }

    private void config(String code, String value) {
        // REPLACE overwrites an existing row with the same key, so a test can change a value that
        // setUp set.
        jdbc.update("REPLACE INTO sys_config (code, value) VALUES (?, ?)", code, value);
    }

    // The customer and the trade account share one id, and every account gets the same figures:
    // balance 1000.5, previous 900, credit 50, margin 20, free margin 980 and equity 1030.5.
    private void account(long login, long id, String first, String middle, String last, String country, String email, String notice) {
        jdbc.update("INSERT INTO customer (id, first_name, middle, last_name, country, email, notice_email) VALUES (?, ?, ?, ?, ?, ?, ?)",
                id, first, middle, last, country, email, notice);
        jdbc.update("INSERT INTO trade_account (id, login, customer_id) VALUES (?, ?, ?)", id, login, id);
        jdbc.update("INSERT INTO mt4_users (LOGIN, BALANCE, PREVBALANCE, CREDIT, MARGIN, MARGIN_FREE, EQUITY) VALUES (?, 1000.5, 900, 50, 20, 980, 1030.5)", login);
    }

    private void trade(long ticket, long login, int cmd, Date open, Date close, double commission, double swaps, double profit) {
        // Every trade has volume 100, symbol EURUSD and the same prices, so rows differ only in
        // ticket, login, cmd, times and money columns.
        jdbc.update("INSERT INTO mt4_trades (TICKET, LOGIN, SYMBOL, CMD, VOLUME, OPEN_TIME, OPEN_PRICE, SL, TP, CLOSE_TIME, COMMISSION, SWAPS, CLOSE_PRICE, PROFIT)"
                + " VALUES (?, ?, 'EURUSD', ?, 100, ?, 1.1, 1.0, 1.3, ?, ?, ?, 1.2, ?)", ticket, login, cmd, open, close, commission, swaps, profit);
    }

    private static Date at(String time) {
        // Timestamp.valueOf parses yyyy-mm-dd hh:mm:ss in the JVM's default time zone.
        return java.sql.Timestamp.valueOf(time);
    }

    /** Noon of the day that many days before today. */
    private static Date daysAgo(int days) {
        // Setting the hour to noon keeps each date well inside its day, so range limits at
        // midnight don't decide the outcome; minutes and seconds stay those of the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.add(Calendar.DATE, -days);
        return calendar.getTime();
    }
}
