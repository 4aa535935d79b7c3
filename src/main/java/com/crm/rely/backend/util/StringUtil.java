package com.crm.rely.backend.util;

import java.util.concurrent.ThreadLocalRandom;

public class StringUtil {

    /**
     * One of the comma-separated ids, picked at random, as Long.
     */
    public static Long selectRandomStringConvertToLong(String ids) {
        // Blanks around ids are trimmed. An empty or non-numeric entry throws
        // NumberFormatException.
        String[] idArr = ids.split(",");
        // Picks at random so sends spread over the listed sender configs.
        return Long.valueOf(idArr[ThreadLocalRandom.current().nextInt(idArr.length)].trim());
    }
}
