// Stand-in for the session context of a Servlet 2.0 server. NoCookieSessionServlet
// finds its session again by id through getSessionContext().getSession(id); from
// Servlet 2.1 on a server must answer that lookup with null, and Jetty 9.4 throws
// from getSessionContext(). This filter answers it with the sessions it has seen.
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class SessionContextFilter implements Filter, HttpSessionContext {

    // The sessions that have passed through this filter, by id
    private Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {

        // Hand on each session with this filter as its session context
        chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) req) {
            public HttpSession getSession(boolean create) {
                HttpSession session = super.getSession(create);
                if (session == null)
                    return null;
                sessions.put(session.getId(), session);
                return withContext(session);
            }
        }, res);
    }

    // A session whose getSessionContext() answers with this filter; every
    // other call goes on to the real session, which throws its own exceptions
    private HttpSession withContext(HttpSession session) {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                if (method.getName().equals("getSessionContext"))
                    return this;
                try {
                    return method.invoke(session, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    public HttpSession getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * From Servlet 2.1 on a server must give an empty enumeration here; this stub lists the id of
     * every session it has seen.
     */
    public Enumeration<String> getIds() {
        return Collections.enumeration(sessions.keySet());
    }
}
