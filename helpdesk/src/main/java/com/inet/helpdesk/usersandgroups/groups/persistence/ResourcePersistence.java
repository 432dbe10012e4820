/*
 * Stores helpdesk resources as rows of tblRessourcen and their members as rows of
 * tblRessourcenUser, each resource linked to a user group through the GroupUUID column. Group
 * field values from MutableUserGroupData are written into the columns on insert and update, and
 * read back into a fresh MutableUserGroupData on load. Working hours go to seven pairs of time
 * columns, one pair per weekday. Members are written by deleting all rows of a resource and
 * inserting them again, and are read as a map from user GUID to a one-element set of membership
 * type keys. Each method works on the caller's Connection and never commits or closes it.
 */
package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Handles conversion of resources to Java objects and persistence. 
 * Defines the mapping of resource data fields to DB columns.
 */
public class ResourcePersistence {

    /**
     * Table names that are put into the SQL text with String.format; only the values after WHERE
     * are bound as parameters.
     */
    private static String TBLUSER          = "tblUser";
    
    private static String TBLRESSOURCEN    = "tblRessourcen";
    
    private static String TBLRESSOURCENUSER    = "tblRessourcenUser";
        
    
    /**
     * Returns the name of a resource that can still be linked to a group. It checks in this order:
     * the row exists, it is not marked deleted, and GroupUUID is NULL. Each failed check throws
     * IllegalArgumentException rather than SQLException.
     */
    public String loadNameOfResourceWithoutAssociatedGroupOrElseThrow(Connection connection, Integer resID) throws SQLException {       
        String sql = String.format("SELECT geloescht, GroupUUID, ResBezeichnung FROM %s WHERE ResID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {   
            pstm.setInt(1, resID);   
        
            try (ResultSet rs = pstm.executeQuery()) {
                if (!rs.next()) { 
                    throw new IllegalArgumentException(String.format("resource with ID %d does not exist", resID));
                }
                    
                // geloescht is read as a boolean, so any nonzero value counts as deactivated.
                boolean deleted = rs.getBoolean(1); 
                if (deleted) {
                    throw new IllegalArgumentException(String.format("resource with ID %d is deactivated", resID));
                }
                
                // The value is discarded; the column is only read so that wasNull on the next line
                // reports whether GroupUUID is SQL NULL.
                rs.getString(2);
                boolean wasGroupIdNull = rs.wasNull(); 
                if (!wasGroupIdNull) {
                    throw new IllegalArgumentException(String.format("resource with ID %d is already associated with user group", resID));
                }
                return rs.getString(3);
            }
        }
    }
    
    
    /**
     * Sets the group link of a resource by its ID, overwriting any link it already had. A resID
     * that matches no row updates nothing and raises no error.
     */
    public void updateGroupID(Connection connection, int resID, GUID groupID) throws SQLException {
        String sql = String.format("UPDATE %s SET GroupUUID = ? WHERE ResID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setString(1, groupID.toString());
            pstm.setInt(2, resID);
            pstm.executeUpdate();
        }             
    }

