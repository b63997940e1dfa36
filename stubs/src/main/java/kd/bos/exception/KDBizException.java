// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.exception;

/** Business error shown to the user; getMessage() is the text. */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(format(cause, code, args), cause);
        this.errorCode = code;
    }

    private static String format(Throwable cause, ErrorCode code, Object... args) {
        String pattern = code == null ? null : code.getMessage();
        if (pattern != null && !pattern.isEmpty()) {
            return args == null || args.length == 0 ? pattern : String.format(pattern, args);
        }
        if (args != null && args.length > 0 && args[0] != null) {
            return String.valueOf(args[0]);
        }
        return cause == null ? null : cause.getMessage();
    }
}
