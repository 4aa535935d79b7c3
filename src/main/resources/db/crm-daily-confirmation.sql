-- Schema of the tables that the confirmation statements read, and the statement's email template.
-- Load it with: mariadb -uroot DATABASE < src/main/resources/db/crm-daily-confirmation.sql

CREATE TABLE IF NOT EXISTS sys_config (
    code  VARCHAR(64) PRIMARY KEY,
    value VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS sys_email_template (
    code            VARCHAR(64) PRIMARY KEY,
    content         MEDIUMTEXT NOT NULL,
    email_config_id VARCHAR(255) NOT NULL
);

-- MT4's own tables, with the columns that the statements read.
CREATE TABLE IF NOT EXISTS mt4_users (
    LOGIN       INT PRIMARY KEY,
    BALANCE     DOUBLE NOT NULL DEFAULT 0,
    PREVBALANCE DOUBLE NOT NULL DEFAULT 0,
    CREDIT      DOUBLE NOT NULL DEFAULT 0,
    MARGIN      DOUBLE NOT NULL DEFAULT 0,
    MARGIN_FREE DOUBLE NOT NULL DEFAULT 0,
    EQUITY      DOUBLE NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mt4_trades (
    TICKET      INT PRIMARY KEY,
    LOGIN       INT NOT NULL,
    SYMBOL      CHAR(16) NOT NULL DEFAULT '',
    CMD         INT NOT NULL,
    VOLUME      INT NOT NULL DEFAULT 0,
    OPEN_TIME   DATETIME NOT NULL,
    OPEN_PRICE  DOUBLE NOT NULL DEFAULT 0,
    SL          DOUBLE NOT NULL DEFAULT 0,
    TP          DOUBLE NOT NULL DEFAULT 0,
    CLOSE_TIME  DATETIME NOT NULL DEFAULT '1970-01-01 00:00:00',
    COMMISSION  DOUBLE NOT NULL DEFAULT 0,
    SWAPS       DOUBLE NOT NULL DEFAULT 0,
    CLOSE_PRICE DOUBLE NOT NULL DEFAULT 0,
    PROFIT      DOUBLE NOT NULL DEFAULT 0,
    KEY (LOGIN),
    KEY (CLOSE_TIME)
);

-- The CRM's customers and their trade accounts.
CREATE TABLE IF NOT EXISTS customer (
    id           BIGINT PRIMARY KEY AUTO_INCREMENT,
    first_name   VARCHAR(64),
    middle       VARCHAR(64),
    last_name    VARCHAR(64),
    country      VARCHAR(8),
    email        VARCHAR(128) NOT NULL,
    notice_email VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS trade_account (
    id          BIGINT PRIMARY KEY AUTO_INCREMENT,
    login       INT NOT NULL UNIQUE,
    customer_id BIGINT NOT NULL
);

INSERT IGNORE INTO sys_email_template (code, email_config_id, content) VALUES ('ACCOUNT_DAILY_CONFIRMATION_CN', '1,2',
'<html><body style="font-family:Arial,sans-serif;font-size:12px;">
<h2>V_COMPANY_V</h2>
<p>Account: V_LOGIN_V<br>Name: V_NAME_V<br>Time: V_TIME_V</p>
<h3>Closed Transactions</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Ticket</th><th>Open Time</th><th>Type</th><th>Lots</th><th>Symbol</th><th>Price</th><th>S/L</th><th>T/P</th><th>Close Time</th><th>Price</th><th>Commission</th><th>Swap</th><th>Profit</th></tr>
V_CLOSE_TRADES_V
</table>
<p>Deposit/Withdrawal: V_DEPOSIT_WITHDRAWAL_V<br>Credit Facility: V_CREDIT_FACILITY_V<br>Closed Trade P/L: V_CLOSED_TRADES_PL_V</p>
<h3>Open Trades</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Ticket</th><th>Open Time</th><th>Type</th><th>Lots</th><th>Symbol</th><th>Price</th><th>S/L</th><th>T/P</th><th>Market Price</th><th>Commission</th><th>Swap</th><th>Profit</th></tr>
V_OPEN_TRADES_V
</table>
<p>Floating P/L: V_FLOATING_PL_V</p>
<h3>Working Orders</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>Ticket</th><th>Open Time</th><th>Type</th><th>Lots</th><th>Symbol</th><th>Price</th><th>S/L</th><th>T/P</th><th>Market Price</th></tr>
V_WORKING_ORDERS_V
</table>
<h3>Summary</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><td>Previous Ledger Balance</td><td>V_PREVIOUS_LEDGER_BALANCE_V</td></tr>
<tr><td>Total Credit Facility</td><td>V_TOTAL_CREDIT_FACILITY_V</td></tr>
<tr><td>Equity</td><td>V_EQUITY_V</td></tr>
<tr><td>Balance</td><td>V_BALANCE_V</td></tr>
<tr><td>Margin Requirement</td><td>V_MARGIN_REQUIREMENT_V</td></tr>
<tr><td>Available Margin</td><td>V_AVAILABLE_MARGIN_V</td></tr>
</table>
<p><a href="V_UNSUBSCRIBE_LINK_V">Unsubscribe</a></p>
</body></html>');
