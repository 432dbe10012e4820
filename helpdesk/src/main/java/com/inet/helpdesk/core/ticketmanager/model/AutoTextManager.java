package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for the auto texts. Handles the database update and the replacement of placeholders.
 */
@InternalApi
public class AutoTextManager extends GenericFieldsManager<AutoTextVO> {

    /**
     * Types of autotexts.
     * 
     */
    public static final int TYP_VISIBLE_PROCESSING      = 2;
    /**
     * Each type is a separate bit, so one auto text can combine several with OR. Example: 2 | 4 =
     * 6 means visible while processing and in email answers.
     */
    public static final int TYP_VISIBLE_EMAIL_ANSWER    = 4;
    public static final int TYP_VISIBLE_NEW_TICKET      = 8;
    public static final int TYP_SIGNATURE               = 16;
    public static final int TYP_VISIBLE_TASK_PLANNER_SYSTEM_TASKS = 32;

    /**
     * Tags for text insertion
     */
    public static final String TEXTBAUSTEIN_START_TAG                = "{";
    public static final String TEXTBAUSTEIN_END_TAG                  = "}";

    /**
     * Placeholder keys are stored without braces. The braces are added by the toPlaceholder
     * function in fillPlaceholders.
     */
    public static final String PLACEHOLDER_TICKET_GUID = "ticket.guid";
    public static final String PLACEHOLDER_CURSOR_POSITION = "cursor.position";
    public static final String PLACEHOLDER_CUSTOM_TICKETID_STRING   = "ticketIdString";
    public static final String PLACEHOLDER_CUSTOM_TICKETID_INTEGER  = "ticketIdInteger";
    public static final String PLACEHOLDER_CUSTOM_REASTEPDATA    = "reastep";
    public static final String PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME    = "currentuser.displayname";
    public static final String PLACEHOLDER_CUSTOM_OWNER_DISPLAYNAME    = "ticketowner.displayname";
    public static final String PLACEHOLDER_CUSTOM_USER_EMAIL    = "email";
    public static final String PLACEHOLDER_PREFIX_OWNER = "ticketowner.";
    public static final String PLACEHOLDER_PREFIX_CURRENTUSER = "currentuser.";
    public static final String PLACEHOLDER_PREFIX_DATETIME = "datetime.";
    public static final String PLACEHOLDER_DATETIME_TIME = "time";
    public static final String PLACEHOLDER_DATETIME_DATE = "date";
    public static final String PLACEHOLDER_DATETIME_TIMESHORT = "timeshort";
    public static final String PLACEHOLDER_DATETIME_DATESHORT = "dateshort";

    /**
     * Determines if a user has access rights to the auto texts.
     * 
     */
    public enum VisibilityFilter {
        /**
         * If the User has the role administrator
         */
        IS_ADMIN,
        /**
         * If the User has the permission. That means that all auto text to which it is a member
         * are returned.
         */
        HAS_PERMISSION,
        /**
         * If the User is owner. That means that automatically all auto texts are returned that 
         * are assigned to him.
         */
        IS_OWNER,
    }

    /**
     * Creates a new instance from {@link AutoTextManager}
     */
    public AutoTextManager() {
        super(AutoTextVO.class, "tblAutoTexts");
    }

