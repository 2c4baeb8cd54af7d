/*
 * A Request preset to POST whose Accept and Content-Type headers come from the caller's choices.
 */
package nl.prinorel.tckl.api.request;

public class PostRequest extends Request
{
    private static final String TAG = PostRequest.class.getSimpleName();

    public PostRequest(Accept accept, ContentType contentType)
    {
        super(accept, contentType);
        this.method = Method.POST;
    }
}
