/*
 * Stand-in for the HR import library's constants.
 */
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public class HIESConstant {

    /** Characters a file name may not hold. */
    public static final Pattern SpecCharPattern = Pattern.compile("[\\\\/:*?\"<>|]");
}