    /**
     * Inserts a new, active resource linked to the group and returns the ResID of the new row.
     * Parent ID, hourly rate, settings and notification settings are cast to primitives, so a null
     * value for any of them throws NullPointerException. The working hours must be non-null,
     * because updateWorkingHours calls a method on them.
     */
    public int insertIntoTblRessourcen(Connection connection, GUID groupID, String resourceName, MutableUserGroupData groupData) throws SQLException {      
        String sql = String.format("SELECT * FROM %s WHERE 1 = 0", TBLRESSOURCEN); // Only used to get an updatable row.
        
        // A scrollable, updatable statement is needed so that moveToInsertRow, insertRow and last
        // can be used on the result set.
        try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) { 
            
            try (ResultSet rs = stm.executeQuery(sql)) {  
                rs.moveToInsertRow();              
                
                rs.updateString("GroupUUID", groupID.toString());
                rs.updateInt("ParentRes", (int) groupData.get(HDUsersAndGroups.RES_FIELD_PARENT_ID));            
                rs.updateString("ResBezeichnung", resourceName);          
                rs.updateString("Email", (String) groupData.get(HDUsersAndGroups.RES_FIELD_EMAIL));
                rs.updateInt("geloescht", 0); /* new resources are never deleted */
                // updateObject with Types.INTEGER lets a null escalation resource be stored as SQL
                // NULL, which updateInt could not do.
                rs.updateObject("Eskalation", groupData.get(HDUsersAndGroups.RES_FIELD_ESC_RES_ID), Types.INTEGER);
                
                rs.updateDouble("Stundensatz", (double) groupData.get(HDUsersAndGroups.RES_FIELD_HOURLY_RATE));
                rs.updateInt("Rechte", (int) groupData.get(HDUsersAndGroups.RES_FIELD_SETTINGS));
                rs.updateInt("Msg", (int) groupData.get(HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS));
                
                String alertMsg = (String) groupData.get(HDUsersAndGroups.RES_FIELD_ALERT_MSG);
                Long alertStartDate = (Long) groupData.get(HDUsersAndGroups.RES_FIELD_ALERT_START_DATE);
                Long alertEndDate = (Long) groupData.get(HDUsersAndGroups.RES_FIELD_ALERT_END_DATE);            
                updateAlertMsg(rs, alertMsg, alertStartDate, alertEndDate);  
                
                WorkingHours workingHours = (WorkingHours) groupData.get(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
                updateWorkingHours(rs, workingHours);             
                rs.insertRow();
                
                // The query matched no rows, so the code relies on the inserted row being the last
                // one in the scroll-sensitive result set and reads its ResID there.
                rs.last();
                return rs.getInt("ResID");
            }
        }  
    }
    
    /**
     * Turns a time of day into a Timestamp on the epoch day whose local clock shows that time. It
     * subtracts the raw zone offset of the default Calendar, without daylight saving. Example:
     * 08:30 gives 510 minutes, or 30,600,000 ms. With an offset of +1 hour (3,600,000 ms) the
     * result is 27,000,000 ms, which is 07:30 UTC and 08:30 local time. readHourRangeFrom reads
     * the local hours and minutes back out.
     */
    private Timestamp convertToTimestamp(LocalTime localTime) {     
        long minutes = localTime.getHour() * 60 + localTime.getMinute();
        long millisPerMinute = 60 * 1000;
        long millis = minutes * millisPerMinute - Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        
        return new Timestamp(millis);
    }
    
    /**
     * Writes the alert text and its optional start and end. The dates are epoch milliseconds, and
     * a null date becomes SQL NULL.
     */
    private void updateAlertMsg(ResultSet rs, String alertMsg, @Nullable Long alertStartDate, @Nullable Long alertEndDate) throws SQLException {
        rs.updateString("MsgText", alertMsg);            
        rs.updateTimestamp("MsgVon", alertStartDate == null ? null : new Timestamp(alertStartDate));
        rs.updateTimestamp("MsgBis", alertEndDate == null ? null : new Timestamp(alertEndDate));
    }
    
    /**
     * The column pair ZeitN0/ZeitN1 holds start/end for day N, where 0 is Sunday and 6 is
     * Saturday. Keep this mapping identical in loadResourceData.
     */
    private void updateWorkingHours(ResultSet rs, WorkingHours workingHours) throws SQLException {
        updateWorkingHours(rs, "Zeit00", "Zeit01", workingHours.getHourRange(DayOfWeek.SUNDAY));
        updateWorkingHours(rs, "Zeit10", "Zeit11", workingHours.getHourRange(DayOfWeek.MONDAY));
        updateWorkingHours(rs, "Zeit20", "Zeit21", workingHours.getHourRange(DayOfWeek.TUESDAY));
        updateWorkingHours(rs, "Zeit30", "Zeit31", workingHours.getHourRange(DayOfWeek.WEDNESDAY));
        updateWorkingHours(rs, "Zeit40", "Zeit41", workingHours.getHourRange(DayOfWeek.THURSDAY));
        updateWorkingHours(rs, "Zeit50", "Zeit51", workingHours.getHourRange(DayOfWeek.FRIDAY));
        updateWorkingHours(rs, "Zeit60", "Zeit61", workingHours.getHourRange(DayOfWeek.SATURDAY));
    }
    
