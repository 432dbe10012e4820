/*
 * Watches ticket additions and changes and, three seconds after each, counts tickets with status
 * below 300 that match the configured ITIL, resource or category filter. When the count exceeds
 * the configured limit the trigger action runs, but only on the transition into that state: a flag
 * in the task execution's state properties records that it fired and is cleared once the count
 * drops back. activate stores the action and registers the listener, deactivate unregisters it and
 * clears the action. For category filters, each event first resolves the category id to its path
 * name, which the count query then compares with Betreff.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Trigger that fires when the number of open tickets matching the configured filter exceeds the configured limit.
 */
public class TooManyTicketsTrigger implements Trigger, TicketDataChangeListener
{

    /**
     * This key is used to store a boolean variable in the task state properties to indicate that a trigger was
     * executed already.
     */
    static final String ALREADY_TRIGGERED = "alreadytriggered";

    /**
     * True only when the property "IncludeSubcategories" is exactly "true"; it adds a LIKE match
     * for child category paths in the category filter.
     */
    private final boolean includeSubCategories;

    /**
     * The implementation to run if there are too many tickets
     */
    private volatile TriggerAction triggerAction;

    /**
     * The property of this trigger that contains the category ID to filter by
     */
    public static final String PROPERTY_CATEGORY = "Category";

    /**
     * The property of this trigger that contains the resource ID to filter by
     */
    public static final String PROPERTY_RESOURCE = "Resource";

    /**
     * The property of this trigger that contains the ITIL ID to filter by
     */
    public static final String PROPERTY_ITIL = "ITIL";

    public static final String PROPERTY_RESOURCE_DISPLAY = "TooManyTicketsResource.display";

    public static final String PROPERTY_CATEGORY_DISPLAY = "Category.display";

    /**
     * Combined with the task id in triggeredKey, so each trigger of a task keeps its own flag.
     */
    private final GUID triggerGuid;

    /**
     * Task id used to look up the TaskExecution that holds the triggered flag.
     */
    private GUID guid;

    private final String categoryId;

    /**
     * If the trigger is configured with a category. This is the category name.
     */
    private String betreff;

    private final String resId;

    /**
     * Selects the branch in isTooManyTickets; a value matching none of the three cases adds no
     * filter at all.
     */
    private final String filterType;

    private final String itil;

    /**
     * Count must be strictly greater than this to fire.
     */
    private final int howMany;

    private final ConnectionFactory connectionFactory;

