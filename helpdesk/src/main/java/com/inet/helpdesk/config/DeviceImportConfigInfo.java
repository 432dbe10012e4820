package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for controlling the device import.
 */
@JsonData
public class DeviceImportConfigInfo {

    // (1) destination import object for main key: 0=user; 1=computer;
    private int gertyp;

    // (2) indirect imports via selektionuserref1; else direct: 1=user-import /
    // 0=device-import
    private boolean indirekt;

    // (3) 1=always direct import and ignore import of object user
    private boolean ignoreuser;

    // (4) "main" user selection key's name
    private String selektionusermain = "";

    // (5) reference for indirect import
    private String selektionuserref1 = "";

    // (6) key of reference for indirect import
    private String selektionuserref2 = "";

    // (7) value of key of reference for indirect import
    private String selektionuserref3 = "";

    // (10) select mapping of import properties, '<>' separated
    @Deprecated
    private String selektionlist = "";

    // (10) select mapping of import properties by name: [column_definition:column_name, ...]
    private Map<String, String> selectionMap = new HashMap<>();

    // (9) for deleting previously imported devices missing in the current import
    private boolean loeschen;

    /**
     * Schedule instance
     */
    private DataImportSchedule schedule;

    // (11) e.g name of import source #selektion1 (upload as csv or excel)
    private String selektion1 = "";

    /**
     * Unique device identifier
     */
    private String uniqueident = "";

    /**
     * the mail adress of administrative, that create the object
     */
    private String uid;

    /**
     * true if the import is from LDAP
     */
    private boolean ldap;

    /**
     * custom connection name to display in interface
     */
    private String connectionName = "";

