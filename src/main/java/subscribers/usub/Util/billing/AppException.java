/*
 * Checked exception that carries an IabResult and uses its message as the exception message; the
 * int and String constructors first wrap their arguments in a new IabResult.
 */
package subscribers.usub.Util.billing;

public class AppException extends Exception {
    IabResult code;

    public AppException(IabResult response) {
        this(response, null);
    }

    public AppException(int code, String message) {
        this(new IabResult(code, message));
    }

    public AppException(IabResult r, Exception cause) {
        super(r.getMessage(),cause);
        code = r;
    }

    public AppException(int code, String message, Exception cause) {
        this(new IabResult(code, message), cause);
    }

    public IabResult getCode() {
        return code;
    }
}
