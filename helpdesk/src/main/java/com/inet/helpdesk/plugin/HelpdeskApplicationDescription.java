package com.inet.helpdesk.plugin;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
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
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ApplicationDescription class for the Helpdesk
 * All plugins must provide a class of this interface.
 *
 */
public class HelpdeskApplicationDescription implements ApplicationDescription {

    private static final I18nMessages I18N = new I18nMessages("com.inet.helpdesk.plugin.i18n.Application",
                                                                   HelpdeskApplicationDescription.class);

    /**
     * The port that is used by default for the given helpdesk-server
     */
    public static final int DEFAULT_PORT = 8002;

    @Nonnull
    private final Version version = new Version("26.10.243 (2026-11-11)");
    private URL favicon;
    private URL authenticationIcon;

    /**
     * Default constructor
     */
    public HelpdeskApplicationDescription() {
    }

    /**
     * @return the version of this application
     */
    @Override
    public @Nonnull Version getVersion() {
      return version;
    }

    /**
     * @return the application name displayed in the title of the applications.
     */
    @Override
    public @Nonnull String getApplicationName() {
        return "i-net HelpDesk";
    }

    /**
     * @return the license information of this application, used in all headlines and other views.
     */
  @Override
  @SuppressWarnings("unchecked")
  public @Nonnull LicenseInfo validate(Map<String, String> properties) {
      // The "error" entry is read from the String map as a Supplier, hence the unchecked cast
      // through Object.
      Supplier<String> error = (Supplier<String>)(Object)properties.get("error");
      String type;
      // Only licenses for this application name get a localized type text; others use their
      // "displayname" as given.
      if (getApplicationName().equals(properties.get("app"))) {
          String expires = properties.get("expires");
          if (expires != null) {
              // Date.valueOf needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException
              // otherwise. The result is formatted in the default locale's date style.
              expires = DateFormat.getDateInstance().format(Date.valueOf(expires));
          }
          String usercount = properties.get("usercount");
          String namedusers = properties.get("namedusers");
          boolean rent = Boolean.parseBoolean(properties.get("rent"));
          // The message key is prefix plus suffix. With expiry, rent and usercount "25" it is
          // "License_Type_Rent_X_Users". Rent is ignored when there is no expiry.
          String baseKey;
          if (expires != null) {
              if (rent) {
                  baseKey = "License_Type_Rent_";
              } else {
                  baseKey = "License_Type_Expires_";
              }
          } else {
              baseKey = "License_Type_";
          }
          // usercount wins over namedusers; with neither, the license is unlimited.
          if (usercount != null) {
              type = I18N.getMsg(baseKey + "X_Users", usercount, expires);
          } else if (namedusers != null) {
              type = I18N.getMsg(baseKey + "Named_Users", namedusers, expires);
          } else {
              type = I18N.getMsg(baseKey + "Unlimited", expires);
          }
      } else {
          type = properties.get("displayname");
          // The error is only replaced when there is no display name and an error is already set.
          if (type == null && error != null) {
              String licenseKey = properties.get("key");
              if (licenseKey != null) {
                // "12-345-6789" has three numeric parts and gives the old license message. An
                // empty or int-overflowing part fails parseInt, so "12--3" does not match. "1-2-"
                // splits into two parts.
                String[] parts = licenseKey.split("-");
                if (parts.length == 3) {
                  // a key of three numeric parts is a license of an old version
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
                    error = () -> HelpdeskApplicationDescription.I18N.getMsg("License_old_helpdesk");
                  }
                }
              }
          }
      }
      String owner = properties.get("licensee");
      // type is assigned once in each branch and is returned lazily by the supplier; owner may be
      // null.
      return new LicenseInfo(() -> type, owner, error, properties);
  }

  /**
   * Appends the docker flag to the trial license URL if running in docker.
   */
  @Override
  public void appendTrialLicenseParameters(@Nonnull StringBuilder urlString, @Nonnull ConfigStructureSettings settings) {
    // Appended with "&", so the URL must already contain a query part.
    if (CoreSystemStructureProvider.isDocker()) {
      urlString.append("&docker=true");
    }
  }

  /**
   * @return the default support email address
   */
  @Override
  public String getDefaultSupportAddress() {
    return "support@vendor.example";
  }

  /**
   * @return the default port that is used by the server plugin for tomcat
   */
  @Override
  public int getDefaultPort() {
    return DEFAULT_PORT;
  }

  /**
   * @return the information required by the remote gui service
   */
  @Override
  public RemoteGuiInformation getRemoteGuiInformation( ) {
    ModulePriority modulePriority = new ModulePriority();
    ArrayList<String> priorityModules = new ArrayList<>();
    ArrayList<String> otherModules = new ArrayList<>();
    // In recovery mode the admin modules come first and there are no ticket modules.
    if (ConfigurationManager.isRecoveryMode()) {
      priorityModules.add("/usersandgroups");
      priorityModules.add("/configmanager");
      priorityModules.add("/store");
      priorityModules.add("/maintenance");
      priorityModules.add("/dataimport");
      otherModules.add(""); // add an empty string to make a spacer
    } else {
      priorityModules.add("/ticketlist");
      priorityModules.add("/swingclient");
      priorityModules.add("/knowledgebase");
      priorityModules.add("/usersandgroups");
      priorityModules.add("/store");
      otherModules.add("/configmanager");
      otherModules.add("/dataimport");
      otherModules.add("/maintenance");
      otherModules.add("/taskplanner");
    }
    modulePriority.setPriorityModules(priorityModules);
    modulePriority.setOtherModules(otherModules);
    RemoteGuiInformation remoteGuiInformation = new RemoteGuiInformation(modulePriority);
    remoteGuiInformation.setLogoURL(getLogoURL(96));
    // The authentication icon and favicon are resolved on first call and then kept in fields.
    if (authenticationIcon == null) {
      authenticationIcon = getClass().getResource("/com/inet/helpdesk/images/user/helpdeskauthentication.png");
    }
    remoteGuiInformation.setAuthenticationIconURL(authenticationIcon);

    // The default editor font is skipped in help center mode. A failure is logged and the rest of
    // the information is still returned.
    if (!ConfigurationManager.isHelpCenterMode()) {
        try {
          final ServerValuesConnector serverValuesConnector =
            ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
          remoteGuiInformation.setDefaultHtmlEditorFont(serverValuesConnector.getDefaultFont());
        } catch (Throwable t) {
          HDLogger.error(t);
        }
    }
    if (favicon == null) {
      ImagesConnector imagesConnector =
        ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
      // The favicon is taken from ImagesConnector at 16 px.
      favicon = imagesConnector.resolveImageURL("favicon.ico", 16);
    }
    remoteGuiInformation.setFaviconURL(favicon);

    return remoteGuiInformation;
  }

  /**
   * @return the logo URL for the given size
   */
  @Override
  public URL getLogoURL( int size ) {
    // Returns the smallest bundled size at least as large as requested. For example, 100 gives
    // 128, 0 or less gives 48, and anything above 256 gives 512.
    if (size <= 48) {
      return getClass().getResource("/com/inet/helpdesk/images/user/helpdesk_48.png");
    } else if (size <= 64) {
      return getClass().getResource("/com/inet/helpdesk/images/user/helpdesk_64.png");
    } else if (size <= 96) {
      return getClass().getResource("/com/inet/helpdesk/images/user/helpdesk_96.png");
    } else if (size <= 128) {
      return getClass().getResource("/com/inet/helpdesk/images/user/helpdesk_128.png");
    } else if (size <= 256) {
      return getClass().getResource("/com/inet/helpdesk/images/user/helpdesk_256.png");
    }

    return getClass().getResource("/com/inet/helpdesk/images/user/helpdesk_512.png");
  }

  /**
   * Get the default number of jobs to use
   * 
   * @return the number of jobs
   */
  public int getDefaultNumberOfJobs() {
      int numOfJobs = Runtime.getRuntime().availableProcessors();
      // Capped at 4: 2 processors give 2, 16 give 4.
      return Math.min(4, numOfJobs);
  }

  /**
   * Get the URL of the help report. Use of this report will show a help button in the report designer.
   * 
   * @return the help page
   */
  @Override
  public @Nullable URL getHelpPrintReport() {
      // A relative path, resolved against this class's package.
      return HelpdeskApplicationDescription.class.getResource("print/help.rpt");
  }

}
