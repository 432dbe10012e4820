package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for fields.
 *
 */
@InternalApi
public abstract class FieldEditDefinition {

    /**
     * Display type names returned by getDisplayType to select the UI component.
     */
    public static final String TEXTINPUT = "textinput";

    public static final String TEXTAREA = "textarea";

    public static final String SELECT = "select";

    public static final String SELECT_MULTI = "selectmulti";

    public static final String SELECT_EDITABLE = "selecteditable";

    public static final String SELECT_MULTI_EDITABLE = "selectmultieditable";

    public static final String DATEVALUE = "datevalue";

    public static final String DATEONLYVALUE = "dateonlyvalue";

    public static final String TIMEONLYVALUE = "timeonlyvalue";

    public static final String OWNER = "ticketowner";

    public static final String ITILSELECT = "itilselect";

    public static final String BOOLEAN = "boolean";

    public static final String CURRENCY = "currency";

    public static final String DOUBLE = "double";

    public static final String INTEGER = "integer";
    
    public static final String RATING = "rating";

    /**
     * Null when the edit definition has no source field, as in HintOnlyFieldEditDefinition.
     */
    @Nullable
    private final TicketFieldDefinition definition;

    /**
     * @param definition the source field definition
     */
    public FieldEditDefinition(TicketFieldDefinition definition) {
        this.definition = definition;
    }

    /**
     * The field key in the current fields map
     *
     * @return the key
     */
    public abstract String getFieldKey();

    /**
     * The display name / field label
     *
     * @return the label
     */
    public abstract String getDisplayName();

    /**
     * Json String description, determines how the field is displayed
     *
     * @return the used ui component
     */
    public abstract String getDisplayType();

    /**
     * Set the change request
     *
     * @param ticketData the ticket data to update
     * @param values the field values
     */
    public abstract void updateTicketData(MutableTicketData ticketData, @Nonnull Map<String, String> values);

    /**
     * Methode zum Konvertieren der Fliesstext eingabe in das Format was aktuallisiert werden kann.
     *
     * @param values
     * @return Neuer Wert im Format welchen mit updateCurrentValue aktualisiert wird. Default = Inputwert.
     */
    public String convertStringValueToRequiredValueFormat(String values) {
        // Default keeps the input text unchanged.
        return values;
    }

    /**
     * Set the new value in the current field values.
     *
     * @param ticket the current ticket
     * @param owner the owner of the ticket or null if unknown
     * @param values current field values to set the updated value
     */
    public abstract void updateCurrentValue(@Nullable TicketVO ticket, @Nullable GUID owner,
                                            @Nonnull Map<String, String> values);

    /**
     * Is this field available for the given tickets. This should not only consider definition restrictions but also
     * state and categories of enabled userprefadges of the ticket(s).
     *
     * @param tickets the tickets
     * @return true if available
     */
    public boolean isAvailable(List<TicketVO> tickets) {
        // A null definition also takes this branch. Fields that are not ConfigurableMandatoryField
        // are only available to supporters, and only if action -29 passes for every given ticket.
        // A non-null checkAction result counts as a denial.
        if (!(definition instanceof ConfigurableMandatoryField)) {
            boolean supporter = HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount());
            if (supporter && tickets != null) {
                ActionVO action = ActionManager.getInstance().get(-29);
                for (TicketVO ticket : tickets) {
                    if (TicketManager.getTicketActionChecker().checkAction(action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket)) != null) {
                        return false;
                    }
                }
            }
            return supporter;
        }

        // Configurable fields use their own field change action instead of the fixed one.
        boolean supporter = HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount());
        // immer noch für Supporter
        if (supporter && tickets != null) {
            int aktionTicketFeldAendern = ((ConfigurableMandatoryField)definition).getField().getFieldChangeReaStepActionId();
            ActionVO action = ActionManager.getInstance().get(aktionTicketFeldAendern);
            for (TicketVO ticket : tickets) {
                if (TicketManager.getTicketActionChecker().checkAction(action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket)) != null) {
                    return false;
                }
            }
        }
        // The order matters: the action check runs first, then hidden and system fields are
        // excluded for everyone, then fields supporters may not edit.
        if (definition.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN
                || definition.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM) {
            return false;
        }
        if (supporter && !definition.isSupporterCanEdit()) {
            return false;
        }
        if (supporter) {
            return true;
        }

        // Non-supporters never edit existing tickets. Only with a null or empty list, and only if
        // end user editability is not HIDDEN.
        if (tickets != null && !tickets.isEmpty()) {
            return false;
        }

        MandatoryFieldVO.MandatoryType enduserEditability = ((ConfigurableMandatoryField)definition).getField().getEnduserEditability();
        return enduserEditability != MandatoryFieldVO.MandatoryType.HIDDEN;
    }

    /**
     * Get a hint optionally for the current selection, why this field cannot be edited. If the field is in principle
     * available
     * and the method returns a result to the affected tickets {@link #isAvailable(List)} should return false.
     *
     * @param tickets the select tickets
     * @return a hint why the field cant be edited, null if it can be edited
     */
    public @Nullable String getEditHint(@Nullable List<TicketVO> tickets) {
        return null;
    }

    /**
     * Is this field available for system components like indexer.
     *
     * @return true if available
     */
    public boolean isAvailableForSystemComponents() {
        // A null definition is never available to system components.
        return definition != null && definition.getVisibility() != TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN;
    }

    /**
     * Check if this field is an own edit definition. Returns true if its not an edit definition for a
     * {@link ConfigurableMandatoryField}.
     *
     * @return true if an own edit definition
     */
    public boolean isStandaloneEditDefinition() {
        return true;
    }
}
