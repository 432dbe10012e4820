/*
 * Picks the text for the server URL placeholder, trying in order a non-blank configured server
 * URL, the "UrlString" start property if it parses as a URL, the local host name, and finally
 * "localhost".
 */
package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.ServerPluginManager;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class TemplatePlaceholderReplacementFinder
{
    private static final ConfigValue<String> SERVER_URL = new ConfigValue<>( ConfigKey.SERVER_URL );


    public String getReplacementForPlaceholderServerURL()
    {
        String serverURL = SERVER_URL.get();
        boolean isServerURLValueSet = ( serverURL != null && !serverURL.trim().isEmpty() );

        if( isServerURLValueSet )
        {
            return serverURL;
        }

        String urlString = getUrlStringFromStartProperties();
        if( urlString != null )
        {
            return urlString;
        }

        String hostName = getLocalHostName();
        if( hostName != null )
        {
            return hostName;
        }

        return "localhost";
    }

    /**
     * Returns null when the property value cannot be parsed as a URL; the URL object is built only
     * for this check.
     */
    private String getUrlStringFromStartProperties()
    {
        String urlString = ServerPluginManager.getInstance().getStartProperties().getProperty( "UrlString" ); //T.untranslated("UrlString")
        try
        {
            new URL( urlString );
            return urlString;
        }
        catch( MalformedURLException ex )
        {
            return null;
        }
    }

    /**
     * Returns null when the local host name cannot be resolved, so the caller falls back to
     * "localhost".
     */
    private String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch( UnknownHostException e )
        {
            return null;
        }
    }
}
