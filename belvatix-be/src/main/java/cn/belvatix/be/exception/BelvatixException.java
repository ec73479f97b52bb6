/*
 * Checked exception for SDK failures; the two-argument form keeps the underlying cause.
 */
package cn.belvatix.be.exception;

public class BelvatixException extends Exception {

    public BelvatixException(String message) {
        super(message);
    }

    public BelvatixException(String message, Throwable cause) {
        super(message, cause);
    }
}
