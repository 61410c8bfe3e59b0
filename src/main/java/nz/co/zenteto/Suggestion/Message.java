package nz.co.zenteto.Suggestion;

/**
 * A text message sent by the server with a poll response, kept in memory until it is shown.
 */
public class Message {

    private String text;

    /**
     * The text is kept as passed; null or empty text is not rejected here.
     */
    public Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
