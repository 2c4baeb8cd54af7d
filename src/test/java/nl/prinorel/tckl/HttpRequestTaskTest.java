/*
 * Exercises HttpRequestTask against the stub web server held by WebAppTest. Each test builds a
 * GetRequest or PostRequest, passes it to run for a Response, then checks through last() what the
 * server received. Together the tests pin the Accept and Content-Type header values, the form
 * encoding of QueryParams, the exact multipart body and the failure cases, including the -1 code
 * when no server answers.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import nl.prinorel.tckl.api.QueryParams;
import nl.prinorel.tckl.api.request.GetRequest;
import nl.prinorel.tckl.api.request.PostRequest;
import nl.prinorel.tckl.api.request.Request;
import nl.prinorel.tckl.api.response.Response;
import nl.prinorel.tckl.api.task.HttpRequestTask;
import nl.prinorel.tckl.stub.WebAppServer;

import org.json.JSONObject;
import org.junit.Test;

public class HttpRequestTaskTest extends WebAppTest {

    /**
     * The newest request the stub recorded; a test must have sent one before calling this.
     */
    private WebAppServer.Received last() {
        return server.received.get(server.received.size() - 1);
    }

    @Test
    public void getAndJsonPostSendHeadersAndReturnBody() throws Exception {
        GetRequest get = new GetRequest(Request.Accept.JSON);
        get.url = Constants.BASE_URL + "api/v1/user/notifications";
        get.headers.put("Authorization", "Bearer " + TOKEN);
        Response response = run(get);
        assertTrue(response.success);
        assertEquals(200, response.code);
        // The stub's notifications body reports 12 for profile, the count MainActivityTest expects
        // on the profile badge.
        assertEquals(12, new JSONObject(response.getResult()).getInt("profile"));
        assertEquals("GET", last().method);
        assertEquals("application/json", last().headers.getFirst("Accept"));

        PostRequest post = new PostRequest(Request.Accept.JSON, Request.ContentType.JSON);
        post.url = Constants.BASE_URL + "api/v1/user/locations";
        post.headers.put("Authorization", "Bearer " + TOKEN);
        post.body = "{\"locations\":[]}";
        assertTrue(run(post).success);
        assertEquals("application/json", last().headers.getFirst("Content-Type"));
        // postedBy returns the bodies the stub stored for this token and key, so the raw JSON must
        // arrive unchanged.
        assertEquals("{\"locations\":[]}", server.postedBy(TOKEN, "locations").get(0));
    }

    @Test
    public void getSendsTheAcceptItIsGiven() throws Exception {
        GetRequest get = new GetRequest(Request.Accept.TEXT);
        get.url = Constants.BASE_URL + "api/v1/routes";
        run(get);
        assertEquals("text/plain", last().headers.getFirst("Accept"));
    }

    @Test
    public void paramsAreUrlEncodedAndJoined() throws Exception {
        PostRequest post = new PostRequest(Request.Accept.JSON, Request.ContentType.PARAMS);
        post.url = Constants.BASE_URL + "form";
        post.params.put("q", "a b&c");
        post.params.put("n", "1");
        // Compared as sets because the pair order is not pinned. The space becomes + and the &
        // becomes %26, so "a b&c" stays one value instead of splitting into a second pair.
        assertEquals(new HashSet<>(Arrays.asList("q=a+b%26c", "n=1")), new HashSet<>(Arrays.asList(post.params.getQueryString().split("&"))));
        run(post);
        assertEquals(post.params.getQueryString(), last().body);
        assertEquals("application/x-www-form-urlencoded", last().headers.getFirst("Content-Type"));
        // An empty QueryParams gives an empty string, not null.
        assertEquals("", new QueryParams().getQueryString());
    }

    @Test
    public void fileIsSentAsMultipartWithParams() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        PostRequest post = new PostRequest(Request.Accept.JSON, Request.ContentType.FILE);
        post.url = Constants.BASE_URL + "upload";
        post.file = file;
        post.filename = "photo";
        post.params.put("kind", "a b");
        run(post);
        assertEquals("multipart/form-data;boundary=" + HttpRequestTask.BOUNDARY, last().headers.getFirst("Content-Type"));
        // The file part comes first, named by post.filename and carrying the file's full path as
        // filename. One part per param follows, every line ends in CRLF, and the boundary with a
        // trailing -- closes the body.
        assertEquals("--AaB03x87yxdkjnxvi7\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + file + "\"\r\n"
                + "Content-Type: text/xml\r\n\r\nhello\r\n--AaB03x87yxdkjnxvi7\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n"
                + "a b\r\n--AaB03x87yxdkjnxvi7--\r\n", last().body);
    }

    @Test
    public void clientErrorsAndUnreachableHostsFail() throws Exception {
        GetRequest unauthorized = new GetRequest(Request.Accept.JSON);
        unauthorized.url = Constants.BASE_URL + "api/v1/user/notifications";
        // The stub refuses a request with no Authorization header, and a missing page likewise;
        // both count as failure.
        assertFalse(run(unauthorized).success);

        GetRequest missing = new GetRequest(Request.Accept.JSON);
        missing.url = Constants.BASE_URL + "tickets/404";
        assertFalse(run(missing).success);

        server.stop();
        GetRequest unreachable = new GetRequest(Request.Accept.JSON);
        unreachable.url = Constants.BASE_URL + "api/v1/routes";
        Response response = run(unreachable);
        assertFalse(response.success);
        // With the server stopped no status arrives at all, so code is -1; the server is started
        // again for the tests that follow.
        assertEquals(-1, response.code);
        server.start(Constants.BASE_URL);
    }
}
