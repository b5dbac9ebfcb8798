package kz.obmerex.market.exceptions;

/**
 * Exception occurs on sign operation.
 *
 */
public class MarketSignException extends Exception {

    /**
     * Type of exception.
     */
    private ExceptionTypes exceptionTypes;

    /**
     * Creates market's sign exception.
     * @param type exception type
     * @param e wrapped exception
     */
    public MarketSignException(ExceptionTypes type, Exception e) {
        super(e);
        this.exceptionTypes = type;
    }

    /**
     * Creates market's exception.
     * @param type exception type
     */
    public MarketSignException(ExceptionTypes type) {
        this.exceptionTypes = type;
    }

    public ExceptionTypes getExceptionTypes() {
        return exceptionTypes;
    }

    public enum ExceptionTypes {
        // user click "Cancel" button in all GUI of signature.
        CANCEL(1),
        // failed sign operation on adding sign to document.
        SIGN_XML_FILED(2),
        // failed sign operation on signing data.
        SIGN_PLAIN_DATA_FAILED(3),
        // token used on sign not available
        TOKEN_NOT_FOUND(4),
        // wrong password to token
        WRONG_PASSWORD(5);

        private int code;

        ExceptionTypes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
