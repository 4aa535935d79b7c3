package com.crm.rely.backend.util;

public class CmdUtil {

    /**
     * Indexed by MT4's cmd value, so the order must stay 0 buy through 7 credit.
     */
    private static final String[] CMD_NAMES = {"buy", "sell", "buy limit", "sell limit", "buy stop", "sell stop", "balance", "credit"};

    /**
     * MT4's trade command 0-7 as its name; any other value as it is.
     */
    public static String translateCmd(Integer cmd) {
        // Null, negative and unknown codes show as their number ("null" for null) instead of
        // failing.
        if (cmd == null || cmd < 0 || cmd >= CMD_NAMES.length) return String.valueOf(cmd);
        return CMD_NAMES[cmd];
    }
}
