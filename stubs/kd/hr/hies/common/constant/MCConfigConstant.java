/*
 * Stand-in for the HR import library's configuration: the size of the parsed-row queue, from the
 * system property hies.queueSize.
 */
package kd.hr.hies.common.constant;

public class MCConfigConstant {

    public static int getQueueSize() {
        return Integer.getInteger("hies.queueSize", 10000);
    }
}