    /**
     * Compares auto texts by group label and then by label, ignoring case. Auto texts without a group are sorted last.
     */
    private static final Comparator<AutoTextVO> COMPARE_IGNORE_CASE = (a, b) -> {
        String groupA = a.getGroupLabel();
        String groupB = b.getGroupLabel();
        if (groupA == null) {
            groupA = "";
        }
        if (groupB == null) {
            groupB = "";
        }
        if (groupA.length() == 0) {
            if (groupB.length() > 0) {
                return 1;
            }
        } else if (groupB.length() == 0) {
                return -1;
        }

        int ret = groupA.compareToIgnoreCase(groupB);
        if (ret == 0) {
            ret = a.getLabel().compareToIgnoreCase(b.getLabel());
        }
        return ret;
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(AutoTextVO vo) throws SQLException {
        // Validation runs first, so a rejected auto text is neither logged nor stored.
        validate(vo);
        AutoTextEventLog.AutoTextAdded.log(vo);
        return super.add(vo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(AutoTextVO vo) throws SQLException {
        update(vo, true);
    }

    /**
     * Update the auto text of the database.
     * 
     * @param vo {@link AutoTextVO} the updated auto text as model.
     * @param logChange true if the changes to an auto text should be logged
     * @throws SQLException when the update fails.
     */
    public void update(AutoTextVO vo, boolean logChange) throws SQLException {
        validate(vo);
        AutoTextVO oldVo = get(vo.getId());
        // An unchanged auto text is neither written nor logged.
        if (oldVo.equals(vo)) {
            return;
        }
        // The old label is kept before the write so a rename can be logged with both names.
        String oldLabel = oldVo.getLabel();
        super.update(vo);
        if (logChange) {
            // if the label is changed it must be logged as change
            if (!vo.getLabel().equals(oldLabel)) {
        AutoTextEventLog.AutoTextChanged.log(vo, oldLabel);
            } else {
                AutoTextEventLog.AutoTextChanged.log(vo);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AutoTextVO remove(int id) throws SQLException {
        AutoTextVO vo = super.remove(id);
        // Only an actual removal is logged; a missing id returns null silently.
        if (vo != null) {
            AutoTextEventLog.AutoTextDeleted.log(vo);
        }
        return vo;
    }

    /**
     * Checks if shortcut or label is to long. Shortcut can have 10, and Label 200 length.
     */
    private void validate(AutoTextVO vo) {
        // A null shortcut or label passes. The limits are 10 and 200 characters.
        if (vo.getShortcut() != null && vo.getShortcut().length() > 10) {
            throw new ClientMessageException(Tickets.MSG.getMsg("autotext.error.shortcutTooLong", 10)); //$NON-NLS-1$
        }
        if (vo.getLabel() != null && vo.getLabel().length() > 200) {
            throw new ClientMessageException(Tickets.MSG.getMsg("autotext.error.labelTooLong", 200)); //$NON-NLS-1$
        }
    }

    /**
     * Returns all auto texts of the current user with filled placeholders, without filtering on the ticket context.
     */
    public List<AutoTextVO> getAllAutoTexts() {
        return getAutoTexts(null, null, null, false);
    }

    /**
     * Returns all auto texts where flag for Task Planner system tasks set
     * 
     * @param ticketId this parameter can be null.
     * @param stepId the id of the rea step, can be null.
     * @return the matching auto texts with filled placeholders
     */
    public List<AutoTextVO> getAutoTextsForTaskPlannerSystemTasks(@Nullable Integer ticketId, @Nullable Integer stepId) {
        return getAll(true).stream()
                .filter(this::isVisibleForTaskPlannerSystemTasks)
                .map(vo -> withFilledPlaceholders(vo, ticketId, stepId))
                .sorted(COMPARE_IGNORE_CASE).collect(Collectors.toList());
    }

    /**
     * Checks if the database contains an auto text with the label
     * 
     * @param label The label of the auto text
     * @return boolean if the database contains an auto text with the label.
     */
    public boolean hasAutoTextLabel(String label) {
        if (label == null) {
            return false;
        }
        // Labels are compared ignoring case; a null label is never found.
        return getAll(true).stream().anyMatch(autoText -> label.equalsIgnoreCase(autoText.getLabel()));
    }

    /**
     * @param ticketId this parameter can be null.
     * @param stepId the id of the rea step, can be null.
     * @param actionId this parameter can be null.
     * @return filled with all available auto texts for the current user.
     */
    public List<AutoTextVO> getAutoTexts(@Nullable Integer ticketId, @Nullable Integer stepId,
            @Nullable Integer actionId) {
        return getAutoTexts(ticketId, stepId, actionId, true);
    }

    /**
     * @param ticketId this parameter can be null.
     * @param stepId the id of the rea step, can be null.
     * @param actionId this parameter can be null.
     * @param filterAutoTextsBasedOnTicketContext if true the auto texts are filtered by their visibility flags depending on
     *                            the ticket and the action. If false only filter on logged-in user that must be allowed to access the auto texts.
     * @return filled with all available auto texts for the current user.
     */
    public List<AutoTextVO> getAutoTexts(@Nullable Integer ticketId, @Nullable Integer stepId,
            @Nullable Integer actionId, boolean filterAutoTextsBasedOnTicketContext) {
        // get the current user and all groups of this user
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        int userID = HDUsersAndGroups.getUserID(currentUserAccount);
        UserGroupManager ugm = UserGroupManager.getInstance();
        Set<UserGroupInfo> groupsForUser = currentUserAccount != null ? ugm.getGroupsForUser(currentUserAccount.getID()) : new HashSet<>();

        // get all parent groups
        Set<UserGroupInfo> allGroups = new HashSet<>();
        // Texts shared with a parent group are also reachable by members of its subgroups.
        groupsForUser.stream().forEach(g -> allGroups.addAll(getGroupsAndParentGroups(g, ugm, allGroups)));

        List<AutoTextVO> all = getAvailableAutoTextsForUser(currentUserAccount != null ? currentUserAccount.getID() : null);
        // filter certain autoTexts
        all.removeIf((vo) -> {
            // check if single access to user by user id or user assigned to a group
            if ((vo.getUserId() != null && userID == vo.getUserId().intValue())
                    || canAccessDueToAllowedMembers(currentUserAccount, allGroups, vo)) {
                // Without context filtering, access alone decides and the type flags are ignored.
                if (!filterAutoTextsBasedOnTicketContext) {
                    return false;
                }

                // now depending on the action allow or disallow flags
                int flags = vo.getTyp();
                boolean newTicketVisible = (flags & TYP_VISIBLE_NEW_TICKET) > 0;
                boolean processingVisible = (flags & TYP_VISIBLE_PROCESSING) > 0;
                boolean emailVisible = ((flags & TYP_VISIBLE_EMAIL_ANSWER) == TYP_VISIBLE_EMAIL_ANSWER);
                // A null ticket id counts as the new-ticket context and needs the NEW_TICKET bit.
                // Otherwise, action -7 needs the EMAIL_ANSWER bit and any other action needs the
                // PROCESSING bit. Example: typ 6 shows while processing and in email answers, but
                // not for new tickets.
                if (ticketId == null) { // new ticket
                    return !newTicketVisible;
                }
                // Only this action id selects the email-answer flag; every other non-null or null
                // action counts as processing.
                boolean actionSendEmail = actionId != null && actionId.intValue() == -7;
                if (actionSendEmail) { // E-Mail
                    return !emailVisible;
                }
                return !processingVisible;
            }
            return true;
        });
        // Placeholders are filled on copies, so the stored content keeps its placeholders.
        all = all.stream().map(vo -> withFilledPlaceholders(vo, ticketId, stepId))
                .sorted(COMPARE_IGNORE_CASE).collect(Collectors.toList());
        return all;
    }

    private boolean isVisibleForTaskPlannerSystemTasks(AutoTextVO vo) {
        return (vo.getTyp() & TYP_VISIBLE_TASK_PLANNER_SYSTEM_TASKS) == TYP_VISIBLE_TASK_PLANNER_SYSTEM_TASKS;
    }

    private AutoTextVO withFilledPlaceholders(AutoTextVO vo, @Nullable Integer ticketId, @Nullable Integer stepId) {
        String langText = vo.getContentText();
        String contentWithPlaceholdersFilled = fillPlaceholders(langText, ticketId, stepId);
        // The copy only changes the content; all other fields are taken from the stored auto text.
        return AutoTextVO.of(vo.getId(), vo.getUserId(), vo.getLabel(), vo.getTyp(), contentWithPlaceholdersFilled, vo.getShortcut(), vo.getGroupLabel(), vo.getMemberships());  // replacing the placeholders here for the vo before returning from Manager, but don't store it in Database {@link #update(AutoTextVO)}
    }

    /**
     * Returns the only auto text of type signature available for the current user.
     * Own signatures without memberships take precedence over shared ones.
     * The placeholders are not replaced.
     * @return the signature, or null if there is no signature or more than one.
     */
    public @Nullable AutoTextVO getAutoUserSignature() {
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        List<AutoTextVO> availableAutoTextsForUser = getAvailableAutoTextsForUser(currentUserAccountID);
        // check only if an AutoText of type signature exists for the supporter
        List<AutoTextVO> signatures = availableAutoTextsForUser.stream().filter(AutoTextVO::isEmailSignature).collect(Collectors.toList());

        int userId = HDUsersAndGroups.getUserID(currentUserAccountID);
        // signature could be public with membership for all users. it has no owner but it could be a user default signature
        List<AutoTextVO> ownSignatures = signatures.stream().filter(at -> at.getUserId() != null && at.getUserId().intValue() == userId
                && (at.getMemberships() == null || at.getMemberships().isEmpty())).collect(Collectors.toList());
        if (!ownSignatures.isEmpty()) {
            signatures = ownSignatures;
        }
        if (signatures.size() != 1) { // no signature or more than one
            return null;
        }
        return signatures.get(0);
    }

    /**
     * Get the signature of the supporter with replaced placeholders depending on the <code>ticketId</code> and <code>stepId</code>.
     * 
     * @param ticketId the id of the ticket for replacing the placeholders in the auto text signature. Can be null.
     * @param stepId the id of the current rea step. Can be null.
     * @return the signature as {@link AutoTextVO}. Returns null if there is no signature for the supporter.
     */
    public @Nullable AutoTextVO getAutoUserSignature(Integer ticketId, Integer stepId) {
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        AutoTextVO at = getAutoUserSignature();
        if (at == null) {
            return null;
        }
        String content = fillPlaceholders(at.getContentText(), ticketId, stepId);
        // The returned copy is stamped with the current user's id, whatever owner the stored
        // signature has.
        return AutoTextVO.of(at.getId(), HDUsersAndGroups.getUserID(currentUserAccountID), at.getLabel(), at.getTyp(), content, at.getShortcut(), at.getGroupLabel(), at.getMemberships());
    }

    /**
     * Get the signature of the supporter with replaced placeholders.
     * 
     * @param ticket the values for the fields are used for the placeholders={field-key}.
     * @param stepId the current rea step id.
     * @return the signature as {@link AutoTextVO}. Returns null if there is no signature.
     */
    public AutoTextVO getAutoUserSignature(@Nullable TicketVO ticket, Integer stepId) {
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        AutoTextVO at = getAutoUserSignature();
        if (at == null) {
            return null;
        }
        String content = fillPlaceholders(at.getContentText(), ticket, stepId, placeHolderName -> '{' + placeHolderName + '}');
        return AutoTextVO.of(at.getId(), HDUsersAndGroups.getUserID(currentUserAccountID), at.getLabel(), at.getTyp(), content, at.getShortcut(), at.getGroupLabel(), at.getMemberships());
    }

    /**
     * Replaces the placeholders in curly braces with the values of the ticket, the step and the current user.
     * The placeholders are looked up in {@link AutoTextManager#getAllPossiblePlaceholders()}.
     * 
     * @param content contains the text and the placeholders for fields. The field placeholders has to be embraced by "{}".
     * @param ticketId the ticket-id
     * @param stepId the current step-id
     * @return returns the content with replaced placeholders for the fields and step-text.
     */
    public String fillPlaceholders(String content, @Nullable Integer ticketId, @Nullable Integer stepId) {
        return fillPlaceholders(content, ticketId, stepId, placeHolderName -> '{' + placeHolderName + '}');
    }

    /**
     * Replacing the placeHolders for current step and field-values in the content.
     * The replacement for a {@link TicketFieldDefinition} is looked up in {@link AutoTextManager#getAllPossiblePlaceholders()}.
     * For a custom function the value is asked for in {@link AutoTextManager#getCustomPlaceholderValue(String, TicketVO, Integer, UserAccount)}.
     * 
     * @param content Content with fields to be replaced in curly braces, e.g. {mail.text}.
     * @param ticketId If a ticketId is given, fill all fields of ticket field definitions.
     * @param stepId If a step is given, set the text of a ReaStep as value to replace for the placeHolder.
     * @param toPlaceholder function that adds custom prefix-suffix for replacing the placeholder in the {@code content}
     * @return the content with replaced placeholders
     */
    public String fillPlaceholders(String content, @Nullable Integer ticketId, @Nullable Integer stepId, Function<String, String> toPlaceholder) {
        // Without a ticket id, ticket fields resolve to empty strings.
        TicketVO ticket = ticketId == null ? null : TicketManager.getReader().getTicket(ticketId);
        return fillPlaceholders(content, ticket, stepId, toPlaceholder);
    }

    /**
     * Replacing the placeHolders for current step and field-values in the content.
     * The replacement for a {@link TicketFieldDefinition} is looked up in {@link AutoTextManager#getAllPossiblePlaceholders()}.
     * For a custom function the value is asked for in {@link AutoTextManager#getCustomPlaceholderValue(String, TicketVO, Integer, UserAccount)}.
     * 
     * @param content Content with fields to be replaced in curly braces, e.g. {mail.text}.
     * @param ticket If a ticket than the values for the fields are used for the placeholders={field-key}.
     * @param stepId If a step is given, set the text of a ReaStep as value to replace for the placeHolder.
     * @param toPlaceholder function that adds custom prefix-suffix for replacing the placeholder in the {@code content}
     * @return the content with replaced placeholders
     */
    public String fillPlaceholders(String content, @Nullable TicketVO ticket, @Nullable Integer stepId, Function<String, String> toPlaceholder) {
        // Null or empty content is returned unchanged.
        if (StringFunctions.isEmpty(content)) {
            return content;
        }
        UserAccount supporter = UserManager.getInstance().getCurrentUserAccount();
        for (String placeHolder : getAllPossiblePlaceholders().keySet()) {
            String fullPlaceholder = toPlaceholder.apply(placeHolder);
            // Example: "{größe}" becomes "{gr&#246;&#223;e}". This lets a placeholder that was
            // stored HTML-encoded still be found.
            String encodedPlaceholder = getNonAsciisEncoded(fullPlaceholder);
            if (content.contains(fullPlaceholder) || content.contains(encodedPlaceholder)) {
                if (PLACEHOLDER_CURSOR_POSITION.equals(placeHolder)) {
                    // The cursor marker is left in the content untouched.
                    continue; // the cursor position is not replaced here
                }
                // A null result means the key is not a custom placeholder, so it falls through to
                // current-user fields, then ticket field definitions, then the "?key?" marker. An
                // empty string means a custom placeholder that has no data, and that result is
                // used as is.
                String replacer = getCustomPlaceholderValue(placeHolder, ticket, stepId, supporter);
                boolean isFieldText = replacer == null;
                if (replacer == null) {
                    if (placeHolder.startsWith(PLACEHOLDER_PREFIX_CURRENTUSER)) {
                        replacer = getCurrentUserFieldValue(supporter, placeHolder);
                    } else {
                        TicketFieldDefinition def = findDefinition(placeHolder);
                        if (def != null) {
                            replacer = getTicketFieldValue(ticket, def);
                        } else {
                            replacer = '?' + placeHolder + '?';
                        }
                    }
                }
                if (isValidHttpUrl(replacer)) {
                    String href = isFieldText ? StringFunctions.encodeHTML(replacer) : replacer;
                    // Occurrences inside an existing href attribute are replaced first. If the
                    // wrapping replace below ran first, an anchor would be nested inside the
                    // attribute.
                    content = content.replace("<a href=\"" + fullPlaceholder + '"', "<a href=\"" + href + '"');
                    content = content.replace(fullPlaceholder, "<a href=\"" + href + "\">" + href + "</a>");
                } else {
                    // Field values and the current-user values are plain text and get escaped
                    // here. Custom values are escaped at their source or are HTML on purpose, as
                    // with the quoted rea step, so they are not escaped again.
                    if (isFieldText || "{ticketid-reference}".equalsIgnoreCase(fullPlaceholder)) {
                        replacer = StringFunctions.encodeHTML(replacer); // field values are plain text and can contain characters that must be escaped
                    }
                    // The literal form wins. The encoded form is only replaced when the literal
                    // one is absent, so a text holding both forms keeps the encoded one.
                    if (content.contains(fullPlaceholder)) {
                        content = content.replace(fullPlaceholder, replacer);
                    } else {
                        // placeholders with non ascii characters can be stored in autotexts in html-encoded way - so here we need to encode content placeholder to match the autotext-one
                        content = content.replace(encodedPlaceholder, replacer);
                    }
                }
            }
        }
        return content;
    }

    private static String encodeText(String text) {
        return text == null ? null : StringFunctions.encodeHTML(text);
    }

    private String getNonAsciisEncoded(String toEncode) {
        StringBuilder htmlEntitiesConverted = new StringBuilder();
        for (int i = 0; i < toEncode.length(); i++) {
            char ch = toEncode.charAt(i);
            if (ch > 127) {
                htmlEntitiesConverted.append("&#");
                htmlEntitiesConverted.append(String.valueOf((int)ch));
                htmlEntitiesConverted.append(';');
            } else {
                htmlEntitiesConverted.append(ch);
            }
        }
        return htmlEntitiesConverted.toString();
    }

    private boolean isValidHttpUrl(String text) {
        try {
            URL u = new URL(text);
            // Only http and https values are turned into links. Other schemes and non-URLs take
            // the plain-text path.
            return u.getProtocol().matches("https?");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private @Nonnull String getCurrentUserFieldValue(UserAccount supporter, String placeHolder) {
        // currentuser.displayname shortcut
        if (placeHolder.equals(PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME)) {
            return supporter != null ? supporter.getDisplayName() : "";
        }
        // other placeholders by convert the current user's placeholder to ticket owner's through conventions
        // currentuser.userid  would be then ticketowner.userid
        // and obtain the ticketfield definition and call value
        String placeHolderWithOwnerPrefix = placeHolder.replace(PLACEHOLDER_PREFIX_CURRENTUSER, PLACEHOLDER_PREFIX_OWNER);
        TicketFieldDefinition def = findDefinition(placeHolderWithOwnerPrefix);
        // Unknown keys are marked with "?key?" even when there is no current user. Only known keys
        // fall back to an empty string.
        if (def == null) { // no ticket field definition found
            return '?' + placeHolder + '?';
        }
        if (supporter == null) {
            return "";
        }
        // we use the current user as owner of a dummy ticket, so that the ticket field definition can provide the value
        MutableTicketAttributes attributes = new MutableTicketAttributes();
        MutableTicketData data = new MutableTicketData();
        data.put(Tickets.FIELD_OWNER_GUID, supporter.getID());
        TicketVOSingle dummy = TicketVOSingle.create(141, attributes, data); // id of the dummy ticket
        return nullToEmpty(def.getDisplayValue(dummy));
    }

    private @Nonnull String nullToEmpty(String displayValue) {
        if (displayValue == null) {
            return "";
        }
        return displayValue;
    }

    private TicketFieldDefinition findDefinition(String placeHolder) {
        List<TicketFieldDefinition> list = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        for (TicketFieldDefinition ticketFieldDefinition : list) {
            // Only definitions that support text can serve as placeholders, matching what
            // getAllPossiblePlaceholders lists.
            if (ticketFieldDefinition.getKey().equals(placeHolder) && ticketFieldDefinition.supportsText()) {
                return ticketFieldDefinition;
            }
        }
        return null;
    }

    private @Nonnull String getTicketFieldValue(@Nullable TicketVO ticket, TicketFieldDefinition def) {
        // Without a ticket every field value is empty. A null display value also becomes empty.
        if (ticket == null) {
            return "";
        }
        return nullToEmpty(def.getDisplayValue(ticket));
    }

    /**
     * Returns the value of a custom placeholder.
     * 
     * @param placeHolder The placeHolder as key
     * @param ticket The ticket where we have to lookup the values.
     * @param stepId the id of the current step.
     * @param currentUser the current logged in user as {@link UserAccount}
     * @return null if the placeholder-id could not be found.
     */
    private String getCustomPlaceholderValue(String placeHolder, @Nullable TicketVO ticket, @Nullable Integer stepId, UserAccount currentUser) {
        Locale locale = ClientLocale.getThreadLocale();
        // Only this key is matched ignoring case. The other custom keys must match exactly.
        if (PLACEHOLDER_CUSTOM_REASTEPDATA.equalsIgnoreCase(placeHolder)) {
            if (stepId != null) {
                ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(stepId);
                if (reaStepText != null) {
                    StringBuilder replacer = new StringBuilder();
                    // The response header is inserted before the quoted text. Plain-text steps get
                    // the whole result HTML-encoded; HTML steps are returned unchanged.
                    replacer.append(TicketTextFunctions.quoteText(reaStepText.getText(), reaStepText.hasHtmlContent()));
                    replacer.insert(0, TicketTextFunctions.getEmailResponseHeader(stepId, ticket, locale, reaStepText.hasHtmlContent()));
                    return reaStepText.hasHtmlContent() ? replacer.toString() : StringFunctions.encodeHTML(replacer.toString());
                }
            }
            return "";
        } else if (PLACEHOLDER_CUSTOM_TICKETID_STRING.equals(placeHolder)) {
            if (ticket == null) {
                return "";
            }
            return Tickets.getTicketIDForEmailSubject(ticket.getID());
        } else if (PLACEHOLDER_CUSTOM_TICKETID_INTEGER.equals(placeHolder)) {
            if (ticket == null) {
                return "";
            }
            return "" + ticket.getID();
        } else if (PLACEHOLDER_TICKET_GUID.equals(placeHolder)) {
            if (ticket == null) {
                return "";
            }
            GUID guid = ticket.getAttribute(Tickets.ATTRIBUTE_TICKET_GUID);
            return guid == null ? "" : guid.toString();
        } else if (placeHolder.equalsIgnoreCase(PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL)
                || placeHolder.equalsIgnoreCase(PLACEHOLDER_PREFIX_OWNER + PLACEHOLDER_CUSTOM_USER_EMAIL)) { // email can be substitute for currentuser.email or ticketowner.email
            if (placeHolder.equalsIgnoreCase(PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL)) {
                // The email is HTML-encoded here, so fillPlaceholders does not escape it again.
                return currentUser != null ? encodeText((String) currentUser.getValue(UsersAndGroups.FIELD_EMAIL)) : "";
            } else {
                if (ticket == null) {
                    return "";
                }
                GUID ownerID = ticket.getOwnerID();
                if (ownerID == null) {
                    return "";
                }
                UserAccount userAccount = UserManager.getInstance().getUserAccount(ownerID);
                if (userAccount == null) {
                    // A ticket owner whose account cannot be found yields this fixed text rather
                    // than an empty string.
                    return "Unknown user";
                }
                return encodeText((String) userAccount.getValue(UsersAndGroups.FIELD_EMAIL));
            }
        } else if (placeHolder.equalsIgnoreCase(PLACEHOLDER_CUSTOM_OWNER_DISPLAYNAME)) {
            if (ticket == null) {
                return "";
            }
            GUID ownerID = ticket.getOwnerID();
            if (ownerID == null) {
                return "";
            }
            UserAccount userAccount = UserManager.getInstance().getUserAccount(ownerID);
            return userAccount != null ? encodeText(userAccount.getDisplayName()) : "Unknown user";
        } else if (placeHolder.startsWith(PLACEHOLDER_PREFIX_DATETIME)) {
            if (placeHolder.endsWith(PLACEHOLDER_DATETIME_DATESHORT)) {
                return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(getDate(ClientTimezone.getTimeZone()));
            }
            if (placeHolder.endsWith(PLACEHOLDER_DATETIME_TIMESHORT)) {
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(getDate( ClientTimezone.getTimeZone()));
            }
            if (placeHolder.endsWith(PLACEHOLDER_DATETIME_DATE)) {
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(getDate( ClientTimezone.getTimeZone()));
            }
            if (placeHolder.endsWith(PLACEHOLDER_DATETIME_TIME)) {
                return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(getDate( ClientTimezone.getTimeZone()));
            }
        } else { // check all additional Placeholder Providers if the placeholder is served by some of them
            // Providers are asked in list order. The first non-null value wins.
            List<@Nonnull AutoTextPlaceholderProvider> providers = DynamicExtensionManager.getInstance().get(AutoTextPlaceholderProvider.class);
            for (AutoTextPlaceholderProvider p : providers) {
                String value = p.getCustomPlaceholderValue(placeHolder, ticket, stepId, currentUser);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    Date getDate(TimeZone timezone) {
        Calendar instance = null;
        // A null time zone falls back to the default calendar.
        if (timezone == null) {
            instance = Calendar.getInstance();
        } else {
            instance = Calendar.getInstance(timezone);
        }
        return instance.getTime();

    }

    /**
     * Return the single instance of this manager.
     * 
     * @return the instance of the manager
     */
    @Deprecated
    public static AutoTextManager getInstance() {
        return (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class);
    }

    /**
     * Returns the group and the parent groups of the group as set of all groups.
     */
    private Set<UserGroupInfo> getGroupsAndParentGroups(UserGroupInfo group, UserGroupManager manager, Set<UserGroupInfo> allGroups) {
        if (allGroups == null) {
            allGroups = new HashSet<>();
        }
        // The same set is filled and returned, so the callers' addAll adds nothing new and only
        // keeps the set in sync.
        allGroups.add(group);
        if (group.getParentID() != null) {
            UserGroupInfo parent = manager.getGroup(group.getParentID());
            if (parent != null) {
                allGroups.add(parent);
                allGroups.addAll(getGroupsAndParentGroups(parent, manager, allGroups));
            }
        }
        return allGroups;
    }

    /**
     * @param userId the {@link GUID} of the user, can be null
     * @return filled with all available auto texts for the given user.
     */
    public List<AutoTextVO> getAvailableAutoTextsForUser(GUID userId) {
        List<AutoTextVO> allAutoTexts = getAll(true);
        int userID = HDUsersAndGroups.getUserID(userId);
        UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
        UserGroupManager ugm = UserGroupManager.getInstance();
        Set<UserGroupInfo> groupsForUser = new HashSet<>();
        if (userAccount != null) {
            groupsForUser = ugm.getGroupsForUser(userAccount.getID());
        }
        // get all parent groups
        Set<UserGroupInfo> allGroups = new HashSet<>();
        groupsForUser.stream().forEach(g -> allGroups.addAll(getGroupsAndParentGroups(g, ugm, allGroups)));
        // Ownership alone only grants access when the text has no memberships. An owned text with
        // memberships must be reached through one of those memberships.
        List<AutoTextVO> availableAutoTextsDueMembership = allAutoTexts.stream().filter((at) -> {
            return canAccessDueToAllowedMembers(userAccount, allGroups, at);
        }).collect(Collectors.toList());
        List<AutoTextVO> availableAutoTextsDueOwnership = allAutoTexts.stream().filter((at) ->
            (at.getUserId() != null && at.getUserId().intValue() == userID) && (at.getMemberships() == null || at.getMemberships().isEmpty())
        ).collect(Collectors.toList());
        // distinct removes texts found both ways, relying on AutoTextVO equality.
        return Stream
                .concat(availableAutoTextsDueMembership.stream(), availableAutoTextsDueOwnership.stream())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns the auto texts which the given user can edit or delete depending on the filter
     * @param userId {@link GUID} of the user
     * @param filter the {@link VisibilityFilter} to apply
     * @return the matching auto texts, empty if none.
     */
    public List<AutoTextVO> getConfigurableAutoTextsForUser(GUID userId, Enum<VisibilityFilter> filter) {
        int userID = HDUsersAndGroups.getUserID(userId);
        UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount(userId);
        UserGroupManager ugm = UserGroupManager.getInstance();
        List<AutoTextVO> allAutoTexts = getAll(true);
        Set<UserGroupInfo> groupsForUser = new HashSet<>();
        if (userAccount != null) {
            groupsForUser = ugm.getGroupsForUser(userAccount.getID());
        }
        if (VisibilityFilter.IS_ADMIN.equals(filter)) {
            // Only the user's direct groups are checked for the admin group. Parent groups are not
            // considered here.
            boolean isAdminGroup = groupsForUser
                    .contains(UserGroupManager
                    .getInstance()
                    .getGroup(UsersAndGroups.GROUPID_ADMIN));
            if (userAccount != null && (userAccount.getAccountType().equals(UserAccountType.Administrator) || isAdminGroup)) {
                return allAutoTexts;
            } else {
                return new ArrayList<>();
            }
        } else {
            // Unlike getAvailableAutoTextsForUser, ownership here counts even when memberships are
            // set.
            List<AutoTextVO> availableAutoTextsDueOwnership = allAutoTexts
                    .stream()
                    .filter(at -> at.getUserId() != null && at.getUserId().intValue() == userID)
                    .collect(Collectors.toList());
            if (VisibilityFilter.IS_OWNER.equals(filter)) {
                return availableAutoTextsDueOwnership;
            }
            // get all parent groups
            Set<UserGroupInfo> allGroups = new HashSet<>();
            groupsForUser.stream().forEach(g -> allGroups.addAll(getGroupsAndParentGroups(g, ugm, allGroups)));
            List<AutoTextVO> availableAutoTextsDueMembership = allAutoTexts.stream().filter((at) -> {
                return canAccessDueToAllowedMembers(userAccount, allGroups, at);
            }).collect(Collectors.toList());
            if (VisibilityFilter.HAS_PERMISSION.equals(filter)) {
                return Stream
                        .concat(availableAutoTextsDueMembership.stream(), availableAutoTextsDueOwnership.stream())
                        .distinct()
                        .collect(Collectors.toList());
            }
        }
        // Reached for any filter not handled above, including null.
        return new ArrayList<>();
    }

    /**
     * Custom access check if current user/groups-of-user are allowed to access the auto text due to assigned memberships
     * @param  userAccount current user the method is executed for
     * @param  groupsForUser all groups of current user, including parent groups
     * @param  vo autotext to be checked
     * @return true if user can access, false if not
     */
    private boolean canAccessDueToAllowedMembers(UserAccount userAccount, Set<UserGroupInfo> groupsForUser, AutoTextVO vo) {
        // Null or empty memberships grant no access. Group members match through any group in the
        // set, so the set must already contain the parent groups.
        List<AutoTextMember> memberships = vo.getMemberships();
        if (memberships != null && memberships.size() > 0) {
            for (AutoTextMember member : memberships) {
                if (member.getType().equals(Type.user)) {
                    if (userAccount != null && userAccount.getID().equals(member.getId())) {
                        return true;
                    }
                } else if (member.getType().equals(Type.group)) {
                    if (groupsForUser
                            .stream()
                            .map(UserGroupInfo::getID)
                            .anyMatch(guid -> guid.equals(member.getId()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Return a list of all available auto text groups in the ascending order. The group without a group name is sorted last.
     * 
     * @return List of auto text groups.
     */
    public List<String> getAutoTextGroups() {
        return getAll(true)
                .stream()
                .map(AutoTextVO::getGroupLabel)
                .filter(Objects::nonNull)// remove not set
                .map(g -> g.trim())
                .distinct() // remove duplicates
                .sorted((a, b) -> {
                    if (a.isEmpty()) { // unnamed groups we sort at the end
                        if (b.isEmpty()) {
                            return 0; // both are unnamed
                        }
                        return 1; // put empty at the end
                    }
                    if (b.isEmpty()) { // put empty at the end
                        return -1;
                    }
                    return a.compareToIgnoreCase(b);
                })
                .collect(Collectors.toList());
    }

    @Override
    public URL getIcon(int id, int size) {
        return null;
    }

    /**
     * @return all placeholders which are available from {@link TicketFieldDefinition}, the custom placeholders and {@link AutoTextPlaceholderProvider}
     */
    public Map<String, String> getAllPossiblePlaceholders() {
        HashMap<String, String> result = new HashMap<>();
        // from everything which uses TicketFieldDefinition, including the ones which use AbstractTicketFieldDefinitionForTicketOwner
        DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class).forEach(f -> {
            if (f.supportsText()) {
                result.put(f.getKey(), f.getDisplayName());
                if (f instanceof AbstractTicketFieldDefinitionForTicketOwner) {
                    // The currentuser mirror key lets getCurrentUserFieldValue map it back to this
                    // definition.
                    String key = f.getKey().replace(PLACEHOLDER_PREFIX_OWNER, PLACEHOLDER_PREFIX_CURRENTUSER);
                    result.put(key, f.getDisplayName());
                }
            }
        });

        // from manual implemented custom placeholders
        result.put(PLACEHOLDER_CUSTOM_REASTEPDATA, Tickets.MSG.getMsg("autotext.placeholder.reastep"));
        result.put(PLACEHOLDER_CUSTOM_TICKETID_STRING, Tickets.MSG.getMsg("autotext.placeholder.ticketIdString"));
        result.put(PLACEHOLDER_CUSTOM_TICKETID_INTEGER, Tickets.MSG.getMsg("autotext.placeholder.ticketIdInteger"));
        result.put(PLACEHOLDER_TICKET_GUID, Tickets.MSG.getMsg("autotext.placeholder.ticket.guid"));
        result.put(PLACEHOLDER_CURSOR_POSITION, Tickets.MSG.getMsg("autotext.placeholder.cursor.position"));
        result.put(PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME, Tickets.MSG.getMsg("autotext.placeholder.currentuser.displayname"));
        result.put(PLACEHOLDER_CUSTOM_OWNER_DISPLAYNAME, Tickets.MSG.getMsg("autotext.placeholder.ticketowner.displayname"));
        result.put(PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL, Tickets.MSG.getMsg("autotext.placeholder.email"));
        result.put(PLACEHOLDER_PREFIX_OWNER + PLACEHOLDER_CUSTOM_USER_EMAIL, Tickets.MSG.getMsg("autotext.placeholder.email"));
        result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_DATE, Tickets.MSG.getMsg("autotext.placeholder.date"));
        result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_DATESHORT, Tickets.MSG.getMsg("autotext.placeholder.dateshort"));
        result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_TIME, Tickets.MSG.getMsg("autotext.placeholder.time"));
        result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_TIMESHORT, Tickets.MSG.getMsg("autotext.placeholder.timeshort"));
        // from AutoTextPlaceholderProviders in dynamic extensions
        List<@Nonnull AutoTextPlaceholderProvider> autoTextPlaceholderProviders = DynamicExtensionManager.getInstance().get(AutoTextPlaceholderProvider.class);
        // Provider entries are put last, so they replace any built-in entry with the same key.
        autoTextPlaceholderProviders.stream()
                .map(AutoTextPlaceholderProvider::provideAdditionalAutoTextPlaceholders)
                .filter(p -> p != null && !p.isEmpty())
                .flatMap(p -> p.stream())
                .forEach(placeholder -> placeholder.getEntries().forEach(e -> result.put(e.getKey(), e.getValue())));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateModelValueFromResultSet(AutoTextVO vo, ResultSet rs, int columnIndex, Field field)
            throws IllegalAccessException, SQLException {
        if (!field.getName().equalsIgnoreCase("memberships")) { //$NON-NLS-1$
            super.updateModelValueFromResultSet(vo, rs, columnIndex, field);
            return;
        }

        // A null stream, empty text or the literal "null" all give null memberships. Unparsable
        // JSON is logged and also gives null instead of failing the load.
        ArrayList<AutoTextMember> fromJson = null;
        try (InputStream binaryStream = rs.getBinaryStream(columnIndex)) {
            if (binaryStream != null) {
                String jsonStr = IOFunctions.readString(binaryStream, StandardCharsets.UTF_8);
                if (!StringFunctions.isEmpty(jsonStr) && !jsonStr.equals("null")) { //$NON-NLS-1$
                    try {
                        fromJson = new Json().fromJson(jsonStr, ArrayList.class, AutoTextMember.class);
                    } catch (JsonException ex) {
                        HDLogger.error(ex);
                    }
                }
            }
        } catch (IOException e) {
            // Read errors surface as SQLException, matching the method's contract.
            throw new SQLException(e);
        }
        vo.setMemberships(fromJson);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateResultSetValueFromModelValue(AutoTextVO vo, Field field, ResultSet rs, int columnIndex) throws IllegalAccessException, SQLException {
        if (!field.getName().equalsIgnoreCase("memberships")) { //$NON-NLS-1$
            super.updateResultSetValueFromModelValue(vo, field, rs, columnIndex);
            return;
        }
        List<AutoTextMember> memberships = vo.getMemberships();
        // Null memberships are stored as a null column, which the read side maps back to null.
        byte[] jsonBytes = memberships == null ? null : new Json().toJson(memberships).getBytes(StandardCharsets.UTF_8);
        rs.updateObject(columnIndex, jsonBytes);
    }

    /**
     * Returns the labels of all AutoTexts with a flag for each.
     * The flag is true if the AutoText has memberships or is owned by the given user, otherwise false.
     * @param userId the id of the user
     * @return map of the labels and their flags
     */
    public HashMap<String, Boolean> getAllAutoTextNames(int userId) {
        HashMap<String, Boolean> names = new HashMap<>();
        List<AutoTextVO> list = getAll(true);
        for (Iterator<AutoTextVO> iterator = list.iterator(); iterator.hasNext();) {
            AutoTextVO autoTextVO = iterator.next();
            // Duplicate labels keep only the last auto text's flag.
            names.put(autoTextVO.getLabel(),
                    (autoTextVO.getMemberships() != null && !autoTextVO.getMemberships().isEmpty()) || ((autoTextVO.getUserId()) != null && autoTextVO.getUserId() == userId));
        }
        return names;
    }



    /**
     * Removes the owner from all AutoTexts owned by the given user, i.e. sets their userId to null.
     * @param userAccount the user whose AutoTexts are cleaned up
     */
    public void cleanUpAutoTextsOfUser(@Nonnull UserAccount userAccount) {
        // IS_OWNER also returns owned texts that have memberships, so those are released too.
        List<AutoTextVO> allAutoTextsForUser = getConfigurableAutoTextsForUser(userAccount.getID(), VisibilityFilter.IS_OWNER);
        allAutoTextsForUser.forEach(at -> {
            try {
                // Each change goes through update, so it is validated and logged. A failing text
                // is logged and the rest still proceed.
                update(AutoTextVO.of(at.getId(), null, at.getLabel(), at.getTyp(), at.getContentText(), at.getShortcut(), at.getGroupLabel(), at.getMemberships()));
            } catch (SQLException e) {
                HDLogger.error(e);
            }
        });
    }

}
