/*
 * Starts a server with EchoHandler, sends two requests built from one resolved URI, and prints
 * each response through print. The finally block releases the client's connections before stopping
 * the server, so a failed request still shuts both down.
 */
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.client.HTTPClient;
import com.raldevik.protocol.http.client.HTTPRequest;
import com.raldevik.protocol.http.client.HTTPResponse;
import com.raldevik.protocol.http.server.HTTPHandler;
import com.raldevik.protocol.http.server.HTTPServer;
import com.raldevik.protocol.http.server.HTTPServerException;
import com.raldevik.protocol.http.server.HTTPServerRequest;
import com.raldevik.protocol.http.server.HTTPServerResponse;

import java.net.InetAddress;
import java.net.URI;

/**
 * Binds the library's server on 127.0.0.1, answers each request with its
 * method, resource and body, and sends a GET and a POST to it through the
 * library's client.
 */
public class EchoExample
{
    static class EchoHandler extends HTTPHandler
    {
        public void handleRequest(HTTPServerRequest req, HTTPServerResponse rp)
                throws HTTPServerException, TransportException
        {
            // With an empty request body, as for the GET, the text ends in "body=" with nothing
            // after it.
            String body = req.getRequestMethodString() + " " + req.getResource()
                    + " body=" + new String(req.getBytes());
            rp.setContentType("text/plain; charset=UTF-8");
            rp.sendBytes(body.getBytes());
        }
    }

    /**
     * Prints the status line, the Content-Type and the body, decoded with the platform default
     * charset.
     */
    static void print(HTTPResponse resp) throws TransportException
    {
        System.out.println(resp.getVersion() + " " + resp.getStatus() + " " + resp.getStatusText());
        System.out.println("Content-Type: " + resp.getContentType());
        System.out.println(new String(resp.getBytes()));
    }

    public static void main(String[] args) throws Exception
    {
        HTTPServer server = new HTTPServer();
        server.bindNear(InetAddress.getByName("127.0.0.1"), 8080, false);
        server.start(new EchoHandler());
        try
        {
            // URI.resolve with an absolute path keeps the server URI's scheme, host and port, and
            // replaces its path and query.
            URI uri = server.getURI().resolve("/hello?name=world");
            print(new HTTPRequest().get(uri));

            // Method names are matched case-sensitively, so "POST" gives 5, which is Method.POST;
            // a lower-case name would give -1.
            HTTPRequest post = new HTTPRequest(HTTP.Method.getNumber("POST"), uri);
            post.setContentType("text/plain");
            print(post.sendBytes("posted text".getBytes()));
        }
        finally
        {
            // Close the client's kept-alive connections so the server's workers are free to stop.
            HTTPClient.tearDown();
            server.stop();
        }
    }
}
