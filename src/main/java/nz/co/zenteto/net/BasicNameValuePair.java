package nz.co.zenteto.net;

/**
 * One name and value of a query string or form body.
 */
public class BasicNameValuePair {

    private final String name;
    private final String value;

    /**
     * Neither the name nor the value is checked here, so either one can be null.
     */
    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
