/*
 * Keeps a per-session visit counter that does not depend on cookies, because the session ID
 * travels in a sessionid request parameter in both the reload link's query string and a hidden
 * form field. Each GET or POST finds the session through getSession and increments a String
 * counter stored in the session. It then writes an HTML page with the count, the link and a test
 * form. The context field is shared by every request to this servlet instance. It is captured from
 * the first session created and then used to look sessions up by ID.
 */
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

// Fetch the session and count the number of times the page was loaded.
// If the current session doesn't have an ID, then the servlet fetches
// the current one using the sessionid parameter in the parameter list.
public class NoCookieSessionServlet extends HttpServlet {

    /**
     * This is set once, from the first session that req.getSession returns, and is never cleared.
     * Until it is set, any sessionid parameter is ignored.
     */
    private HttpSessionContext context;

    public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws IOException {

        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");
        try {
        // Get hold of the session by checking for a sessionid parameter
        HttpSession sess = getSession(req);

        // The counter is kept as a String, and null means this is the first visit in the session.
        String count = (String) sess.getValue("no_cookie_session_counter");

        if (count == null)
            count = "1";
        else {
            // For example, a stored "3" parses to 3, becomes 4 and is stored back as "4".
            int i = Integer.parseInt(count);
            i++;
            count = String.valueOf(i);
        }

        // Increment and store the session count
        sess.putValue("no_cookie_session_counter", count);

        out.println("Number of times visited this session : " + count);
        // The link ends in "?sessionid=" plus the ID, so the next GET can resolve the same session
        // without a cookie.
        out.println("<br><a href='" + encodeUrl("NoCookieSessionServlet", sess));
        out.println("'>Click here to reload this page</a>");

        // Test to check if the form data is retained across the same
        // session
        out.println("<p><form action='NoCookieSessionServlet' method=post>");
        out.println("Test field <input type=text name=test value='default value'><br>");
        out.println("<input type=submit>");
        // The hidden field sends the ID with the POST, so doPost, then doGet, then getSession
        // reaches the same session.
        out.println(encodeForm(sess));
        out.println("</form>");

        } catch (IllegalStateException e) {
            // Session methods throw IllegalStateException on an invalidated session, and that case
            // is reported as page text instead of propagating.
            out.println("Invalid session");
        }

    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws IOException {

        // A POST is handled exactly like a GET, so each form submission also counts as a visit.
        doGet(req, res);
    }

    // Utility methods
    private String encodeForm(HttpSession session) {
        String id = session.getId();
        return "<input type=hidden name=sessionid value='" + id + "'>";
    }

    private String encodeUrl(String url, HttpSession session) {
        String id = session.getId();
        return url + "?sessionid=" + id;
    }

    // If the request contains a sessionid parameter, fetch that session
    // else fetch the current one and store the session context for later use
    private HttpSession getSession(HttpServletRequest req) {
        HttpSession session = null;
        String sessionid = req.getParameter("sessionid");
        // With no stored context or no parameter, the container's own session tracking is used,
        // and a session is created if none exists.
        if(context == null || sessionid == null) {
            session = req.getSession(true);

            // Save the session context the first time
            if (context == null)
                context = session.getSessionContext();
        } else {
            // An unknown or expired ID gives null, and the code then falls back to the container's
            // session.
            session = context.getSession(sessionid);
            if (session == null)
                session = req.getSession(true);
        }

        return session;
    }

}
