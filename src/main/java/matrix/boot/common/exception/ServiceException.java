/*
 * Unchecked exception carrying either a message or a cause.
 */
package matrix.boot.common.exception;

/**
 * desc: 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
