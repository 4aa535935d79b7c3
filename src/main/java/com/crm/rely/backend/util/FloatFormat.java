package com.crm.rely.backend.util;

import java.math.BigDecimal;

public class FloatFormat {

    /**
     * The number rounded half up to the given decimals, as text, e.g. (-9.5f, 2) gives "-9.50".
     */
    public static String formatFloat(float value, int scale) {
        // Float.toString rounds the shortest decimal: 1.005f gives "1.01", not "1.00".
        return new BigDecimal(Float.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
