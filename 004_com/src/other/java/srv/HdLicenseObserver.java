package srv;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.LicenseInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This is the class to observe the license of the server and return all properties of that license
 *
 */
public class HdLicenseObserver {
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private static int maxUsers;

    private static int namedUsers = -1;

    private long nextLicenceCheck = 0;

    private int namedUsersCount = -1;

    private int previous_namedUsersCount = -1;

    private int licenseDataVersion = 0;

    private String licensee = "";

    private String licenseDataVersionString = "0";

    private static ConfigValue<String> LICENSE_KEY;

    private static HdLicenseObserver instance;
    private static boolean recalculationRequested = false;

    private static int resetCount = 0;

    /**
     * Constructs a license observer
     */
    protected HdLicenseObserver() {
    }

    /**
     * @return the instance of {@link HdLicenseObserver}
     */
    private static synchronized HdLicenseObserver getInstance() {
        if (instance == null) {
            instance = new HdLicenseObserver();
        }
        return instance;
    }

    /**
     * Initializes the license key
     */
    private void initLicenseKey() {
        LICENSE_KEY = new ConfigValue<String>(ConfigKey.LICENSEKEY) {
            @Override
            protected void setValue(@Nonnull String strValue) throws IllegalArgumentException {
                super.setValue(strValue);
                ConfigKeyParser configInstance = new ConfigKeyParser();
                List<LicenseInfo> licenses = configInstance.validate(strValue);
                for (LicenseInfo info : licenses) {
                    if (info.isValid()) {
                        licensee = info.getLicensee();
                        String attributeValue = (String) info.getAttributes().get("usercount");
                        if (attributeValue != null) {
                            maxUsers = Integer.parseInt(attributeValue);
                            namedUsers = 0;
                        } else {
                            attributeValue = (String) info.getAttributes().get("namedusers");
                            if (attributeValue != null) {
                                maxUsers = -1;
                                namedUsers = Integer.parseInt(attributeValue);
                            } else {
                                nextLicenceCheck = System.currentTimeMillis() + MILLIS_PER_DAY;
                                maxUsers = -1;
                                namedUsers = -1;
                            }
                        }
                        licenseDataVersion++;
                        licenseDataVersionString = String.valueOf(licenseDataVersion);
                        resetLicenseCount();
                        return;
                    }

                }
                licenseDataVersion++;
                licenseDataVersionString = String.valueOf(licenseDataVersion);
                licensee = "";
                maxUsers = 0;
                namedUsers = 0;
                resetLicenseCount();
            }
        };
    }

    private boolean needsLicenceCheck() {
        if (nextLicenceCheck != 0 && nextLicenceCheck < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Get number of allowed named user for this license
     *
     * @return number of valid named users
     */
    public static int getNamedUserLicenseCount() {
        return getInstance().getNamedUserLicenseCountInternal();
    }

    private int getNamedUserLicenseCountInternal() {
        if (LICENSE_KEY == null || needsLicenceCheck()) {
            initLicenseKey();
        }
        return namedUsers;
    }

    /**
     * Get number of allowed users for this license
     *
     * @return number of valid users
     */
    public static int getMaxUsers() {
        return getInstance().getMaxUsersInternal();
    }

    private int getMaxUsersInternal() {
        if (LICENSE_KEY == null || needsLicenceCheck()) {
            initLicenseKey();
        }
        return maxUsers;
    }

    public static void resetLicenseCount() {
        resetCount++;
        recalculationRequested = true;
    }

    /**
     * Marks the calculated count of named users as invalid, so that the next calculation creates it completely new.
     */
    private synchronized void resetLicenseCountInternal() {
        recalculationRequested = false;
        if (namedUsersCount > -1) {
            previous_namedUsersCount = namedUsersCount;
        }
        namedUsersCount = -1;
        licenseDataVersion++;
        licenseDataVersionString = String.valueOf(licenseDataVersion);
        HDLogger.debug("Count of resets " + resetCount);
    }

    /**
     * Returns the number of active users without the master account.
     *
     * @return number of active users.
     */
    public static int getCurrentActiveUserCount() {
        int delta = 0;
        if (UserManager.getInstance().getUserAccount(UserManager.MASTER_ACCOUNT_ID) != null) {
            delta = -1; // minus Master
        }
        return UserManager.getInstance().getActiveIndexCount() + delta;
    }

    /**
     * Calculates how many users are named supporters.
     *
     * @return number of named users.
     */
    public static int getCountOfNamedUsers() {
        return getInstance().calculateNamedUsers();
    }

    /**
     * Calculates how many users are named supporters.
     *
     * @return number of named users.
     */
    private synchronized int calculateNamedUsers() {
        if (recalculationRequested) {
            resetLicenseCountInternal();
        }
        if (namedUsersCount >= 0) {
            return namedUsersCount;
        }
        long calculationStart = System.currentTimeMillis();
        IndexSearchEngine<GUID> searchEngine = UserManager.getInstance().getSearchEngine();

        TextSearchCommandBuilder builder = new TextSearchCommandBuilder(searchEngine, "supporter:named");
        SearchResult<GUID> result = searchEngine.search(builder.build());
        namedUsersCount = result.getEntries().size();
        if (UserManager.getInstance().getUserAccount(UserManager.MASTER_ACCOUNT_ID) != null) {
            namedUsersCount--;
        }
        HDLogger.debug("Calculation of named users in " + (System.currentTimeMillis() - calculationStart) + "ms");
        return namedUsersCount;
    }

    /**
     * @return the data version as string
     */
    private String getLicenseDataVersion() {
        return licenseDataVersionString;
    }

    /**
     * Compiles the different license information in their Properties instances for the client should be aware of
     *
     * @param props Properties of Client
     * @param version version hash of client
     */
    public static void addLicenseData(Properties props, String version) {
        if (recalculationRequested) {
            getInstance().resetLicenseCountInternal();
        }
        String versionString = getInstance().getLicenseDataVersion();
        if (version == null || !versionString.equals(version)) {
            LicenceInfo licInf = LicenceInfo.getInstance();
            if (!versionString.equals(licInf.getVersion())) {
                Properties newProps = new Properties();
                newProps.setProperty("MaxUsers", String.valueOf(HdLicenseObserver.getMaxUsers()));
                newProps.setProperty("CountOfUsers", String.valueOf(HdLicenseObserver.getCurrentActiveUserCount()));
                newProps.setProperty("NamedUsersLicence", String.valueOf(HdLicenseObserver.getNamedUserLicenseCount()));
                newProps.setProperty("NamedUsersCount", String.valueOf(HdLicenseObserver.getNamedUserLicenseCount() > 0 ? HdLicenseObserver.getCountOfNamedUsers() : 0));
                newProps.setProperty("licencedata", versionString);
                licInf.updateLicenceInformations(newProps);
            }
            licInf.setLicenceInformations(props);
        }
    }

    /**
     * @return the licensee of the license
     */
    public static String getLicensee() {
        return getInstance().licensee;
    }
}
