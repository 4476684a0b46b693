/*
 * Starts the web application from src/main/webapp in an embedded Jetty server once for the whole
 * class, then drives its servlets over real HTTP connections and checks the returned HTML for
 * expected text. Each test builds requests with get or post, reads the page with body, and carries
 * state between requests either by turning Set-Cookie headers into a Cookie header through cookies
 * or by copying a session id out of the page into the next request. The tests share one running
 * server, so sessions and cookies from one test can still exist on the server during another.
 */
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Starts the application as web.xml joins it and uses its pages over HTTP,
// carrying cookies by hand from Set-Cookie to Cookie.
public class ServletPagesTest {

    /**
     * Shared by all tests; set in start before any test runs and stopped in stop afterwards.
     */
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start()
      throws Exception {

        // Port 0 lets the system pick a free port, so the real port is only known after start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // Read after start because the connector binds its port only then.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        base = "http://localhost:" + port + "/";
    }

    @AfterClass
    public static void stop()
      throws Exception {

        server.stop();
    }

    @Test
    public void writtenCookiesAreReadBack()
      throws IOException {

        // A first GET with no cookies must return the entry form with both fields.
        String form = body(get("WriteCookieServlet", null));
        assertTrue(form.contains("name=name") && form.contains("name=email"));

        // The form values are already URL-encoded here: "+" stands for the space in the name.
        HttpURLConnection post = post("WriteCookieServlet", "name=Ada+Lovelace&email=ada@example.org");
        String cookies = cookies(post);
        assertTrue(body(post).contains("Thank you for registering"));

        String page = body(get("ReadCookieServlet", cookies));
        assertTrue(page.contains("Hello Ada Lovelace<br>"));
        assertTrue(page.contains("Your email is ada@example.org<br>"));
    }

    @Test
    public void missingAndMarkedUpCookies()
      throws IOException {

        // An empty name sets no name cookie
        String cookies = cookies(post("WriteCookieServlet", "name=&email=ada@example.org"));
        String page = body(get("ReadCookieServlet", cookies));
        assertTrue(page.contains("Cookie 'name' not found"));
        assertTrue(page.contains("Your email is ada@example.org"));

        // No cookies at all
        page = body(get("ReadCookieServlet", null));
        assertTrue(page.contains("Cookie 'name' not found"));
        assertTrue(page.contains("Cookie 'email' not found"));

        // Markup in a cookie is escaped
        page = body(get("ReadCookieServlet", "name=<b>"));
        // The raw Cookie header is written by hand, so the servlet gets the markup exactly as
        // typed.
        assertTrue(page.contains("Hello &lt;b&gt;<br>"));
    }

    @Test
    public void sessionCounterCountsVisits()
      throws IOException {

        HttpURLConnection first = get("SessionCounterServlet", null);
        // The first response carries the session cookie; it is read before the body on the same
        // connection.
        String cookies = cookies(first);
        assertTrue(body(first).contains("this session : 1"));
        // Every get opens a new connection, so the count rises only because the session cookie is
        // sent again.
        assertTrue(body(get("SessionCounterServlet", cookies)).contains("this session : 2"));
        assertTrue(body(get("SessionCounterServlet", cookies)).contains("this session : 3"));

        // Without the session cookie the count starts again
        assertTrue(body(get("SessionCounterServlet", null)).contains("this session : 1"));
    }

    @Test
    public void noCookieSessionFollowsSessionId()
      throws IOException {

        // No cookie is sent back: the session id travels in the page
        String page = body(get("NoCookieSessionServlet", null));
        assertTrue(page.contains("this session : 1"));
        // Captures the id up to a quote or whitespace, matching how it appears inside the page.
        Matcher m = Pattern.compile("sessionid=([^'\\s]+)").matcher(page);
        assertTrue(m.find());
        String id = m.group(1);

        page = body(get("NoCookieSessionServlet?sessionid=" + id, null));
        assertTrue(page.contains("this session : 2"));
        // Here the id travels in the POST form body instead of the query string.
        page = body(post("NoCookieSessionServlet", "test=default+value&sessionid=" + id));
        assertTrue(page.contains("this session : 3"));

        // An unknown id starts a new session
        page = body(get("NoCookieSessionServlet?sessionid=unknown", null));
        assertTrue(page.contains("this session : 1"));
    }

    // Utility methods
    private static HttpURLConnection get(String path, String cookies)
      throws IOException {

        // Only prepares the connection; the request is sent when headers or body are first read,
        // which lets post still change it.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookies != null)
            c.setRequestProperty("Cookie", cookies);
        return c;
    }

    private static HttpURLConnection post(String path, String form)
      throws IOException {

        // Built on get with no cookies, so a POST never carries a Cookie header.
        HttpURLConnection c = get(path, null);
        // With output enabled and the body written, HttpURLConnection sends the request as a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        return c;
    }

    private static String body(HttpURLConnection c)
      throws IOException {

        // The "\A" delimiter makes the whole stream one token; an empty body has no token and
        // gives "". An error status makes getInputStream throw, failing the test.
        Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    // Joins the name=value part of each Set-Cookie header into a Cookie header
    private static String cookies(HttpURLConnection c) {
        List<String> set = c.getHeaderFields().get("Set-Cookie");
        String cookies = "";
        // With no Set-Cookie header the result is "", which get still sends as an empty Cookie
        // header because it is not null.
        for (int i = 0; set != null && i < set.size(); i++) {
            if (i > 0)
                cookies += "; ";
            cookies += set.get(i).split(";")[0];
        }
        return cookies;
    }
}
