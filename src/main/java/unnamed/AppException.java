package unnamed;

/**
 * A custom checked exception for the application.
 */
public final class AppException extends Exception {

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }

}
