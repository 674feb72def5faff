/*
 * Stand-in for the HR platform's string helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.Objects;

public class HRStringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean equals(String one, String other) {
        return Objects.equals(one, other);
    }

    /**
     * Splits on any of the separators; with trim, pieces are trimmed and empty ones dropped. Null
     * gives an empty array.
     */
    public static String[] split(String value, boolean trim, char... separators) {
        if (value == null) {
            return new String[0];
        }
        StringBuilder pattern = new StringBuilder("[");
        for (char separator : separators) {
            pattern.append("\\").append(separator);
        }
        String[] pieces = value.split(pattern.append(']').toString());
        return trim ? Arrays.stream(pieces).map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new) : pieces;
    }
}
