package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.util.NetworkFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Ermittelt Ersetzungen für Platzhalter in Nachrichtenvorlagen.
 *
 */
public class TemplatePlaceholderReplacementFinder {

    private static final ConfigValue<String> SERVER_URL = new ConfigValue<>(ConfigKey.SERVER_URL);

    /**
     * Finde die Ersetzung für den Platzhalter der Server-URL.
     *
     * 1. Versuche zunächst aus den Konfigurationen die <code>ServerURL</code> auszulesen.
     * 2. Falls dieser Wert nicht gefunden wurde, versuche es mit den startproperties
     *  und dem Wert <code>UrlString</code>.
     * 3. Falls beides nicht geklappt hat, wird der lokale Name des Servers zurückgeliefert.
     *
     * @return die Server-URL oder den lokalen Namen des Servers
     */
    public String getReplacementForPlaceholderServerURL() {
        String serverURL = SERVER_URL.get();
        // A blank or whitespace-only value counts as unset; a set value is returned untrimmed.
        boolean isServerURLValueSet = serverURL != null && !serverURL.trim().isEmpty();
        if (isServerURLValueSet) {
            return serverURL;
        }

        String urlString = getUrlStringFromStartProperties();
        if (urlString != null) {
            return urlString;
        }

        return NetworkFunctions.getLocalHostName();
    }

    private String getUrlStringFromStartProperties() {
        ServerPluginManager manager = ServerPluginManager.getInstance();
        Properties properties = manager.getStartProperties();
        // The URL object only checks the syntax and nothing is connected. An unparsable value is
        // logged, and null makes the caller fall back to the local host name.
        String urlString = properties.getProperty("UrlString");
        try {
            //URL object is created just for the validation the urlString and is not needed further
            new URL(urlString);
            return urlString;
        } catch (MalformedURLException ex) {
            HDLogger.error( ex );
            return null;
        }
    }
}
