/*
 * Plain holder that HttpRequestTask fills and hands to its listener; fields are set directly, and
 * getResult returns the body.
 */
package nl.prinorel.tckl.api.response;

/**
 * What HttpRequestTask gives its listener: whether the request succeeded, the HTTP status code
 * (-1 when none was received), the status or error message and the response body.
 */
public class Response
{
    public boolean success;
    public int code;
    public String message;
    public String result;

    public String getResult()
    {
        return this.result;
    }
}
