package nz.co.zenteto.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST over HttpURLConnection. The connection is opened by the constructor;
 * form fields and files are written as they are added, and finish() closes the body and reads
 * the response. Uses the same timeouts and headers as HttpURLRequest.
 */
public class MultipartRequest {

    /**
     * Multipart framing uses CRLF line ends on every platform, not the local line separator.
     */
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartRequest(String requestURL, String charset, String userAgent) throws IOException {
        this.charset = charset;
        // Unique enough that it does not occur inside the parts.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        // The 15000 ms applies both to connecting and to each read. Running out of time throws
        // SocketTimeoutException, which is an IOException.
        httpConn.setReadTimeout(15000);
        httpConn.setConnectTimeout(15000);
        httpConn.setUseCaches(false);
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (userAgent != null) {
            httpConn.setRequestProperty("User-Agent", userAgent);
        }
        httpConn.setRequestProperty("Accept", "application/json");

        // Getting the output stream connects, so every request property must be set before this
        // line. Setting one after it throws IllegalStateException.
        outputStream = httpConn.getOutputStream();
        // Auto-flush only acts on println, printf and format, so the append calls are flushed by
        // hand.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Sends the file under the given field name, with its own file name and a content type guessed
     * from that name.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        // An unknown or missing extension gives null. Octet-stream is the generic binary type.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers must be flushed before raw bytes go to the same stream, or they would land
        // after the file content.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // This CRLF ends the file part. The next boundary, or the closing one, follows it.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and returns the response body. A status outside 2xx throws an IOException,
     * and the connection is closed either way.
     */
    public String finish() throws IOException {
        // The closing boundary ends with an extra "--". Closing the writer also closes the output
        // stream, so no part can be added after this.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            // Any status outside 200 to 299 throws. The body of such a response is not read, and
            // only the status and message go into the exception text.
            if (status < 200 || status >= 300) {
                throw new IOException("Server returned status " + status + " " + httpConn.getResponseMessage());
            }
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line breaks, so a body of several lines comes back joined
                    // with no separator.
                    response.append(line);
                }
            } finally {
                reader.close();
            }
            return response.toString();
        } finally {
            httpConn.disconnect();
        }
    }
}
