/*
 * Describes the product to the plugin framework: its name, version, default port, job count and
 * help report, the module layout and images of the remote GUI, and how license properties become a
 * LicenseInfo. For a license issued to this application, validate builds the display name from
 * localized message keys. For any other license it takes the display name from the properties
 * themselves. getRemoteGuiInformation picks a different module priority in recovery mode, and it
 * looks up the default font and the favicon through singletons from ServerPluginManager.
 */
package com.inet.helpdesk.plugin;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class defines the bare data of the product
 * 
 *
 */
public class HelpdeskApplicationDescription implements ApplicationDescription {

    /**
     * Read on each getRemoteGuiInformation call, so a changed frame title takes effect on the next
     * call.
     */
    private static final ConfigValue<String> FRAME_TITLE = new ConfigValue<>( HDConfigKeys.FRAME_TITLE );

    /**
     * Supplies the localized license type texts and the old license error used by validate.
     */
    private static final I18nMessages I18N = new I18nMessages(
        "com.inet.helpdesk.plugin.i18n.Application", HelpdeskApplicationDescription.class );

    /**
     * The default port of the HelpDesk server
     */
    public static final int DEFAULT_PORT = 8002;

    /**
     * The version of this product.
     */
    @Nonnull
    private final Version version = new Version( "8.3.498.516 (2020-05-04)" );

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Version getVersion() {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getApplicationName() {
        return "i-net HelpDesk";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    public LicenseInfo validate(Map<String, String> licenseProperties) {
        String displayName, licensee;
        // The error passed in is kept unless the key format check below replaces it.
        String error = licenseProperties.get("error");

        // For a license issued to this application, the display name comes from a message key made
        // of a prefix and a suffix, filled with the count and the expiry date.
        if (getApplicationName().equals(licenseProperties.get("app"))) {
            String expires = licenseProperties.get("expires");
            if (expires != null) {
                // Date.valueOf requires the yyyy-[m]m-[d]d form and otherwise throws
                // IllegalArgumentException, which propagates out of validate. A valid date is then
                // shown in the default locale's date format.
                expires = DateFormat.getDateInstance().format(Date.valueOf(expires));
            }
            String usercount = licenseProperties.get("usercount");
            String namedusers = licenseProperties.get("namedusers");
            boolean rent = Boolean.parseBoolean(licenseProperties.get("rent"));
            String baseKey;
            // The rent flag only matters for an expiring license; without expires the plain prefix
            // is used.
            if (expires != null) {
                if (rent) {
                    baseKey = "License_Type_Rent_";
                } else {
                    baseKey = "License_Type_Expires_";
                }
            } else {
                baseKey = "License_Type_";
            }
            // usercount wins over namedusers. For example, usercount 25 with expires set and rent
            // true gives key License_Type_Rent_X_Users with arguments 25 and the formatted date.
            // When neither count is present, the Unlimited suffix is used.
            if (usercount != null) {
                displayName = I18N.getMsg(baseKey + "X_Users", usercount, expires);
            } else if (namedusers != null) {
                displayName = I18N.getMsg(baseKey + "Named_Users", namedusers, expires);
            } else {
                displayName = I18N.getMsg(baseKey + "Unlimited", expires);
            }
        } else {
            // Other licenses use the provided display name; the key is inspected only when that
            // name is missing and an error exists.
            displayName = licenseProperties.get("displayname");
            if (displayName == null && error != null) {
                String key = licenseProperties.get("key");
                if (key != null) {
                    // A key of exactly three dash-separated parts that all parse as int, such as
                    // 123-456-789, replaces the error with the old license message. An empty part
                    // or any letter fails the parse and keeps the original error.
                    String[] parts = key.split("-");
                    if (parts.length == 3) {
                        boolean oldLicense = true;
                        for (String part : parts) {
                            try {
                                Integer.parseInt(part);
                            } catch (Exception e) {
                                oldLicense = false;
                                break;
                            }
                        }
                        if (oldLicense) {
                            error = I18N.getMsg("License_old_helpdesk");
                        }
                    }
                }
            }
        }

        // The licensee is read the same way in both branches and may be null.
        licensee = licenseProperties.get("licensee");
        return new LicenseInfo(displayName, licensee, error, licenseProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTrialLicenseParameters( @Nonnull StringBuilder licenseURL, @Nonnull ConfigStructureSettings settings )
    {
        //nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSupportAddress() {
        return "support@vendor.example";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /** {@inheritDoc} */
    @Override
    public RemoteGuiInformation getRemoteGuiInformation() {
        ModulePriority modulepriority = new ModulePriority();
        ArrayList<String> priorityModules = new ArrayList<>();
        ArrayList<String> otherModules = new ArrayList<>();
        // Recovery mode puts the administration modules first and lists only an empty path among
        // the others. Normal mode leads with the client, ticket list, knowledge base and users
        // modules.
        if( ConfigurationManager.isRecoveryMode() ) {
            priorityModules.add( "/usersandgroups" );
            priorityModules.add( "/configmanager" );
            priorityModules.add( "/maintenance" );
            priorityModules.add( "/dataimport" );
            otherModules.add( "" );
        } else {
            priorityModules.add( "/swingclient" );
            priorityModules.add( "/ticketlist" );
            priorityModules.add( "/knowledgebase" );
            priorityModules.add( "/usersandgroups" );

            otherModules.add( "/configmanager" );
            otherModules.add( "/dataimport" );
            otherModules.add( "/maintenance" );
            otherModules.add( "/taskplanner" );
        }

        modulepriority.setPriorityModules( priorityModules );
        modulepriority.setOtherModules( otherModules );

        RemoteGuiInformation remoteGuiInformation = new RemoteGuiInformation( modulepriority, FRAME_TITLE.get() );
        // getResource returns null when an image is missing from the classpath, so null is passed
        // on for that URL.
        remoteGuiInformation.setLogoURL( getClass().getResource( "/com/inet/helpdesk/images/user/helpdesk.png" ) );
        remoteGuiInformation.setAuthenticationIconURL( getClass()
                .getResource( "/com/inet/helpdesk/images/user/helpdeskauthentication.png" ) );
        // Any Throwable from the font lookup is only logged, and the information is returned
        // without a default font. The favicon lookup below has no such guard, so its failures
        // propagate to the caller.
        try {
            ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance()
                    .getSingleInstance( ServerValuesConnector.class );
            remoteGuiInformation.setDefaultHtmlEditorFont( serverValuesConnector.getDefaultFont() );
        } catch( Throwable t ) {
            HDLogger.error( t );
        }
        ImagesConnector imagesConnector = ServerPluginManager.getInstance()
            .getSingleInstance( ImagesConnector.class );
        remoteGuiInformation.setFaviconURL( imagesConnector.resolveImageURL( "favicon.ico" ) );
        return remoteGuiInformation;
    }

    @Override
    public int getDefaultNumberOfJobs() {
        // For example, 8 processors give 4 jobs and 2 processors give 2.
        int numOfJobs = Runtime.getRuntime().availableProcessors();
        // limit the number to 4
        return Math.min( 4, numOfJobs );
    }

    @Nullable
    @Override
    public URL getHelpPrintReport() {
        // The relative name resolves against this class's package, so the report is looked up at
        // com/inet/helpdesk/plugin/print/help.rpt; the result is null when it is absent.
        return HelpdeskApplicationDescription.class.getResource( "print/help.rpt" );
    }

}
