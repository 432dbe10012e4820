package com.inet.helpdesk.plugins.swingclient;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.jnlp.JnlpDescription;
import com.inet.jnlp.Property;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Helper class for jnlp replacements or parameter handlings
 */
public abstract class JnlpContentHelper extends HttpServlet
{

    private static final ConfigValue<String> SPLASHSCREEN = new ConfigValue<>(HDConfigKeys.SPLASH_FILE);

    /**
     * The theme of the client
     */
    protected static final ConfigValue<String> THEME = new ConfigValue<>(HDConfigKeys.THEME);

    /**
     * Returns the name of the splash screen, or to package with all files (/client/splash/)
     * 
     * @return the splash screen
     */
    protected String getSplashScreenFileName()
    {
        String splash = SPLASHSCREEN.get();
        if (splash == null || splash.trim().length() == 0)
        {
            splash = "splash/";
        }
        return splash;
    }

    /**
     * The base URL of the current server
     * 
     * @param req the servlet request
     * @return the base URL of the current server
     */
    protected String getBaseUrl(HttpServletRequest req)
    {
        return ProxyHttpServletRequest.getHttpServerPort( req ) + req.getContextPath() + "/";
    }

    /**
     * Returns if the windows login should be forced based on the url and request parameter
     * 
     * @param req the request to check
     * @return true if windows login should be forced
     */
    protected String windowsLoginForced(HttpServletRequest req)
    {
        // An explicit "login" parameter takes precedence over the URL check. Only the value
        // "windows" gives "true"; any other value, even an empty one, gives "false".
        String loginParameter = req.getParameter("login");
        if (loginParameter != null)
        {
            return Boolean.toString("windows".equals(loginParameter));
        }
        // The URL is lowercased so "/WindowsLogin" also matches, and a trailing slash is accepted
        // as well.
        String url = req.getRequestURL().toString().toLowerCase();
        return Boolean.toString(url.endsWith("/windowslogin") || url.endsWith("/windowslogin/"));
    }

    /**
     * Handle a single parameter
     * 
     * In general, allow-parameters of description.prepareDefaultSettings are redirected
     * to hds.-Properties
     * 
     * @param description to add the properties
     * @param key of the parameter. Will be lowercase'd for parsing
     * @param value of the parameter.
     * @return true if the key is handled, you can add the value to the the properties
     */
    public boolean handleParameter(JnlpDescription description, String key, String value)
    {
        // Keys are compared in lowercase, so "FS" and "fs" behave the same. An empty value is
        // treated as a flag and becomes "true".
        key = key.toLowerCase();
        if (value.length() == 0)
        {
            value = "true";
        }
        // Short aliases are mapped to their "hds." names. Only hds.login, hds.fontscale, ticketid,
        // kb and debug pass the check below; every other key returns false.
        if (key.equals("login"))
        {
            key = "hds.login";
        }
        if (key.equals("fs"))
        {
            // check for fontscale
            try
            {
                // If the value is not an integer, the key stays "fs", which is not in the accepted
                // list, so the parameter is dropped.
                Integer.parseInt(value);
                key = "hds.fontscale";
            }
            catch (Exception ex)
            {
                HDLogger.error(ex);
            }
        }
        // security check for parameters
        if ("hds.login".equals(key) || "hds.fontscale".equals(key) || "ticketid".equals(key)
            || "kb".equals(key) || "debug".equals(key))
        {
            if ("ticketid".equals(key))
            {
                // its saver to generate a bunid here instead to send the ticketid up to later recognition
                StringBuilder buf = new StringBuilder();
                // Only ASCII digits are kept, so "T-00123" becomes "00123". This digit string is
                // what goes into the query.
                for (int i = 0; i < value.length(); i++)
                {
                    if (value.charAt(i) >= '0' && value.charAt(i) <= '9')
                    {
                        buf.append(value.charAt(i));
                    }
                }

                String keyValue = null;
                ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
                ConnectionFactory connFactory = serverPluginManager.getSingleInstance(ConnectionFactory.class);

                Connection con = null;
                Statement st = null;
                ResultSet rs = null;
                try
                {
                    con = connFactory.getConnection();
                    st = con.createStatement();
                    rs = st.executeQuery("SELECT BunID FROM tblAuftraege WHERE AufID = " + buf.toString());
                    rs.next();
                    keyValue = String.valueOf(rs.getInt("BunID"));
                }
                catch (SQLException ex)
                {
                    HDLogger.error(ex);
                }
                finally
                {
                    // The statement and the connection are closed in separate try blocks, so a
                    // failure closing one still lets the other close. Closing the statement also
                    // closes its result set.
                    try
                    {
                        if (st != null)
                        {
                            st.close();
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    try
                    {
                        if (con != null)
                        {
                            con.close();
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }

                // keyValue stays null when the query or getInt throws SQLException, for example
                // with no digits or no matching row. In that case the parameter is dropped.
                if (keyValue == null)
                {
                    return false;// return here to not send up the ticketid without a bunid
                }
                // add the bunid instead
                value = keyValue;
            }
            // Accepted keys are forwarded with a "jnlp." prefix, so "hds.login" becomes the
            // property "jnlp.hds.login".
            description.addProperty(new Property("jnlp." + key, value));
            return true;
        }
        return false;
    }
}
