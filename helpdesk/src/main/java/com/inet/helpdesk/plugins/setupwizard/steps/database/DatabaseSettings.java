package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

/**
 * Database settings data object for database setup step.
 *
 */
@JsonData
public class DatabaseSettings extends StepConfiguration {

    /**
     * Value for {@link DatabaseSettings#createNewUser()}. Use an existing database user.
     */
    public static final int USER_EXISTING = 0;

    /**
     * Value for {@link DatabaseSettings#createNewUser()}. Create a new database user.
     */
    public static final int USER_CREATE = 1;

    /**
     * Value for {@link DatabaseSettings#createNewUser()}. If you choose it means the server was configured to use
     * windows authentication.
     */
    public static final int USER_EXISTING_WINDOWS = 2;

    /**
     * Non-null from the start, although equals and hashCode also accept null.
     */
    private DatabaseConfigInfoW databaseInfo = new DatabaseConfigInfoW();

    /**
     * Meant to hold USER_EXISTING, USER_CREATE or USER_EXISTING_WINDOWS.
     */
    private int createNewUser = USER_EXISTING;

    private boolean isOptionInstallSQLExpressEnabled;

    private boolean isOptionInstallSQLExpressSelected;

    /**
     * readOnly and isUpdateSQLExpressMode are not part of equals or hashCode.
     */
    private boolean readOnly;

    private boolean isUpdateSQLExpressMode;

    /**
     * @return the databaseInfo
     */
    public DatabaseConfigInfoW databaseInfo() {
        return databaseInfo;
    }

    /**
     * @return whether to create new db user for helpdesk
     */
    public int createNewUser() {
        return createNewUser;
    }

    /**
     * Setter
     *
     * @param createNewDatabase The createNewUser to set
     */
    public void setCreateNewUser(int createNewDatabase) {
        // Any int is accepted; the value is not checked against the USER_ constants.
        this.createNewUser = createNewDatabase;
    }

    /**
     * Checks if the option to install SQL Express is enabled
     *
     * @return true if the Option to install SQL Express is enabled, else false
     */
    public boolean isOptionInstallSQLExpressEnabled() {
        return isOptionInstallSQLExpressEnabled;
    }

    /**
     * Set if the Option to install SQL Express is enabled or disabled
     *
     * @param isOptionInstallSQLExpressEnabled true for enabling the Option
     */
    public void setOptionInstallSQLExpressEnabled(boolean isOptionInstallSQLExpressEnabled) {
        this.isOptionInstallSQLExpressEnabled = isOptionInstallSQLExpressEnabled;
    }

    /**
     * Checks if the option install SQL Express selected
     *
     * @return true if the installation of SQL Express is selected
     */
    public boolean isOptionInstallSQLExpressSelected() {
        return isOptionInstallSQLExpressSelected;
    }

    /**
     * Set the installation of SQL Express to true or false
     *
     * @param isOptionInstallSQLExpressSelected true if install SQL Express
     */
    public void setOptionInstallSQLExpressSelected(boolean isOptionInstallSQLExpressSelected) {
        this.isOptionInstallSQLExpressSelected = isOptionInstallSQLExpressSelected;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + createNewUser;
        // The databaseInfo hash covers both passwords but not the system user.
        result = prime * result + (databaseInfo == null ? 0 : databaseInfo.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isOptionInstallSQLExpressEnabled ? 1231 : 1237);
        result = prime * result + (isOptionInstallSQLExpressSelected ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class comparison means a subclass instance never equals a DatabaseSettings.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DatabaseSettings other = (DatabaseSettings)obj;
        // The fields compared here match the ones hashed above, so equal objects get equal hash
        // codes.
        if (createNewUser != other.createNewUser) {
            return false;
        }
        if (databaseInfo == null) {
            if (other.databaseInfo != null) {
                return false;
            }
        } else if (!databaseInfo.equals(other.databaseInfo)) {
            return false;
        }
        if (isOptionInstallSQLExpressEnabled != other.isOptionInstallSQLExpressEnabled) {
            return false;
        }
        if (isOptionInstallSQLExpressSelected != other.isOptionInstallSQLExpressSelected) {
            return false;
        }
        return true;
    }

    /**
     * @return true if user cannot go to entry next steps.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * @param readOnly the readOnly to set
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Set the update mode of the step to true or false
     *
     * @param isUpdateSQLExpress to true if the step should be in update mode
     */
    public void setUpdateSQLExpressMode(boolean isUpdateSQLExpress) {
        this.isUpdateSQLExpressMode = isUpdateSQLExpress;
    }

    /**
     * Check if the update mode of setup wizard plugin configured
     *
     * @return true if update mode is activated
     */
    public boolean isUpdateSQLExpressMode() {
        return isUpdateSQLExpressMode;
    }
}
