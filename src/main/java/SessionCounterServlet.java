/*
 * Counts page loads per session using the container's own session tracking. Each GET creates the
 * session if needed, reads the String attribute "session_counter", increments it and writes it
 * back.
 */
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Fetch the session and count the number of times the page was loaded.
public class SessionCounterServlet extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws IOException {

        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        // Retrieve the current session
        HttpSession sess = req.getSession(true);
        // This is null on the first request of a new session, which starts the count at "1".
        String count = (String) sess.getValue("session_counter");

        if (count == null)
            count = "1";
        else {
            // For example, a stored "1" parses to 1, becomes 2 and is stored back as "2".
            int i = Integer.parseInt(count);
            i++;
            count = String.valueOf(i);
        }

        // Increment and store the session count
        sess.putValue("session_counter", count);

        // Each refresh shows the value just stored, one higher than the previous load in the same
        // session.
        out.println("Number of times visited this session : " + count);
        out.println("<br>Refresh this page to see change in session count");

    }
}
