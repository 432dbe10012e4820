package com.inet.helpdesk.plugins.ticketprocess.client.ticketlist;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessRef;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class adds additional reastep infos for the ticket process field.
 */
public class AdditionalReaStepProcessGrouping extends AdditionalReaStepFieldDefinition<ProcessRef> {

	/**
	 * create an instance
	 */
	public AdditionalReaStepProcessGrouping() {
		super(TicketProcessManager.REASTEP_FIELD_PROCESS);
	}

	/**
	 * @inheritDoc
	 */
	@Override
    @SuppressWarnings( "unchecked" )
    public List<AdditionalReaStepFieldDescription> convertToDescriptions(ReaStepVO reaStepVO,
            Set<Integer> additionalActionIds) {
		// Without a step, a process value, a current user or enough permission, null is returned
		// rather than an empty list.
		if (reaStepVO == null) {
			return null;
		}
		ProcessRef process = reaStepVO.getValue(TicketProcessManager.REASTEP_FIELD_PROCESS);
		if (process == null) {
			return null;
		}
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        if (user == null) {
            // if a user is not availbel the the user is not able to access the
            // ticket
			return null;
		}

        // Only users with template configuration access or supporters see the process entry;
        // everyone else gets null.
        if (!SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION)
                && !HDUsersAndGroups.isSupporter(user)) {
			// show process only for supporter or template creators
			return null;
		}
		List<AdditionalReaStepFieldDescription> info = new ArrayList<>();
		Map<String, String> values = new HashMap<>();
		// create a link to the ticket prcoess but he user needs the right to open it and the process needs to be available
        if (SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION)
				&& ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class).getProcess(process.getId()) != null) {
			// The edit link is offered only with configuration access and while the manager still
			// knows the process id. Otherwise only a title with the process name is set, so a
			// removed process still shows by name.
			values.put("url", "configmanager/page/configuration.ticketprocess/editprocess/" + process.getId());
			values.put("title", TicketProcessManager.MSG.getMsg("ticketlist.additionalreastepfield.openProcess", process.getName()));
		} else {
			// we add the process name as title so if the process is not active the name will be shown
			values.put("title", TicketProcessManager.MSG.getMsg("ticketlist.additionalreastepfield.activeProcess", process.getName()));
		}
		
		values.put("iconclass", "icon-additionalreastepfield-process");
		// Always exactly one "externallink" description; the "url" key is absent when no link is
		// offered.
		info.add(new AdditionalReaStepFieldDescription("externallink", values));
		return info;
	}
}
