/*
 * Stand-in for the host platform's string helpers.
 */
package kd.bos.dataentity.utils;

import kd.hr.hbp.common.util.HRStringUtils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return HRStringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return HRStringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(String value) {
        return HRStringUtils.isBlank(value);
    }
}
