package kz.gov.pki.kalkan.exception;

/**
 * Stand-in for the Kalkan library's exception on token work.
 */
public class KalkanException extends Exception {

    public KalkanException(String message, Throwable cause) {
        super(message, cause);
    }
}
