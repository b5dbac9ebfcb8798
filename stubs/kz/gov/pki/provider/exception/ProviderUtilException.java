package kz.gov.pki.provider.exception;

/**
 * Stand-in for the Kalkan provider utilities' exception: its message is the message of its code.
 */
public class ProviderUtilException extends Exception {

    private final ProviderUtilExceptionCode code;

    public ProviderUtilException(ProviderUtilExceptionCode code, Throwable cause) {
        super(code.getMessage(), cause);
        this.code = code;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }
}