    /**
     * Create a new trigger.
     * 
     * @param guid the id of the task
     * @param triggerGuid the id of the trigger
     * @param properties the properties of this trigger
     */
    public TooManyTicketsTrigger(GUID guid, GUID triggerGuid, Map<String, String> properties)
    {
        this.guid = guid;
        this.triggerGuid = triggerGuid;
        this.categoryId = properties.get(PROPERTY_CATEGORY);
        this.resId = properties.get(PROPERTY_RESOURCE);
        this.itil = properties.get(PROPERTY_ITIL);
        this.filterType = properties.get("FilterType");
        String howManyString = properties.get("toomanytickets.howmany");
        // Without the property the limit is Integer.MAX_VALUE, which no int count can exceed, so
        // the trigger never fires; a non-numeric value makes the constructor throw
        // NumberFormatException.
        this.howMany = howManyString == null ? Integer.MAX_VALUE : Integer.valueOf(howManyString);
        connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        this.includeSubCategories = "true".equals(properties.get("IncludeSubcategories"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate(TriggerAction triggerAction)
    {
        // The action is stored before registering, so an event arriving right after registration
        // already finds an action.
        this.triggerAction = triggerAction;
        HDTaskPlannerDataListener.addListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate()
    {
        // Later events do nothing once this is null, and a timer already scheduled no longer runs
        // the action it copied.
        this.triggerAction = null;
        HDTaskPlannerDataListener.removeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketsChanged(List<Integer> tickets)
    {
        // Changes and additions are handled alike; ticketsWillChange deliberately does nothing,
        // since counting before the change is done would be premature.
        triggerIfNeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketsWillChange(List<Integer> tickets)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketsAdded(List<Integer> tickets)
    {
        triggerIfNeeded();
    }

    private String findBetreffForCategoryId(ArrayList<Entry> data, int categoryId)
    {
        return findBetreffForCategoryId("", data, categoryId);
    }

    /**
     * Depth-first search over the category tree that builds the path with backslashes: for a child
     * 7 named "B" under "A" it returns "A\B". It returns null when no entry has the id.
     */
    private String findBetreffForCategoryId(String prefix, ArrayList<Entry> data, int categoryId)
    {
        for (int i = 0; i < data.size(); i++)
        {
            Entry entry = data.get(i);
            String displayName = entry.getDisplayName();
            if (entry.getId() == categoryId)
            {
                return prefix + displayName;
            }
            String result = findBetreffForCategoryId(prefix + displayName + "\\", entry.getChildren(), categoryId);
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }

    private void triggerIfNeeded()
    {
        // Copied so a deactivate before the timer runs cannot null the action the timer will call;
        // the timer runs it only while it is still the active one.
        TriggerAction action = triggerAction;
        if (action != null)
        {
            try
            {
                // The name is looked up again on every event under a privileged account scope, so
                // renamed or moved categories are picked up before the count runs.
                if (categoryId != null)
                {
                    try (UserAccountScope scope = UserAccountScope.createPrivileged())
                    {
                        ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance(
                                ServerValuesConnector.class);
                        ArrayList<Entry> data = svc.getData(ContextType.supporter, 4, false);
                        this.betreff = findBetreffForCategoryId(data, Integer.valueOf(categoryId));
                    }
                }
            }
            catch (ServerDataException e)
            {
                // On failure betreff keeps its value from the previous event, or stays null if no
                // lookup ever succeeded.
                HDLogger.error(e);
            }
            // lets wait till all ticket changes are done...
            Timer t = new Timer("runTrigger");
            // Each event gets its own timer thread running once after 3000 ms; several quick
            // events lead to several separate evaluations.
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Locking the trigger instance makes timers from overlapping events check and
                    // set the flag one at a time: of two timers both seeing too many tickets, the
                    // first sets the flag and runs the action, the second sees the flag and skips.
                    synchronized (TooManyTicketsTrigger.this)
                    {
                        if (isTooManyTickets())
                        {
                            if (!wasTriggeredLastTime() && triggerAction == action)
                            {
                                setTriggeredLastTime(true);
                                action.run();
                            }
                        }
                        else if (wasTriggeredLastTime())
                        {
                            // Clearing the flag lets the next rise above the limit fire again.
                            setTriggeredLastTime(false);
                        }
                    }
                    // Ends the timer's thread after its single run.
                    t.cancel();
                }
            }, 3000L);
        }
    }

    /**
     * Without a TaskExecution nothing is stored, so wasTriggeredLastTime stays false and the
     * action can run on every evaluation above the limit.
     */
    private void setTriggeredLastTime(boolean wasTriggered)
    {
        TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(this.guid);
        if (taskExecution != null)
        {
            Map<String, String> stateProperties = taskExecution.getStateProperties();
            stateProperties.put(triggeredKey(), wasTriggered + "");
        }
    }

    private String triggeredKey()
    {
        // Gives keys of the form taskGuid/triggerGuid/alreadytriggered.
        return guid + "/" + triggerGuid + "/" + ALREADY_TRIGGERED;
    }

    private boolean wasTriggeredLastTime()
    {
        TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(this.guid);
        if (taskExecution != null)
        {
            Map<String, String> stateProperties = taskExecution.getStateProperties();
            return "true".equals(stateProperties.get(triggeredKey()));
        }
        return false;
    }

    private boolean isTooManyTickets()
    {
        // Counts tickets whose bundle status is below 300; the switch below appends at most one
        // filter.
        String sql = "SELECT count(*) from tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID WHERE Status < 300";
        try
        {
            Object value = null;
            Object likePattern = null;
            switch (filterType)
            {
                case "FilterTypeITIL" :
                    sql += " AND ItiId = ?";
                    // With no id configured the method returns false before any query runs.
                    if (itil == null)
                    {
                        return false;
                    }
                    value = Integer.valueOf(itil);
                    break;
                case "FilterTypeResource" :
                    sql += " AND ResId = ?";
                    if (resId == null)
                    {
                        return false;
                    }
                    value = Integer.valueOf(resId);
                    break;
                case "FilterTypeCategory" :
                    // betreff is null when the category lookup failed or found no entry with that
                    // id, so nothing is counted.
                    if (this.categoryId == null || this.betreff == null)
                    {
                        return false;
                    }
                    value = betreff;
                    if ("0".equals(categoryId))
                    {
                        // Category "0" matches tickets without a Betreff as well as those equal to
                        // the resolved name.
                        sql += " AND (Betreff IS null OR Betreff = ?)";
                    }
                    else if (includeSubCategories)
                    {
                        // The first parameter matches the category itself and the second its
                        // descendants, whose paths start with the name plus a backslash.
                        sql += " AND (Betreff = ? OR Betreff LIKE ?)";
                        String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(
                                HDConfigKeys.DB_CONFIGS);
                        DatabaseConfigInfoList configList = new Json().fromJson(dbConfigs,
                                DatabaseConfigInfoList.class);
                        // The escaping follows the backend type of the database configuration
                        // named "HDS" from the current configuration.
                        DatabaseConfigInfo dbInfo = configList.get("HDS");
                        StringBuilder sb = new StringBuilder();
                        SqlUtilities u = new SqlUtilities(dbInfo.getBackendType());
                        // Builds the pattern from betreff plus "\%", e.g. from "A\B\%" for
                        // category "A\B", so that "A\B\C" matches.
                        u.appendSqlString(sb, betreff + "\\%", false);

                        likePattern = sb.toString();
                    }
                    else
                    {
                        sql += " AND Betreff = ?";
                    }
                    break;
            }
            try (Connection connection = connectionFactory.getConnection())
            {
                try (PreparedStatement sqlStatement = connection.prepareStatement(sql))
                {
                    if (value != null)
                    {
                        // Parameter 1 is the id or the category name; parameter 2 is set only in
                        // the subcategory branch, the sole case whose SQL has a second
                        // placeholder.
                        sqlStatement.setObject(1, value);
                    }
                    if (likePattern != null)
                    {
                        sqlStatement.setObject(2, likePattern);
                    }
                    try (ResultSet rs = sqlStatement.executeQuery())
                    {
                        if (rs.next())
                        {
                            final int count = rs.getInt(1);

                            // With a limit of 10, ten matching tickets give false and eleven give
                            // true.
                            return count > howMany;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any error, including a failed query or an unparsable id, is logged and treated as
            // not too many tickets, which leaves the flag unchanged.
            HDLogger.error(e);
        }
        return false;
    }

}
