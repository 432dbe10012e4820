/*
 * Converts the form id stored on a ticket step into one external-link description for the ticket
 * list. It returns null when there is no step, no form id or no logged-in user, or when the user
 * has neither template configuration rights nor supporter status. With template rights, the link
 * points to the form's editor and its title names the form. A supporter gets a title naming the
 * form and no URL. If the form cannot be loaded or access is denied, a generic "applied" title is
 * used.
 */
package com.inet.helpdesk.plugins.forms.client.ticketlist;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.forms.ReaStepFieldFormId;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Definition for {@link ReaStepFieldFormId}.
 */
public class AdditionalReaStepFieldDefinitionFormId extends AdditionalReaStepFieldDefinition<GUID> {

    /**
     * Creates a new instance.
     */
    public AdditionalReaStepFieldDefinitionFormId() {
        // Binding to the shared field instance means getValue below reads the same key this
        // definition describes.
        super(ReaStepFieldFormId.INSTANCE);
    }

    @Override
    public List<AdditionalReaStepFieldDescription> convertToDescriptions(ReaStepVO step, Set<Integer> availableStepsIds) {
        if (step == null) {
            return null;
        }
        GUID formId = step.getValue(ReaStepFieldFormId.INSTANCE);
        if (formId == null) {
            return null;
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            return null;
        }
        // This flag is computed once and used twice: it gates access here and later decides
        // whether an editor URL is added.
        boolean haveTemplateRights = SystemPermissionChecker.checkAccess(HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION);
        if (!haveTemplateRights && !HDUsersAndGroups.isSupporter(currentUserAccount)) {
            return null;
        }
        ArrayList<AdditionalReaStepFieldDescription> list = new ArrayList<>();
        Map<String, String> linkValues = new HashMap<>();
        // The icon class is set before branching, so all three outcomes share it.
        linkValues.put("iconclass", "icon-additionalreastepfield-form");
        try {
            // A null form and an AccessDeniedException both fall through to the generic title
            // below.
            HDForm form = FormsManager.getInstance().getForm(formId);
            if (form != null) {
                // Only users with template rights get a "url" entry, which is the configuration
                // editor path plus the form GUID.
                if (haveTemplateRights) {
                    // we have more as supporter rights
                    linkValues.put("url", "configmanager/page/configuration.ticketforms/editform/"+formId);
                    linkValues.put("title", FormsServerPlugin.MSG.getMsg("ticketlist.additionalreastepfield.form.title", form.getName()));
                } else {
                    linkValues.put("title", FormsServerPlugin.MSG.getMsg("ticketlist.additionalreastepfield.form.appliedwithtitle", form.getName()));
                }
                list.add(new AdditionalReaStepFieldDescription("externallink", linkValues));
                return list;
            }
        } catch (AccessDeniedException e) {
            // User does not have access to this form
        }
        // This line is reached only when the form is missing or inaccessible, so the title does
        // not reveal the form's name.
        linkValues.put("title", FormsServerPlugin.MSG.getMsg("ticketlist.additionalreastepfield.form.applied"));
        list.add(new AdditionalReaStepFieldDescription("externallink", linkValues));
        return list;
    }

}
