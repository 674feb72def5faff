/*
 * Stand-in for the host platform's exception; a Throwable among the arguments becomes the cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.toString());
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                initCause((Throwable) arg);
            }
        }
    }
}
