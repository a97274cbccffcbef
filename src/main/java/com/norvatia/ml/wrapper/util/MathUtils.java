package com.norvatia.ml.wrapper.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * Rounds half up to two decimals: 0.125 gives 0.13. NaN and infinities are returned as they
     * are.
     */
    public static double parseDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A probability or score in two-decimal form.
     */
    public static double twoDecimalFormat(double value) {
        return parseDouble(value);
    }
}
