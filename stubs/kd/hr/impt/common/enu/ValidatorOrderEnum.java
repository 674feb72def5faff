/*
 * Stand-in for the HR import library's validator order: handlers sort in this order, and a
 * built-in validator stands at REPLACE, between the handlers that run before and after it.
 */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, REPLACE, AFTER, IGNORE
}
