/*
 * Describes and creates the new-ticket trigger for the task planner. It gives the name,
 * description, icon and help key shown in the UI, a fixed summary text, and accepts any definition
 * without checks. It builds a fresh NewTicketTrigger for each definition and task, and offers the
 * trigger only to users with the configuration permission.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NewTicketTriggerFactory extends TriggerFactory<Trigger> {

    public final static String EXTENSION_NAME = "taskplanner.helpdesk";

    private String extensionName;

    public NewTicketTriggerFactory( String extensionName ) {
        // The same extension name is passed to the superclass and kept locally for getInformation.
        super(extensionName);
        this.extensionName = extensionName;
    }

    @Override
    public TriggerInfo getInformation( @Nullable GUID taskID ) {
        // The icon is loaded as a classpath resource; a missing resource gives a null URL.
        URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/taskplanner/structure/newticket_32.png");
        return new TriggerInfo(extensionName, //
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg("NewTicketTrigger.name"), //
                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg("NewTicketTrigger.desc"), //
                               iconURL, //
                               "taskplanner.trigger.ticket-created");
    }

    @Override
    public void validate( @Nonnull TriggerDefinition definition, GUID taskID ) throws ValidationException {
    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition definition ) {
        // The summary holds one entry with a fixed label and description, whatever the definition
        // contains.
        List<SummaryEntry> summary = new ArrayList<>();
        summary.add(new SummaryEntry(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("NewTicketTrigger.summary.label"),
                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg("NewTicketTrigger.summary.desc")));
        return new SummaryInfo(summary);
    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition definition ) {
        // Delegates to the base factory; the trigger fires on ticket events rather than on a
        // schedule.
        return super.getNextExecutionTimes(definition);
    }

    @Override
    protected Trigger createInstanceFrom( @Nonnull TriggerDefinition definition, @Nullable GUID taskID ) {
        // The definition and task id are not used because the trigger has no settings.
        return new NewTicketTrigger();
    }

    @Override
    public boolean isAvailable() {
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }
}
