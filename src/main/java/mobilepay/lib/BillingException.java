package mobilepay.lib;

import java.io.IOException;

/**
 * A failure of the billing server or of its answer, with the code the user's message is chosen
 * by. A retryable one ends BaseHttpRequest's retries at once.
 */
public class BillingException extends IOException {

    private final boolean retryable;
    private final int code;

    public BillingException(boolean retryable, int code, String message) {
        super(message);
        this.retryable = retryable;
        this.code = code;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public int getCode() {
        return code;
    }
}
