/*
 * Reads the "name" and "email" cookies and URL-decodes their values as UTF-8. This reverses the
 * encoding WriteCookieServlet applies. It prints each value HTML-escaped, or a not-found message
 * when that cookie is absent.
 */
import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Reads two cookies and displays them
public class ReadCookieServlet extends HttpServlet {

    public void doGet (HttpServletRequest req, HttpServletResponse res)
      throws IOException {

        String nameValue = null;
        String emailValue = null;

        ServletOutputStream out = res.getOutputStream();
        res.setContentType("text/html");

        // Retrieve all cookies and display them if found
        Cookie [] cookies = req.getCookies();
        // getCookies() returns null when the request carries no cookies
        if (cookies != null) {
            // If a cookie name occurs more than once, the last match overwrites the earlier ones.
            for (int i = 0; i < cookies.length; i++) {
                String cookieName = cookies[i].getName();
                // Decoding turns '+' into a space and %XX sequences into UTF-8 bytes, so "Ann+Lee"
                // becomes "Ann Lee".
                if (cookieName.equals("name"))
                    nameValue = URLDecoder.decode(cookies[i].getValue(), "UTF-8");
                else if (cookieName.equals("email"))
                    emailValue = URLDecoder.decode(cookies[i].getValue(), "UTF-8");
            }
        }

        // Null means the cookie was absent, while an empty cookie value still produces a greeting.
        if (nameValue != null)
            out.println("Hello " + escapeHtml(nameValue) + "<br>");
        else
            out.println("Cookie 'name' not found<br>");

        if (emailValue != null)
            out.println("Your email is " + escapeHtml(emailValue) + "<br>");
        else
            out.println("Cookie 'email' not found<br>");

    }

    // Escapes characters with special meaning in HTML
    private static String escapeHtml(String text) {
        // The capacity starts at the input length, because escaping only ever lengthens the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example, "a<b" becomes "a&lt;b". Both quote characters are replaced too, so the
            // result can also sit inside a quoted attribute value.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
