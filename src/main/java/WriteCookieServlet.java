/*
 * A GET shows a name and email form that posts back to this servlet. A POST turns the submitted
 * values into "name" and "email" cookies, URL-encoded as UTF-8 so characters a cookie value cannot
 * hold become %XX or '+'. It then links to ReadCookieServlet, which decodes them.
 */
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Starts with a form requesting name and email. On submission, two cookies
// are added to the response stream using the values entered.
public class WriteCookieServlet extends HttpServlet {

    public void doGet (HttpServletRequest req, HttpServletResponse res)
      throws IOException {

        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        out.println("<form method=post action='WriteCookieServlet'>");
        out.println("Name : <input type=text name=name size=15><br>");
        out.println("Email: <input type=text name=email size=15><br>");
        out.println("<input type=submit></form>");
    }

    /**
     * The cookies are added before anything is written to out, because headers cannot change once
     * the response is committed.
     */
    public void doPost (HttpServletRequest req, HttpServletResponse res)
      throws IOException {

        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        // The email cookie is set whenever the parameter exists, even when it is empty.
        String email = req.getParameter("email");
        if (email != null)
            res.addCookie(new Cookie("email", URLEncoder.encode(email, "UTF-8")));

        String name = req.getParameter("name");
        // The name cookie is skipped when the name is empty. For example, "Ann Lee" is stored as
        // "Ann+Lee".
        if (name != null && !name.equals(""))
            res.addCookie(new Cookie("name", URLEncoder.encode(name, "UTF-8")));

        // This text appears whether or not any cookie was set.
        out.println("Thank you for registering");
        out.println("<a href='ReadCookieServlet'>Click here to read cookie data</a>");
    }
}
