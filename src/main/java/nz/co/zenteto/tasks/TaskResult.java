package nz.co.zenteto.tasks;

/**
 * Outcome of a background task: whether it succeeded, its result and, on failure, a message that
 * can be shown to the user.
 */
public class TaskResult<T> {

    public static final String ERROR_MESSAGE_GENERAL = "Something went wrong. Please try again later.";

    private T result;
    private boolean success;
    private String errorMessage;

    public TaskResult() {
    }

    public TaskResult(T result, boolean success) {
        this.result = result;
        this.success = success;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
