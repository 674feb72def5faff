/*
 * Stand-in for the HR import library's kinds of task cache entries.
 */
package kd.hr.hies.common.constant;

public enum ImportCacheKeyType {
    IMPORT
}
