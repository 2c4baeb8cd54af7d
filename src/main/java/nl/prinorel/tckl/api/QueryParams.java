/*
 * A map of names to values that renders itself as a query string, which HttpRequestTask sends as a
 * form body or as multipart fields.
 */
package nl.prinorel.tckl.api;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class QueryParams extends HashMap<String, String>
{
    private static final String TAG = QueryParams.class.getSimpleName();

    public String getQueryString()
    {
        StringBuilder query = new StringBuilder();
        // first suppresses the separator before the opening pair, so an empty map yields an empty
        // string.
        boolean first = true;
        for(String name : this.keySet()) {
            if (!first) {
                query.append("&");
            }
            try {
                // Only the value is URL-encoded as UTF-8 and the name goes in as is, so value "x
                // y" becomes name=x+y; pair order follows HashMap iteration.
                query.append(name).append("=").append(URLEncoder.encode(this.get(name),"UTF-8"));
            }
            catch(UnsupportedEncodingException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            first = false;
        }
        return query.toString();
    }
}
