/*
 * Finds devices whose warranty end date falls inside a window that reaches a set number of weeks
 * ahead of now, and hands them to the task planner as rows of device ID and name. The constructor
 * turns the stored option strings into a week count, an optional device type and an
 * include-expired flag. iterator() runs the query and uses the time of the last recorded run to
 * set the window's lower bound, collecting rows into the shared devices list. cleanUp() empties
 * that list and, after a real run whose query did not fail, stores the current time in the task
 * execution's state properties. Because of this, each iterator() call should be followed by
 * cleanUp() before the next one.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.devicewarranty;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.series.Series;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A series which returns those devices on which the warranty end date is soon to be reached.
 *
 *
 */
public class DeviceWarrantyEndApproachingSeries implements Series {

    /**
     * Suffix of the state-property key under which cleanUp stores the last run time in
     * milliseconds.
     */
    public static final String LAST_EXECUTION = "lastexecutiontime";

    public static final String PROPERTY_WARRANTY_TIME= "warrantytime";

    /**
     * Option keys for the week selection. The constructor maps them to numberOfWeeks, and the
     * factory maps them to display numbers.
     */
    public static final String WARRANTY_TIME_1_WEEK = "1week";
    public static final String WARRANTY_TIME_2_WEEK = "2week";
    public static final String WARRANTY_TIME_3_WEEK = "3week";
    public static final String WARRANTY_TIME_4_WEEK = "4week";
    public static final String WARRANTY_TIME_5_WEEK = "5week";
    public static final String WARRANTY_TIME_6_WEEK = "6week";
    public static final String WARRANTY_TIME_7_WEEK = "7week";
    public static final String WARRANTY_TIME_8_WEEK = "8week";

    /**
     * Parameters, in order, are the exclusive upper bound and the exclusive lower bound of the
     * warranty date. The second query adds the device type ID as a third parameter.
     */
    private static final String SQL_GET_DEVICES_WITH_WARRANTY_BEFORE_DATE = "SELECT GerID, GerBezeichnung FROM tblGeraeteBestand WHERE Gewaehrleistung < ? AND Gewaehrleistung > ?";
    private static final String SQL_GET_DEVICES_WITH_WARRANTY_BEFORE_DATE_AND_TYPE_CORRECT = "SELECT GerID, GerBezeichnung FROM tblGeraeteBestand WHERE Gewaehrleistung < ? AND Gewaehrleistung > ? AND GTyID = ?";

    private final GUID guid;
    private final GUID seriesGuid;
    private final Integer deviceType;
    private final boolean includeExpired;
    /**
     * Rows gathered by iterator(). Only cleanUp replaces this list, so a second iterator() call
     * without a cleanUp in between appends duplicate rows.
     */
    private List<Map<String, String>> devices = new ArrayList<>();
    private int numberOfWeeks;
    /**
     * Set when the query throws, and read and reset by cleanUp so that a failed run does not
     * advance the stored timestamp.
     */
    private boolean queryFailed;

    /**
     * @param guid The task uuid.
     * @param series The uuid of the series.
     * @param warrantytime How many weeks before the warranty ends.
     * @param deviceType The type of device that will be <pre>null</pre> if any.
     * @param includeExpired if already expired elements should also be returned
     */
    public DeviceWarrantyEndApproachingSeries(GUID guid, GUID series, String warrantytime, String deviceType, String includeExpired) {
        super();
        this.guid = guid;
        this.seriesGuid = series;
        // An empty or null filter means any device type. A non-numeric value throws
        // NumberFormatException here.
        this.deviceType = (null == deviceType || deviceType.equals(""))?null:Integer.valueOf(deviceType);

        switch (warrantytime) {
            case WARRANTY_TIME_1_WEEK:
                numberOfWeeks = 1;
                break;
            case WARRANTY_TIME_2_WEEK:
                numberOfWeeks = 2;
                break;
            case WARRANTY_TIME_3_WEEK:
                numberOfWeeks = 3;
                break;
            case WARRANTY_TIME_4_WEEK:
                numberOfWeeks = 4;
                break;
            case WARRANTY_TIME_5_WEEK:
                numberOfWeeks = 5;
                break;
            case WARRANTY_TIME_6_WEEK:
                numberOfWeeks = 6;
                break;
            case WARRANTY_TIME_7_WEEK:
                numberOfWeeks = 7;
                break;
            case WARRANTY_TIME_8_WEEK:
                numberOfWeeks = 8;
                break;
            // An unknown key leaves numberOfWeeks at 0. The upper bound then equals now, and
            // without includeExpired the lower bound is also now, so the query returns nothing.
            default:
                break;
        }

        // Boolean.valueOf yields true only for "true", ignoring case, so null or any other text
        // means expired devices are left out.
        this.includeExpired = Boolean.valueOf(includeExpired);
    }

