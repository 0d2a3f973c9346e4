/*
 * Divides with half-up rounding to a chosen scale and builds strings of random decimal digits.
 */
package utility.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ThreadLocalRandom;

public class Math {
    //除法，保留scale位小数
    public static double div(double a, double b, int scale) {
        // div(2, 3, 2) gives 0.67 and div(1, 3, 2) gives 0.33. A divisor of 0 throws
        // ArithmeticException.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }

    //n位随机数字
    public static String random(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each digit is drawn independently from 0 to 9, so leading zeros can occur, and n of
            // 0 or less gives "".
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
