/*
 * Stand-in for the host scheduler's message handler.
 */
package kd.bos.schedule.api;

public interface MessageHandler {
}
