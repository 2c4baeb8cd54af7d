/*
 * A Request preset to GET that sends a text/plain Content-Type header.
 */
package nl.prinorel.tckl.api.request;

public class GetRequest extends Request
{
    public GetRequest(Accept accept)
    {
        super(accept, ContentType.TEXT);
        this.method = Method.GET;
    }
}
