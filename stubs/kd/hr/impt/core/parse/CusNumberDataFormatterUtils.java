/*
 * Stand-in for the HR import library's number cell formatter: a date-formatted number becomes
 * "yyyy-MM-dd" (with the time when it has one), any other number its plain digits. The date
 * formats are kept per thread until removeThreadLocalCache.
 */
package kd.hr.impt.core.parse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.excel.util.DateUtils;

import org.apache.poi.ss.usermodel.DateUtil;

public class CusNumberDataFormatterUtils {

    private static final ThreadLocal<SimpleDateFormat[]> FORMATS = ThreadLocal.withInitial(() -> new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")});

    public static String format(BigDecimal number, Short formatIndex, String formatString) {
        if (formatIndex != null && DateUtils.isADateFormat(formatIndex, formatString)) {
            Date date = DateUtil.getJavaDate(number.doubleValue());
            return FORMATS.get()[number.scale() > 0 && number.remainder(BigDecimal.ONE).signum() != 0 ? 1 : 0].format(date);
        }
        return number.stripTrailingZeros().toPlainString();
    }

    public static void removeThreadLocalCache() {
        FORMATS.remove();
    }
}