    /**
     * A null range writes NULL to both columns, which marks the day as having no working hours.
     * readHourRangeFrom returns null again when either column is NULL.
     */
    private void updateWorkingHours(ResultSet rs, String columnStart, String columnEnd, HourRange hourRange) throws SQLException {
        Timestamp start = null;
        Timestamp end = null;
        
        if (hourRange != null) {
            start = convertToTimestamp(hourRange.getStart());            
            end = convertToTimestamp(hourRange.getEnd());
        }
        
        rs.updateTimestamp(columnStart, start);
        rs.updateTimestamp(columnEnd, end);
    }

    /**
     * Puts the value of a typed field into the map of the loaded values.
     */
    @SuppressWarnings( "unchecked" )
    private static void putValue(Map<UserGroupField<Object>, Object> fieldValues, UserGroupField<?> field, Object value) {
        // The unchecked cast lets fields of any value type share one map, which is the shape that
        // createAndFillWithValidValues receives.
        fieldValues.put((UserGroupField<Object>)field, value);
    }

    /**
     * Reads the resource linked to the group and returns its name with its field values. It throws
     * PersistenceException when no row matches. If several rows share the GroupUUID, only the
     * first one returned is used.
     */
    public ResourceData loadResourceData(Connection connection, GUID groupID) throws SQLException {  
        String sql = String.format("SELECT * FROM %s WHERE GroupUUID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {   
            pstm.setString(1, groupID.toString());   
        
            try (ResultSet rs = pstm.executeQuery()) {
                if (!rs.next()) {
                    throw new PersistenceException("there is no resource matching group with ID " + groupID); 
                }
                    
                Map<UserGroupField<Object>, Object> fieldValues = new HashMap<>();
                
                int resID = rs.getInt("ResID");
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_ID, resID);

                int parentResID = rs.getInt("ParentRes");
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_PARENT_ID, parentResID);

                String email = rs.getString("Email");
                // A NULL email is loaded as an empty string, so the field always holds a String.
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_EMAIL, email == null ? "" : email);
                
