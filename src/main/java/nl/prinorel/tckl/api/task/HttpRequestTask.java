/*
 * Runs one Request over HttpURLConnection on a background thread and hands the resulting Response
 * to a listener on the UI thread. doInBackground opens the connection and copies the method and
 * headers. For anything but GET it writes a body chosen by content type: raw JSON text,
 * URL-encoded params, or a multipart upload of the file followed by the params. It then reads the
 * status and the body. Failures are folded into the Response with code -1 rather than thrown. The
 * listener must be set before execute, since onPostExecute calls it without a check.
 */
package nl.prinorel.tckl.api.task;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import nl.prinorel.tckl.api.request.Request;
import nl.prinorel.tckl.api.response.Response;

public class HttpRequestTask extends AsyncTask<Request, Void, Response> {
    /**
     * Called on the main thread with the Response, whether the call succeeded or failed.
     */
    public interface OnHttpRequestTaskListener {
        void onHttpRequestTaskCompleted(Response response);
    }

    // Use this prefix and constant when a request has data to upload.
    final static public String LINE_END = "\r\n";
    final static public String HYPHENS = "--";
    /**
     * Must match the boundary in Request's FILE Content-Type header, or the server cannot split
     * the parts.
     */
    final static public String BOUNDARY = "AaB03x87yxdkjnxvi7";

    private static final String TAG = HttpRequestTask.class.getSimpleName();

    public void setOnHttpRequestTaskListener(OnHttpRequestTaskListener listener) {
        this.onHttpRequestTaskListener = listener;
    }
    private OnHttpRequestTaskListener onHttpRequestTaskListener;

    /**
     * Only params[0] is used, and calling execute with no Request throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Response doInBackground(Request... params) {
        // Get the request
        Request request = params[0];
        // The response that will be returned.
        Response response = new Response();
        // Instantiate the HttpURLConnection
        HttpURLConnection urlConnection;
        try {
            URL url = new URL(request.url);
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            // Errors before a connection exists return early with code -1, so no disconnect is
            // needed.
            response.code = -1;
            response.message = e.getLocalizedMessage();
            response.success = false;
            return response;
        } catch (IOException e) {
            response.code = -1;
            response.message = e.getLocalizedMessage();
            response.success = false;
            return response;
        }

        try {
            // Setting generic request params
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(request.getMethodString());

            // Set the (default) headers
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                // setRequestProperty replaces any earlier value for the same key, so each map
                // entry is sent once.
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // Set the output stream if the request is NOT a GET request
            if (request.method != Request.Method.GET) {
                // Set that we are going to write into the output
                urlConnection.setDoOutput(true);

                // JSON needs to be written into the output stream nicely
                if (request.getContentType() == Request.ContentType.JSON) {
                    // The writer uses the platform default charset, and closing it also closes the
                    // connection's output stream, which ends the body.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(request.body);
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                }
                // APPLICATION_X_WWW_FORM_URLENCODED
                else if (request.getContentType() == Request.ContentType.PARAMS) {
                    String query = request.params.getQueryString();

                    // Prevents urlConnection.getOutputStream() from needing to flush
                    urlConnection.setFixedLengthStreamingMode(query.getBytes().length);

                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(query);
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                }
                // FILE
                else if (request.getContentType() == Request.ContentType.FILE) {
                    FileInputStream fileInputStream;
                    try {
                        fileInputStream = new FileInputStream(request.file);
                    } catch (FileNotFoundException e) {
                        // A missing file returns code -1 before anything is written, and the
                        // finally block still disconnects.
                        response.code = -1;
                        response.message = e.getLocalizedMessage();
                        return response;
                    }
                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

                    // The file part's header is the opening boundary, then a disposition naming
                    // the field after filename and the file after its path, then a blank line
                    // before the raw bytes.
                    outputStream.writeBytes(HYPHENS + BOUNDARY + LINE_END);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + request.filename + "\"; filename=\"" + request.file.toString() + "\"" + LINE_END);
                    outputStream.writeBytes("Content-Type: text/xml" + LINE_END);
                    outputStream.writeBytes(LINE_END);

                    // create a buffer of maximum size (at least one byte, so an empty file ends the loop)
                    int maxBufferSize = 20 * 1024;
                    // The buffer is the file size capped at 20 KiB, e.g. 5000 bytes for a 5000-byte
                    // file and 20480 for a 1 MB file.
                    int bufferSize = Math.max(1, (int) Math.min(request.file.length(), maxBufferSize));
                    byte[] buffer = new byte[bufferSize];

                    int byteRead = -1;
                    // read returns -1 only at end of file, so the loop copies the whole file in
                    // chunks of at most bufferSize bytes.
                    while ((byteRead = fileInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, byteRead);
                    }
                    fileInputStream.close();

                    // send the params as multipart form data after the file data
                    for (String name : request.params.keySet()) {
                        // Each extra field starts with CRLF to end the previous part's data, then
                        // writes its own boundary and header.
                        outputStream.writeBytes(LINE_END);
                        outputStream.writeBytes(HYPHENS + BOUNDARY + LINE_END);
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
                        outputStream.writeBytes(LINE_END);
                        outputStream.writeBytes(request.params.get(name));
                    }

                    outputStream.writeBytes(LINE_END);
                    // The boundary with trailing hyphens closes the multipart body; without it the
                    // server sees an incomplete body.
                    outputStream.writeBytes(HYPHENS + BOUNDARY + HYPHENS + LINE_END);
                    // flush
                    outputStream.flush();
                }
            }

            // connect
            urlConnection.connect();

            // Set the status code of the request.
            response.code = urlConnection.getResponseCode();
            response.message = urlConnection.getResponseMessage();
            response.success = true;
            // Codes of 400 and up, such as 404, mark failure. getInputStream below then throws, so
            // the catch sets code to -1 but keeps this status message.
            if (response.code >= 400) {
                response.success = false;
            }

            // Get the result
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and none are added back, so a multi-line body
                // comes back as one joined string.
                result.append(line);
            }
            response.result = result.toString();
            return response;
        }
        catch (IOException e) {
            response.code = -1;
            // A message already set, such as the HTTP status text, wins over the exception's
            // message.
            if (response.message == null || response.message.length() == 0) {
                response.message = e.getLocalizedMessage();
            }
            response.success = false;
            return response;
        }
        finally {
            // In any case, close the connection
            urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // Runs on the UI thread after doInBackground, so the listener can update views directly.
        this.onHttpRequestTaskListener.onHttpRequestTaskCompleted(response);
    }
}
