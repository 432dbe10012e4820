package com.inet.helpdesk.config;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;

import java.nio.file.Path;
import java.nio.file.Paths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Migration of the configuration value for the logo file of the imprint.
 * Relative paths that are not http(s), file or data urls and not below client/images
 * are resolved against the client image directory and stored relative to the base location.
 */
public class LogoFileMigrator implements ConfigurationMigrator
{
    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "only set by admin" )
    public void migrate( Configuration config )
    {
        String logoFile = config.get( ConfigKey.IMPRINT_LOGO_URL );
        // Blank values and values starting with http:, https:, file: or data: are left unchanged.
        if (logoFile.trim().length() > 0 && !logoFile.startsWith("http:") && !logoFile.startsWith("https:") && !logoFile.startsWith("file:") && !logoFile.startsWith("data:"))
        {
            Path path = Paths.get(logoFile);
            // Lowercasing and turning backslashes into slashes lets "Client\Images\logo.png" also
            // count as already below client/images.
            if( !path.isAbsolute() && !path.toFile().toString().toLowerCase().replace( '\\', '/' ).startsWith( "client/images" ) )
            {   
                //The path is not absolute and not below the client/images dir, this is the old logical behaviour
                //Resolve it against the client image directory and make it relative to the base location
                path = AppDataLocation.getClientImageDirectoryPath().resolve( path );
                // If the image directory is <base>/client/images, "logo.png" becomes
                // "client/images/logo.png". A second run then skips it because of the check above.
                path = AppDataLocation.getBaseLocationPath().relativize( path );
                logoFile = path.toString();
                config.put( ConfigKey.IMPRINT_LOGO_URL, logoFile );
            }
        }
    }
}
