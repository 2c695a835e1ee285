package mobilepay.lib;

import java.io.IOException;

/**
 * A failure of the billing server or of its answer, with the code the user's message is chosen
 * by. A fatal one ends BaseHttpRequest's retries at once.
 */
public class BillingException extends IOException {

    private final boolean fatal;
    private final int code;

    /**
     * The message goes to IOException. fatal and code are fixed once the exception is built.
     */
    public BillingException(boolean fatal, int code, String message) {
        super(message);
        this.fatal = fatal;
        this.code = code;
    }

    public boolean isFatal() {
        return fatal;
    }

    public int getCode() {
        return code;
    }
}
