/*
 * Describes one HTTP call for HttpRequestTask: method, URL, headers, body, form parameters and an
 * optional file. The constructor turns the chosen Accept and ContentType into default header
 * entries, which callers may overwrite or extend through the public headers map before sending.
 * Subclasses set method, because the base constructor leaves it null.
 */
package nl.prinorel.tckl.api.request;

import java.io.File;
import java.util.HashMap;

import nl.prinorel.tckl.api.QueryParams;

public class Request
{
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    public enum Accept
    {
        JSON,
        TEXT
    }

    public enum ContentType
    {
        JSON,
        PARAMS,
        FILE,
        TEXT
    }

    /**
     * Kept private with no setter, so it stays as given to the constructor and matches the
     * Content-Type header chosen there; HttpRequestTask picks the body encoding from it.
     */
    private ContentType contentType;
    private Accept accept;
    public File file;
    public String filename;
    public String url;
    public String body;
    public HashMap<String, String> headers;
    public Method method;
    public QueryParams params;

    public Request(Accept accept, ContentType contentType)
    {
        this.contentType = contentType;
        this.accept = accept;
        // params starts empty, so a request without added fields sends an empty form body or no
        // extra multipart parts.
        this.params = new QueryParams();
        headers = new HashMap<>();

        // Defaults for Accept response body
        switch (accept) {
            case JSON:
                headers.put("Accept", "application/json");
                break;
            case TEXT:
                headers.put("Accept", "text/plain");
                break;
        }

        // Defaults for request's Content-Type header
        switch (contentType) {
            case JSON:
                headers.put("Content-Type", "application/json");
                break;
            case PARAMS:
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                break;
            case FILE:
                // The boundary must equal HttpRequestTask.BOUNDARY, which delimits the parts
                // actually written to the body.
                headers.put("Content-Type", "multipart/form-data;boundary=AaB03x87yxdkjnxvi7");
                break;
            case TEXT:
                headers.put("Content-Type", "text/plain");
                break;
        }
    }


    public Accept getAccept()
    {
        return this.accept;
    }
    public ContentType getContentType()
    {
        return this.contentType;
    }


    public String getMethodString()
    {
        String m;
        switch (this.method) {
            case GET:
                m = "GET";
                break;
            case POST:
                m = "POST";
                break;
            case PUT:
                m = "PUT";
                break;
            case DELETE:
                m = "DELETE";
                break;
            // Not reached for the four enum values; it keeps m definitely assigned for the
            // compiler.
            default:
                m = "GET";
                break;
        }
        return m;
    }
}
