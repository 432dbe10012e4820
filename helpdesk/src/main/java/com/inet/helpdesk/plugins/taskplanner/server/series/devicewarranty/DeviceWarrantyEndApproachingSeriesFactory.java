/*
 * Describes the device-warranty series to the task planner and creates its instances.
 * getInformation builds the form fields: the week selection with a default of 2 weeks, the
 * include-expired checkbox with a default of false, and the device type filter with a default of
 * any. Their property names are the ones that createInstanceFrom reads back from the saved
 * definition and passes to the series constructor. getSummary turns the same properties into a
 * single readable line. getKeys advertises the two row keys that the series writes for each
 * device.
 */
package com.inet.helpdesk.plugins.taskplanner.server.series.devicewarranty;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.fields.devicetype.DeviceTypeManager;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the series which creates devices that have an expiring warranty date
 *
 *
 */
public class DeviceWarrantyEndApproachingSeriesFactory extends SeriesFactory<DeviceWarrantyEndApproachingSeries> {

    /**
     * Property holding the device type ID as a string. An empty value means no type filter.
     */
    public static final String PROPERTY_DEVICE_TYPE_FILTER = "deviceTypeFilter";
    /**
     * Property holding "true" or "false" for including devices whose warranty has already ended.
     */
    public static final String PROPERTY_DEVICE_INCLUDE_EXPIRED = "alreadyExpired";

    public static final String EXTENSION_NAME = "series.helpdesk.devicewarrantyendapproaching";

    /**
     * Used only by getSummary to turn a stored week key into the number shown in the message. An
     * unknown or missing key yields null.
     */
    private static final Map<String, Integer> WEEK_KEY_TO_DISPLAY_STRING = new HashMap<String, Integer>(){{
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_1_WEEK, 1);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_2_WEEK, 2);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_3_WEEK, 3);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_4_WEEK, 4);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_5_WEEK, 5);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_6_WEEK, 6);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_7_WEEK, 7);
        put(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_8_WEEK, 8);
    }};

    /**
     * The key to retrieve the devices name
     */
    public static final String KEY_DEVICE_NAME = "Device-Name";
    /**
     * The key to retrieve the devices id
     */
    public static final String KEY_DEVICE_ID = "Device-ID";

    /**
     * Create instance of factory
     */
    public DeviceWarrantyEndApproachingSeriesFactory() {
        // getInformation later reads this name back through getExtensionName().
        super(EXTENSION_NAME);
    }

    @Override
    public SeriesInfo getInformation(@Nullable GUID parent) {
        ArrayList<Field> fields = new ArrayList<>();

        ArrayList<LocalizedKey> options = new ArrayList<>();
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_1_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 1)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_2_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 2)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_3_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 3)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_4_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 4)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_5_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 5)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_6_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 6)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_7_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 7)));
        options.add(new LocalizedKey(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_8_WEEK, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", 8)));
        SelectField warrantyTime = new SelectField(DeviceWarrantyEndApproachingSeries.PROPERTY_WARRANTY_TIME, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeksLabel"), options);
        // New definitions start with the two-week option selected.
        warrantyTime.setValue(DeviceWarrantyEndApproachingSeries.WARRANTY_TIME_2_WEEK);
        fields.add(warrantyTime);

        BooleanField warrantyExpired = new BooleanField(PROPERTY_DEVICE_INCLUDE_EXPIRED, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.IfAlreadyExpired"));
        // Stored as the string "false", which the series reads with Boolean.valueOf.
        warrantyExpired.setValue("false");
        fields.add(warrantyExpired);

        SelectInputField deviceTypeFilter = new SelectInputField(DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_DEVICE_TYPE_FILTER, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceTypeFilter"), 14);
        // The empty value stands for any type. The series maps an empty string to a null device
        // type and then runs the query without the type condition.
        deviceTypeFilter.setValue("");
        deviceTypeFilter.setDisplay(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("WorkflowFilter.any"));
        fields.add(deviceTypeFilter);

        // getResource returns null if the icon is not on the classpath.
        URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/expwarranty_32.png");
        return new SeriesInfo(getExtensionName(), //
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.name"), //
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.description"), //
                iconURL, //
                "taskplanner.series.warranty", //
                fields);
    }

    /**
     * Accepts every definition. A non-numeric device type surfaces only later, as a
     * NumberFormatException in getSummary or in the series constructor.
     */
    @Override
    public void validate(@Nonnull SeriesDefinition definition, GUID parent) throws ValidationException {
    }

    @Override
    public SummaryInfo getSummary(@Nonnull SeriesDefinition definition) {
        List<SummaryEntry> element = new ArrayList<>();

        String weekKey = definition.getProperty(DeviceWarrantyEndApproachingSeries.PROPERTY_WARRANTY_TIME);
        // For example, "3week" gives 3, which is passed to the weeks message.
        Integer numberOfWeeks = WEEK_KEY_TO_DISPLAY_STRING.get(weekKey);

        String deviceTypeFilter = definition.getProperty(DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_DEVICE_TYPE_FILTER);

        String summaryWarrantyTime = HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.weeks", numberOfWeeks);
        if(null != deviceTypeFilter && !"".equals(deviceTypeFilter)) {
            // A set filter such as "5" is looked up in DeviceTypeManager, and its display value is
            // appended through the WithType message.
            Integer type = Integer.valueOf(deviceTypeFilter);
            String deviceType = DeviceTypeManager.getInstance().get(type).getDisplayValue();

            summaryWarrantyTime = summaryWarrantyTime + " " + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.WithType", deviceType);
        }

        String includeExpired = "";
        // The include-expired label is added in parentheses only when the property parses as true.
        if(Boolean.valueOf(definition.getProperty(PROPERTY_DEVICE_INCLUDE_EXPIRED)))
        {
            includeExpired = " (" + HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.IfAlreadyExpired") + ")";
        }

        // The summary is a single entry with an empty key, whose text is the assembled sentence.
        element.add(new SummaryEntry("", HelpDeskTaskPlannerServerPlugin.MSG.getMsg("DeviceWarrantyEndApproaching.beforeDeviceWarrantyExpires", summaryWarrantyTime) + includeExpired));
        return new SummaryInfo(element);
    }

    @Override
    protected DeviceWarrantyEndApproachingSeries createInstanceFrom(@Nonnull SeriesDefinition definition, @Nullable GUID parent) {
        // The parent GUID becomes the series' task GUID and the definition UID becomes its series
        // GUID, which together form the key for the stored last-run time.
        return new DeviceWarrantyEndApproachingSeries(parent, definition.getUid(), definition.getProperty(DeviceWarrantyEndApproachingSeries.PROPERTY_WARRANTY_TIME), definition.getProperty(DeviceWarrantyEndApproachingSeriesFactory.PROPERTY_DEVICE_TYPE_FILTER), definition.getProperty(PROPERTY_DEVICE_INCLUDE_EXPIRED));
    }

    @Nonnull
    @Override
    public Set<String> getKeys(@Nonnull SeriesDefinition seriesDefinition) {
        // A new set is built on each call and lists the same two keys that the series puts into
        // every row map.
        Set<String> keys = new HashSet<>();
        keys.add(KEY_DEVICE_ID);
        keys.add(KEY_DEVICE_NAME);
        return keys;
    }

    /**
     * Check if this series is available (the current user is an supporter).
     *
     * @return true if it is available
     */
    public boolean isAvailable() {
        // With no current user account the method returns false, so the series is offered only to
        // logged-in supporters.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && HDUsersAndGroups.isSupporter(account);
    }
}
