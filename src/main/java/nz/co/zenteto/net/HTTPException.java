package nz.co.zenteto.net;

/**
 * A response with a status other than OK. Carries the status code and the body the server sent
 * with it, which may hold the error details.
 */
public class HTTPException extends Exception {

    private final int responseCode;
    private final String response;

    /**
     * The message becomes the exception text. The response holds whatever body the caller passes,
     * which may be null.
     */
    public HTTPException(int responseCode, String message, String response) {
        super(message);
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
