package kz.gov.pki.provider.exception;

/**
 * Stand-in for the Kalkan provider utilities' error codes, each with its message.
 */
public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD("Неверный пароль к хранилищу ключей");

    private final String message;

    ProviderUtilExceptionCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
