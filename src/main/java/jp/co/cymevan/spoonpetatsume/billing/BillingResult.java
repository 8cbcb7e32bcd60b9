/*
 * Pairs a response code with its message. Only 0 counts as success, so isFailure holds for every
 * other code, including the helper's negative ones such as -1001 and -1005.
 */
package jp.co.cymevan.spoonpetatsume.billing;

/** A billing response code (0 is success, negative codes are this helper's own) and its message. */
public final class BillingResult {
    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
