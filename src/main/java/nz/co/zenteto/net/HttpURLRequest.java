/*
 * Builds and sends one HTTP request with HttpURLConnection and reads its reply body as a string.
 * Callers set the base URL with setHost and may extend it with appendPath, addParameter and
 * addHeader. They then call doGet or doPost to get a connection and pass it to parseHttpResponse,
 * which reads the reply and disconnects. Parameters from addParameter always go into the URL query
 * string, while doPost sends its own list as a form-encoded body.
 */
package nz.co.zenteto.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HttpURLRequest {

    /**
     * buildURL starts the query with "?", so when parameters are added this base URL should not
     * already hold a query string.
     */
    private String host;
    private String userAgent = null;
    private List<Header> headers = new ArrayList<>();
    private List<BasicNameValuePair> parameterNameValuePairs = new ArrayList<>();

    public HttpURLRequest() {
    }

    public HttpURLRequest(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHost(String _host) {
        host = _host;
    }

    /**
     * Must follow setHost: on a null host the concatenation produces the text "null/" followed by
     * the path.
     */
    public void appendPath(String path) {
        host += "/" + path;
    }

    public void addHeader(String name, String value) {
        Header header = new Header();
        header.setName(name);
        header.setValue(value);
        headers.add(header);
    }

    public void addParameter(String name, String value) {
        parameterNameValuePairs.add(new BasicNameValuePair(name, value));
    }

    /**
     * Both timeouts are 15000 ms (15 s). Output is enabled for every method except GET. The
     * default headers are set first, so an addHeader entry with the same name replaces User-Agent
     * or Accept.
     */
    private HttpURLConnection createConnection(String requestMethod) throws IOException, URISyntaxException {
        URL url = new URL(buildURL());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(requestMethod.equals("GET")? false:true);
        conn.setRequestMethod(requestMethod);

        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.setRequestProperty("Accept", "application/json");
        for (Header header : headers) {
            conn.setRequestProperty(header.getName(), header.getValue());
        }
        return conn;
    }

    /**
     * getOutputStream opens the connection while the body is written. The connection is returned
     * still open, and the reply is read only later by parseHttpResponse.
     */
    public HttpURLConnection doPost(List<BasicNameValuePair> nameValuePairs) throws IOException, URISyntaxException {
        HttpURLConnection conn = createConnection("POST");

        OutputStream os = null;
        BufferedWriter writer = null;
        try {
            os = conn.getOutputStream();
            writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // Pairs are form-encoded in list order, so id=5 and required=2 give "id=5&required=2".
            writer.write(getPostDataString(nameValuePairs));
        } finally {
            // The writer is flushed and closed in finally, so buffered body bytes are pushed out
            // and the streams closed even if writing threw.
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            if (os != null) {
                os.close();
            }
        }
        return conn;
    }

    public HttpURLConnection doGet() throws IOException, URISyntaxException {
        return createConnection("GET");
    }

    private String buildURL() throws URISyntaxException {
        StringBuilder builder = new StringBuilder();
        builder.append(host);

        try {
            boolean first = true;
            for (BasicNameValuePair nameValuePair : parameterNameValuePairs) {
                if (first) {
                    builder.append("?");
                    builder.append(nameValuePair.getName());
                    builder.append("=");
                    builder.append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
                    first = false;
                } else {
                    builder.append("&");
                    builder.append(nameValuePair.getName());
                    builder.append("=");
                    builder.append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Only status 200 counts as success. Any other code, including other 2xx codes, throws
     * HTTPException carrying the code, the message and the error-stream body. The finally block
     * disconnects in both cases.
     */
    public static String parseHttpResponse(HttpURLConnection con ) throws HTTPException, IOException {
        try {
            if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.v("HTTP ERROR:",con.getResponseMessage());
                throw new HTTPException(con.getResponseCode(), con.getResponseMessage(), parseStream(con.getErrorStream()));
            } else {
                return parseStream(con.getInputStream());
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Lines are joined without their line breaks, so "a\nb" becomes "ab". A null stream, which
     * getErrorStream can return, gives "".
     */
    private static String parseStream(InputStream inputStream) throws IOException {
        String responseString = "";
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    responseString += line;
                }
            } finally {
                reader.close();
            }
        }
        return responseString;
    }

    /**
     * Unlike buildURL, this encodes both names and values. An empty list gives "".
     */
    private String getPostDataString(List<BasicNameValuePair> nameValuePairs) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (BasicNameValuePair nameValuePair : nameValuePairs) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(nameValuePair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    private class Header {
        String name;
        String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
