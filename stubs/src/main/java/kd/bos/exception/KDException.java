/* Stand-in for the platform's exception: carries an error code; the message is the code's, formatted with the args. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    private static String format(ErrorCode code, Object... args) {
        String message = code == null ? null : code.getMessage();
        return message == null || args == null || args.length == 0 ? message : String.format(message, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