    /**
     * Maps the old schedule settings to a {@link DataImportSchedule}.
     *
     * @param mainTimeOption the old main time option
     * @param subTimeOption the old sub time option
     * @param specialTimeOption the old special hours, '<>' separated
     * @return the schedule
     */
    public static DataImportSchedule mapOldSchedule(int mainTimeOption, int subTimeOption, String specialTimeOption) {

        DataImportSchedule schedule = new DataImportSchedule();

        // old: {0 = manual, 1=daily, 2=weekly}
        switch (mainTimeOption) {

            // The old sub option is used directly as the hour of day for daily runs.
            case 1:  // map to daily
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.DAILY);
                schedule.setSubImportTimeOption(null);
                schedule.setHourOfDay(subTimeOption);
                break;
            case 2:  // map to weekly
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.WEEKLY);
                switch (subTimeOption) {
                    case 1:  // Tuesday
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.TUESDAY);
                        break;
                    case 2:  // Wednesday
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.WEDNESDAY);
                        break;
                    case 3:  // Thursday
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.THURSDAY);
                        break;
                    case 4:  // Friday
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.FRIDAY);
                        break;
                    case 5:  // Saturday
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.SATURDAY);
                        break;
                    case 6:  // Sunday
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.SUNDAY);
                        break;
                    // Values other than 1 to 6, including 0, fall back to Monday.
                    default: // Monday as default
                        schedule.setSubImportTimeOption(DataImportSchedule.SubTimeOption.MONDAY);
                }
                schedule.setHourOfDay(3);
                break;
            // 0 and any unknown main option map to manual.
            default: // map to empty => run manually (default)
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.MANUAL);
                schedule.setSubImportTimeOption(null);
                schedule.setHourOfDay(3);

        }

        // parse special time option
        if (specialTimeOption.length() > 0) {

            // 24 and 0 act as sentinels: they stay this pair only when no entry held a digit,
            // which the check below uses to tell "nothing parsed" apart from real hours.
            int minTime = 24, maxTime = 0;
            for (String time : specialTimeOption.split("<>")) {

                // Every non-digit is stripped, so "8 h" reads as 8 and "-5" as 5. A digit run
                // beyond int range makes Integer.valueOf throw NumberFormatException.
                time = time.replaceAll("[^\\d]", "");

                if (time.length() > 0) {
                    int cTime = Integer.valueOf(time);

                    // Hours are clamped to 0..24, so "30" counts as 24.
                    cTime = Math.min(Math.max(0, cTime), 24);
                    // Only the smallest and largest hours are kept. For example, "8<>12<>17"
                    // becomes start 8 and end 17, and the 12 only lies inside that range.
                    maxTime = Math.max(maxTime, cTime);
                    minTime = Math.min(minTime, cTime);

                }

            }

            // Any parsed hour overrides the main option set above, even daily or weekly, and turns
            // the schedule into hourly between the min and max hour. A lone "24" still qualifies,
            // because min and max are then both 24.
            if (!(minTime == 24 && maxTime == 0)) {
                schedule.setMainImportTimeOption(DataImportSchedule.MainTimeOption.HOURLY);
                schedule.setSubImportTimeOption(null);
                schedule.setHourOfDay(3);
                schedule.setStartHour(minTime);
                schedule.setEndHour(maxTime);
            }

        }

        return schedule;
    }

    /**
     * @return the type of imported objects (user or devices)
     */
    public int getGerTyp() {

        return gertyp;

    }

    /**
     * Set the type of imported object
     *
     * @param gertyp The type can be 0 for users and 1 for devices
     */
    public void setGerTyp(int gertyp) {

        this.gertyp = gertyp;

    }

    /**
     * @return is the user import indirect
     */
    public boolean isIndirekt() {

        // ignoreuser takes precedence: when it is set this reports a direct import, whatever
        // indirekt holds.
        return indirekt && !ignoreuser;

    }

    /**
     * Marked if the user import is indirect
     *
     * @param indirect true if the user is imported
     */
    public void setIndirekt(boolean indirect) {

        this.indirekt = indirect;

    }

    /**
     * Get the main user import area
     *
     * @return the main user import area
     */
    public String getSelektionUserMain() {

        return selektionusermain;

    }

    /**
     * Set the main user import area
     *
     * @param selektionusermain the main user import area
     */
    public void setSelektionUserMain(String selektionusermain) {

        this.selektionusermain = selektionusermain;

    }

    /**
     * Get the reference for indirect imports
     *
     * @return the reference for indirect imports
     */
    public String getIndirectUserReferenceObject() {

        return selektionuserref1;

    }

    /**
     * Set the reference for indirect imports
     *
     * @param selektionuserRef1 the reference for indirect imports
     */
    public void setIndirectUserReferenceObject(String selektionuserRef1) {

        this.selektionuserref1 = selektionuserRef1;

    }

    /**
     * Get the key of reference for indirect imports
     *
     * @return the key of reference for indirect imports
     */
    public String getIndirectUserKeyReference() {

        return selektionuserref2;

    }

    /**
     * Set the key of reference for indirect imports
     *
     * @param indirectUserKeyReference the key of reference for indirect imports
     */
    public void setIndirectUserKeyReference(String indirectUserKeyReference) {

        this.selektionuserref2 = indirectUserKeyReference;

    }

    /**
     * Get the value of key of reference for indirect imports
     *
     * @return the value of key of reference for indirect imports
     */
    public String getIndirectUsernameReference() {

        return selektionuserref3;

    }

    /**
     * Set the value of key of reference for indirect imports
     *
     * @param selektionUserRef3 the value of key of reference for indirect imports
     */
    public void setIndirectUsernameReference(String selektionUserRef3) {

        this.selektionuserref3 = selektionUserRef3;

    }

    /**
     * @return true if the missing object should be deleted after the import task
     */
    public boolean isDelete() {

        return loeschen;

    }

    /**
     * Set if the missing object after the import task should be deleted
     *
     * @param delete true if the missing object should be deleted
     */
    public void setDelete(boolean delete) {

        this.loeschen = delete;

    }

    /**
     * Get the schedule of imports
     *
     * @return the schedule
     */
    public DataImportSchedule getSchedule() {

        return schedule;

    }

    /**
     * Set the schedule of imports
     *
     * @param schedule schedule of imports
     */
    public void setSchedule(DataImportSchedule schedule) {

        this.schedule = schedule;

    }

    /**
     * Get the name of import source
     *
     * @return the name of import source
     */
    public String getImportSource() {

        return selektion1;

    }

    /**
     * Set the name of import source
     *
     * @param importSource the name of import source
     */
    public void setImportSource(String importSource) {

        this.selektion1 = importSource;

    }

    /**
     * Get unique device identifier
     *
     * @return unique device identifier
     */
    public String getUniqueIdent() {

        return uniqueident;

    }

    /**
     * Set unique device identifier
     *
     * @param uniqueIdent the unique device identifier
     */
    public void setUniqueIdent(String uniqueIdent) {

        this.uniqueident = uniqueIdent;

    }

    /**
     * Get custom identity to display in interface
     *
     * @return connection name
     */
    public String getConnectionName() {
        return connectionName;
    }

    /**
     * Set custom identity to display in interface
     *
     * @param connectionName the custom identity
     */
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Set the new mapping
     *
     * @param mapping a new map with db column and key
     */
    public void setUserSelectedMapping(Map<String, String> mapping) {

        // A null or empty map is ignored and the previous mapping stays. Otherwise the given map
        // object itself is stored, not a copy.
        if (mapping != null && !mapping.isEmpty()) {
            selectionMap = mapping;
        }

    }

    /**
     * Get the mapping of import properties
     *
     * @return the mapping of import properties
     */
    public Map<String, String> getUserSelectedMapping() {

        // Position i in the legacy '<>' list maps to MY_COLUMNS[i]. The order must match those
        // positions, and there are exactly 17 names for the 17 array slots.
        String[] MY_COLUMNS = new String[]{"name", "assetnumber", "costcenter", "custom1", "computername", "room", "serialnumber", "invoicenumber", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7", "custom8", "custom9", "description"};

        if (!"".equals(selektionlist)) {
            String[] currentColumnMapping = new String[17];
            int writePos = 0;

            // split drops trailing empty strings, so missing tail entries stay null from the array
            // initialisation.
            String[] parts = selektionlist.split("<>");
            for (String attrName : parts) {
                // Blank entries map to null rather than "", so the key is present with no selected
                // column.
                if (attrName.trim().length() > 0) {
                    currentColumnMapping[writePos] = attrName;
                } else {
                    currentColumnMapping[writePos] = null;
                }
                writePos++;
            }

            // Each separator is two characters long, so the length difference is twice the
            // separator count. For example, "a<>b<>c" gives 7 - 3 = 4, which is two separators.
            if (selektionlist.length() - selektionlist.replace("<>", "").length() < 32) { // fewer than 16 separators: move entry 12 to the last column
                // In shorter lists index 12 holds the description mapping. It moves to
                // "description" (index 16) and "custom6" is left unmapped.
                currentColumnMapping[16] = currentColumnMapping[12];
                currentColumnMapping[12] = null;
            }

            selectionMap = new HashMap<>();
            for (int i = 0; i < MY_COLUMNS.length; i++) {
                selectionMap.put(MY_COLUMNS[i], currentColumnMapping[i]);
            }

            // Clearing the legacy string makes this conversion run once. This getter changes
            // state, and later calls return the converted map.
            selektionlist = "";
        }
        return selectionMap;

    }

    /**
     * @return true if the import is from LDAP
     */
    public boolean isLdap() {

        return ldap;

    }

    /**
     * @param ldap true if the import is from LDAP
     */
    public void setLdap(boolean ldap) {

        this.ldap = ldap;

    }

    /**
     * Sets the mail adress from the creator.
     *
     * @param uid the mail adress of administrative, that create the object
     */
    public void setUid(String uid) {

        this.uid = uid;

    }

    /**
     * Gets the mail adress from the creator.
     *
     * @return uid the mail adress of administrative, that create the object
     */
    public String getUid() {

        return uid;

    }

    public boolean isIgnoreUser() {

        return ignoreuser;

    }

    public void setIgnoreUser(boolean ignoreuser) {

        this.ignoreuser = ignoreuser;

    }

}
