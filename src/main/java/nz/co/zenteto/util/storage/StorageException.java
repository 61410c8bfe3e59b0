package nz.co.zenteto.util.storage;

/**
 * Custom exception to indicate a storage related problem.
 */
public class StorageException extends Exception {
    /**
     * Carries only a message; there is no constructor that wraps a cause.
     */
    public StorageException(String message) {
        super(message);
    }
}
