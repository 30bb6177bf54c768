package com.velvefen.courier.utils;

import java.math.BigDecimal;

/** Exact decimal arithmetic on amounts given as text. */
public class Arith {
    public static String sub(String a, String b) {
        return new BigDecimal(a).subtract(new BigDecimal(b)).toPlainString();
    }
}