                // wasNull must be called right after getInt, because getInt returns 0 for NULL.
                // Both NULL and 0 mean no escalation resource and are loaded as null.
                int escalationResID= rs.getInt("Eskalation");
                boolean wasEscalationResIdNullOrZero = rs.wasNull() || escalationResID == 0;                                    
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_ESC_RES_ID, wasEscalationResIdNullOrZero ? null : escalationResID);           

                double hourlyRate = rs.getDouble("Stundensatz");
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_HOURLY_RATE, hourlyRate);    
                 
                int settings = rs.getInt("Rechte");
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_SETTINGS, settings);    
                
                int notificationSettings = rs.getInt("Msg");
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, notificationSettings);           
                
                String alertMsg = rs.getString("MsgText");
                Timestamp alertStartDate = rs.getTimestamp("MsgVon");
                Timestamp alertEndData = rs.getTimestamp("MsgBis");
                // The alert text uses an empty string for NULL, but missing dates stay null.
                // Present dates are turned back into epoch milliseconds, the same form that
                // updateAlertMsg accepts.
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_ALERT_MSG, alertMsg == null ? "" : alertMsg);
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_ALERT_START_DATE, alertStartDate == null ? null : alertStartDate.getTime());
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_ALERT_END_DATE, alertEndData == null ? null : alertEndData.getTime());
                    
                // Days whose columns are not both set are left out of the map instead of being
                // stored with a null range.
                Map<DayOfWeek, HourRange> hourRanges = new HashMap<>();
                              
                BiConsumer<DayOfWeek, HourRange> putIfDefined = (day, range) -> {
                    if (range != null) {
                        hourRanges.put(day, range);
                    } 
                };
                                 
                putIfDefined.accept(DayOfWeek.SUNDAY, readHourRangeFrom(rs, "Zeit00", "Zeit01"));
                putIfDefined.accept(DayOfWeek.MONDAY, readHourRangeFrom(rs, "Zeit10", "Zeit11"));
                putIfDefined.accept(DayOfWeek.TUESDAY, readHourRangeFrom(rs, "Zeit20", "Zeit21"));
                putIfDefined.accept(DayOfWeek.WEDNESDAY, readHourRangeFrom(rs, "Zeit30", "Zeit31"));                
                putIfDefined.accept(DayOfWeek.THURSDAY, readHourRangeFrom(rs, "Zeit40", "Zeit41"));               
                putIfDefined.accept(DayOfWeek.FRIDAY, readHourRangeFrom(rs, "Zeit50", "Zeit51"));
                putIfDefined.accept(DayOfWeek.SATURDAY, readHourRangeFrom(rs, "Zeit60", "Zeit61"));          
                                 
                WorkingHours workingHours = new WorkingHours(hourRanges);
                // A stored schedule that totals less than one hour per week, including one with no
                // days at all, is replaced by the default working hours.
                if (workingHours.areLessThanOneHourPerWeek()) {
                    workingHours = ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS;
                }
                putValue(fieldValues, HDUsersAndGroups.RES_FIELD_WORKING_HOURS, workingHours);               
                
                MutableUserGroupData groupData = MutableUserGroupData.createAndFillWithValidValues(groupID, new ArrayList<>(fieldValues.keySet()), fieldValues);
                
                // The name is returned next to the field data, because no field in this mapping
                // holds it; updateResourceName writes it.
                String name = rs.getString("ResBezeichnung");
                
               return new ResourceData(name, groupData);                            
            }
        }
    }
    
    
    /**
     * Writes only the fields that resourceData includes into the resource linked to the group.
     * Fields that the chain below does not know are skipped without error. All changes are sent in
     * one updateRow after the loop. Missing groups throw PersistenceException. The group ID is put
     * into the SQL text through toSQLString instead of being bound as a parameter.
     */
    public void updateResourceData(Connection connection, GUID groupID, MutableUserGroupData resourceData) throws SQLException {
        String sql = String.format("SELECT * FROM %s WHERE GroupUUID = %s", TBLRESSOURCEN, groupID.toSQLString());
        
        try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            
            try (ResultSet rs = stm.executeQuery(sql)) {  
              
                if(!rs.next()) {
                    throw new PersistenceException("there is no resource matching group with ID " + groupID); 
                }
              
                // An if-else chain compares each included field with the known fields and picks
                // the column for it. Each branch converts the value the same way
                // insertIntoTblRessourcen does, so the casts fail on null in the same places.
                for (UserGroupField<Object> field : resourceData.getIncludedFields()) {
                    Object value = resourceData.get(field);
                    
                    if (HDUsersAndGroups.RES_FIELD_EMAIL.equals(field)) {
                        rs.updateString("Email", (String) value);
                    } else if (HDUsersAndGroups.RES_FIELD_HOURLY_RATE.equals(field)) {
                        rs.updateDouble("Stundensatz", (double) value);
                    } else if (HDUsersAndGroups.RES_FIELD_ESC_RES_ID.equals(field)) {                    
                        rs.updateObject("Eskalation", value, Types.INTEGER);
                    } else if (HDUsersAndGroups.RES_FIELD_PARENT_ID.equals(field)) {
                        rs.updateInt("ParentRes", (int) value);
                    } else if (HDUsersAndGroups.RES_FIELD_SETTINGS.equals(field)) {
                        rs.updateInt("Rechte", (int) value);
                    } else if (HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.equals(field)) {
                        rs.updateInt("Msg", (int) value);                  
                    } else if (HDUsersAndGroups.RES_FIELD_ALERT_MSG.equals(field)) {
                        rs.updateString("MsgText", (String) value);
                    } else if (HDUsersAndGroups.RES_FIELD_ALERT_START_DATE.equals(field)) {
                        Long alertStartDate = (Long) value;                       
                        rs.updateTimestamp("MsgVon", alertStartDate == null ? null : new Timestamp(alertStartDate));                    
                    } else if (HDUsersAndGroups.RES_FIELD_ALERT_END_DATE.equals(field)) {
                        Long alertEndDate = (Long) value;
                        rs.updateTimestamp("MsgBis", alertEndDate == null ? null : new Timestamp(alertEndDate));                    
                    } else if (HDUsersAndGroups.RES_FIELD_WORKING_HOURS.equals(field)) {                   
                        // Passing the working hours rewrites all fourteen time columns, and a day
                        // with no range is cleared to NULL.
                        updateWorkingHours(rs, (WorkingHours) value);                      
                    }
                }
                // Without this call the changes made to the current row are not written to the
                // database.
                rs.updateRow();  
            }
        }
    }          
    
    /**
     * Builds a range from the local hour and minute of both timestamps; seconds and the date part
     * are dropped. It returns null when either column is NULL, so a day with only one of its two
     * times set counts as undefined.
     */
    private HourRange readHourRangeFrom(ResultSet rs, String columnStart, String columnEnd) throws SQLException { 
        final Timestamp start = rs.getTimestamp(columnStart);
        final Timestamp end = rs.getTimestamp(columnEnd);
            
        if (start == null || end == null) {
            return null;
        }
         
        LocalTime startTime = LocalTime.of(start.getHours(), start.getMinutes());
        LocalTime endTime = LocalTime.of(end.getHours(), end.getMinutes());            
        return new HourRange(startTime, endTime); 
    }
    
    /**
     * Returns the ResID of the first row linked to the group, or empty when none is linked.
     * Deactivated rows are found as well, because geloescht is not checked.
     */
    public Optional<Integer> findResourceByGroupId(Connection connection, GUID groupID) throws SQLException {
        String sql = String.format("SELECT ResID FROM %s WHERE GroupUUID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {   
            pstm.setString(1, groupID.toString());   
        
            try (ResultSet rs = pstm.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getInt(1));
                }
                return Optional.empty();
            }
        }
    }  
    
        
    /**
     * Loads a mapping of the resource member user IDs to the resource role identifiers.
     * @param connection the connection used to access the resources database table.
     * @param resID the ID of the resource for which the data shall be loaded.
     * @return the mapping of the resource member user IDs to their resource membership roles.
     * @throws SQLException if something goes wrong.
     */
    public Map<GUID, Set<String>> loadMembersMap(Connection connection, int resID) throws SQLException {
        Map<GUID, Set<String>> membersMap = new HashMap<>();
        
        // The inner join drops any member row whose UsrID has no matching user row.
        String sql = String.format("SELECT ru.*, u.UserUUID FROM %s ru INNER JOIN %s u ON ru.UsrID = u.UsrID WHERE ru.ResID = ? ",
                TBLRESSOURCENUSER, TBLUSER);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {   
            pstm.setInt(1, resID);   
        
            try (ResultSet rs = pstm.executeQuery()) {
                // Each member gets a new one-element set. If a user appears in more than one row,
                // the last row read replaces the earlier ones.
                while (rs.next()) {
                    GUID userUUID;                    
                    // A member whose UserUUID cannot be parsed as a GUID is logged and skipped, so
                    // one bad row does not stop the rest from loading.
                    try {                    
                        userUUID = GUID.valueOf(rs.getString("UserUUID"));
                    } catch (IllegalArgumentException ex) {
                        UsersAndGroups.LOGGER.error(String.format("Found resource member (resID=\"%d\") with invalid account ID:", resID));
                        UsersAndGroups.LOGGER.error(ex);                      
                        continue;
                    }
                    
                    // ReadAccessOnly 0 means write access, and any other value means read-only.
                    // updateMembershipData writes 0 for true and 1 for false.
                    boolean fullAccess = rs.getInt("ReadAccessOnly") == 0;
                    
                    MembershipType membershipType = fullAccess ? HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE 
                            : HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_READ;
                    
                    Set<String> types = new HashSet<>();
                    types.add(membershipType.getKey());
                    membersMap.put(userUUID, types);
                }
            }
        }
        return membersMap;
    }       
    
       
    /**
     * Converts the resource membership data to a map of resource member identifiers to a boolean representing the full access. 
     * The full access flag is <code>true</code> for resource members with full write access.
     * @param membersMap the resource membership mapping of each resource member identifiers to a set of their resource membership roles.  
     * @return the new map.
     */
    public static Map<GUID, Boolean> convertToResourceMembershipMap(Map<GUID, Set<String>> membersMap) {        
        Map<GUID, Boolean> map = new HashMap<>();
        
        for (Entry<GUID, Set<String>> entry : membersMap.entrySet()) {    
            // only one is allowed as membership type -> just read the first one
            String membershipType = entry.getValue().iterator().next();
            
            // Matching ignores case; any key other than the write type, including an unknown one,
            // gives false.
            boolean fullAccess = HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE.getKey().equalsIgnoreCase(membershipType);
            map.put(entry.getKey(), fullAccess);
        }        
        return map;
    }
    

    /**
     * Updates the resource membership data to the database.
     * @param connection the connection used to access the resources database table.
     * @param resID the ID of the resource for which the data shall be stored.
     * @param membershipData the resource membership data represented as a map from resource member user ID
     *                       to a boolean indicating full access (true) or read-only access (false). 
     * @throws SQLException if something goes wrong.
     */
    public void updateMembershipData(Connection connection, int resID, Map<GUID, Boolean> membershipData) throws SQLException {
        // Deletes all member rows of the resource before the insert, so a member missing from the
        // map loses membership, and an empty map leaves the resource with no members.
        deleteMembershipData(connection, resID); // reset data
       
        // The INSERT takes UsrID from the user row with the given UserUUID. A GUID with no user
        // row inserts nothing and raises no error.
        String sqlInsert = String.format("INSERT INTO %s (UsrID, ResID, ReadAccessOnly) (SELECT UsrID, ?, ? FROM %s WHERE UserUUID = ?)", 
                TBLRESSOURCENUSER, TBLUSER);
            
        try (PreparedStatement pstm = connection.prepareStatement(sqlInsert)) {
            // The same prepared statement is run once per entry with new parameter values. True
            // maps to ReadAccessOnly 0, and false maps to 1.
            for (Entry<GUID, Boolean> entry : membershipData.entrySet()) {
                pstm.setInt(1, resID);
                pstm.setInt(2, entry.getValue() ? 0 : 1);
                pstm.setString(3, entry.getKey().toString()); 
                pstm.executeUpdate();         
            }
        }             
    }
    
    
    /**
     * Removes every member row of the resource; a resID with no members deletes nothing.
     */
    private void deleteMembershipData(Connection connection, int resID) throws SQLException {
        String sqlDelete = String.format("DELETE FROM %s WHERE ResID = ?", TBLRESSOURCENUSER);
        
        try (PreparedStatement pstm = connection.prepareStatement(sqlDelete)) {
            pstm.setInt(1, resID);
            pstm.executeUpdate();            
        }            
    }   
    
    
    /**
     * Marks the resource of the group as deleted; it stays linked to the group, so that the group can be
     * reactivated. Does nothing when no resource is linked to the group.
     */
    public void deactivateResource(Connection connection, GUID groupID, boolean removeMembershipData) throws SQLException {
        // The ResID is looked up first, because the member rows are keyed by ResID and not by
        // group.
        Optional<Integer> matchedResID = findResourceByGroupId(connection, groupID);
                
        if (!matchedResID.isPresent()) {
            return; 
        }
        
        int resID = matchedResID.get(); 
        String sql = String.format("UPDATE %s SET geloescht = ? WHERE ResID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setInt(1, 1); // deleted = true
            pstm.setInt(2, resID);
            pstm.executeUpdate();
        }
        // When false, the member rows are kept, so reactivating the group restores its former
        // members.
        if (removeMembershipData) {
            deleteMembershipData(connection, resID);
        }
    }

    /**
     * Marks the resource of the group as active again. Does nothing when no resource is linked to the group.
     */
    public void activateResource(Connection connection, GUID groupID) throws SQLException {
        // Matches rows by GroupUUID directly. This works because deactivateResource keeps the
        // link, while deactivateAllResources clears it, so those resources are no longer found
        // here.
        String sql = String.format("UPDATE %s SET geloescht = ? WHERE GroupUUID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setInt(1, 0); // deleted = false
            pstm.setString(2, groupID.toString());
            pstm.executeUpdate();
        }
    }

    /**
     * Deletes the resource of the group with its members. Does nothing when no resource is linked to the group.
     */
    public void deleteResource(Connection connection, GUID groupID) throws SQLException {
        // Member rows are deleted before the resource row, so no member row is left pointing at a
        // removed ResID.
        Optional<Integer> matchedResID = findResourceByGroupId(connection, groupID);
        if (!matchedResID.isPresent()) {
            return;
        }
        int resID = matchedResID.get();
        deleteMembershipData(connection, resID);
        String sql = String.format("DELETE FROM %s WHERE ResID = ?", TBLRESSOURCEN);
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setInt(1, resID);
            pstm.executeUpdate();
        }
    }

    /**
     * Deletes all resources and all their members.
     */
    public void deleteAllResourcesWithMembershipData(Connection connection) throws SQLException {
        // Member rows are deleted first, then resource rows, in the same order as deleteResource.
        try (Statement stm = connection.createStatement()) {
            stm.executeUpdate("DELETE FROM " + TBLRESSOURCENUSER);
            stm.executeUpdate("DELETE FROM " + TBLRESSOURCEN);
        }
    }
    
    
    /**
     * Affects every row of tblRessourcen: each is marked deleted and loses its group link. After
     * this, loadNameOfResourceWithoutAssociatedGroupOrElseThrow rejects these resources as
     * deactivated, and lookups by group no longer find them. Member rows are left in place.
     */
    public void deactivateAllResources(Connection connection) throws SQLException {
        String sql = String.format("UPDATE %s SET geloescht = ?, GroupUUID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setInt(1, 1); // deleted = true
            // GroupUUID is set to SQL NULL with an explicit VARCHAR type, which is the NULL that
            // the wasNull check in loadNameOfResourceWithoutAssociatedGroupOrElseThrow detects.
            pstm.setNull(2, Types.VARCHAR);
            pstm.executeUpdate();
        }             
    }
    
    /**
     * Sets the parent of a resource by ResID without checking that the parent exists or that no
     * cycle results.
     */
    public void setParentResourceID(Connection connection, int resID, int parentResID) throws SQLException {
        String sql = String.format("UPDATE %s SET ParentRes = ? WHERE ResID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setInt(1, parentResID);
            pstm.setInt(2, resID);
            pstm.executeUpdate();
        }        
    }

    /**
     * Renames the resource linked to the group. This is the only method here that changes
     * ResBezeichnung after insert, because updateResourceData does not map the name.
     */
    public void updateResourceName(Connection connection, GUID groupID, String newResourceName) throws SQLException {
        String sql = String.format("UPDATE %s SET ResBezeichnung = ? WHERE GroupUUID = ?", TBLRESSOURCEN);
        
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            pstm.setString(1, newResourceName);
            pstm.setString(2, groupID.toString());
            pstm.executeUpdate();
        }   
    }

}