    @Override
    public void cleanUp(boolean isPreview) throws Exception
    {
        devices = new ArrayList<Map<String,String>>();
        // The flag is copied and cleared first, so the next run starts fresh whether or not the
        // timestamp is written.
        boolean failed = queryFailed;
        queryFailed = false;
        if( !isPreview && !failed )
        {
            TaskExecution exe = getTaskPlanner().getTaskExecution( guid );
            if( exe != null )
            {
                Map<String, String> stateProperties = exe.getStateProperties();
                // This timestamp moves the lower bound of the next non-preview query forward.
                // Preview runs and runs whose query failed leave it unchanged.
                stateProperties.put( lastExecutionKey() , "" + System.currentTimeMillis() );
            }
        }
    }

    private String lastExecutionKey() {
        // The key joins the task GUID and the series GUID, so each series of a task keeps its own
        // last-run time.
        return guid + "/" + seriesGuid + "/" + LAST_EXECUTION;
    }

    private long getLastExecutionTime()
    {
        TaskExecution exe = getTaskPlanner().getTaskExecution( guid );
        if( exe != null )
        {
            Map<String, String> stateProperties = exe.getStateProperties();
            String last = stateProperties.get( lastExecutionKey() );
            if( last != null && !last.isEmpty() )
            {
                // A stored value that is not a number throws NumberFormatException.
                return Long.valueOf( last );
            }
        }
        // With no execution or no stored value, the result is 0, which pushes the lower bound back
        // to just the week offset past time zero.
        return 0;
    }

    /**
     * Protected, so subclasses can supply another planner instance.
     */
    protected TaskPlanner getTaskPlanner()
    {
        return TaskPlanner.getInstance();
    }

    @Override
    public Iterator<Map<String, String>> iterator()
    {
        ConnectionFactory connectionFactory = getConnectionFactory();
        try(Connection con = connectionFactory.getConnection(); PreparedStatement prStmtSelEl = con.prepareStatement(null == deviceType ? SQL_GET_DEVICES_WITH_WARRANTY_BEFORE_DATE : SQL_GET_DEVICES_WITH_WARRANTY_BEFORE_DATE_AND_TYPE_CORRECT)) {
            // 604800000 is the number of milliseconds in a week. For example, 2 weeks gives
            // 1209600000.
            long weekInTimeStamp = 604800000L * numberOfWeeks;
            long time = System.currentTimeMillis();
            prStmtSelEl.setDate(1, new Date(time + weekInTimeStamp));
            // The lower bound is the last run time shifted by the same offset, so a later run
            // picks up only devices whose end date entered the window since then. For example,
            // with 2 weeks and a run one day ago, the window is from one day before now plus 2
            // weeks to now plus 2 weeks.
            long startSearchTime = getLastExecutionTime() + weekInTimeStamp;
            if(!includeExpired) {
                // Without includeExpired, the lower bound never goes below now, so warranties that
                // have already ended are skipped even on a first run.
                startSearchTime = Math.max(startSearchTime, time);
            }
            prStmtSelEl.setDate(2, new Date(startSearchTime));
            if (deviceType != null) {
                prStmtSelEl.setInt(3, deviceType);
            }
            try (ResultSet deviceSet = prStmtSelEl.executeQuery()) {
                while (deviceSet.next()) {
                    Map<String, String> singleElement = new HashMap<>();
                    singleElement.put(DeviceWarrantyEndApproachingSeriesFactory.KEY_DEVICE_ID, deviceSet.getInt(1) + "");
                    singleElement.put(DeviceWarrantyEndApproachingSeriesFactory.KEY_DEVICE_NAME, deviceSet.getString(2));
                    devices.add(singleElement);
                }
                // The returned iterator is over the shared list, which cleanUp later replaces
                // rather than clears.
                return devices.iterator();
            }
        } catch (SQLException e) {
            HDLogger.error( e );
            // Only SQLException is caught. The failure flag makes cleanUp skip the timestamp, so
            // the next run scans the same window again.
            queryFailed = true;
        }
        return new ArrayList<Map<String, String>>().iterator();
    }

    protected ConnectionFactory getConnectionFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    }
}
