package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAdditionalAccess;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAppointment;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAutoCC;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionBundleImage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCategoryId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionClassificationId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionDeadline;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionEscalation;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionIdentifier;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionInquiryDate;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionItilId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionItilLinkCount;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChanged;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChangedById;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastEditorId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLinkedImage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionOwnerId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionPriorityId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResourceId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResubmission;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionStatusId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionSubject;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionSumTime;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTargetTime;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketChannel;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketIdReference;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketLinks;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerEmail;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionUnread;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeAutoEscalated;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeBundleId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeClosedDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDeadlineLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDispatchingReaStepId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEmailEingang;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeIdDummy;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeInitialReaStepId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeInquiryDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeItilCount;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastChanged;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastChangedByGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastEditorGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeStatusId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeSumTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeTerminVereinbarung;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeTicketGUID;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeUnread;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeWiedervorlageDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldAnnotation;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldAutoCC;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCategoryId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldClassificationId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldDeadline;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldIdentifier;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldItilId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldLinks;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldOwnerGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldPriorityId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldResourceGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldSubject;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldTargetTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketFieldAdditionalAccess;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is meant to be an entry point to the Ticket data.
 */
@InternalApi
public class Tickets {


    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.core.ticketmanager.i18n.LanguageResources", Tickets.class );

    /**
     * Key of the ticket ID.
     */
    public static final String KEY_TICKET_ID = "ticketid";

    /**
     * Initialize the ticket ID attribute.
     */
    public static final TicketAttributeIdDummy ATTRIBUTE_TICKET_ID = new TicketAttributeIdDummy();

    /**
     * Initialize the ticket GUID attribute.
     */
    public static final TicketAttributeTicketGUID ATTRIBUTE_TICKET_GUID = new TicketAttributeTicketGUID();

    /**
     * Initialize the initial REA step ID attribute.
     */
    public static final TicketAttributeInitialReaStepId ATTRIBUTE_INITIAL_REA_STEP_ID = new TicketAttributeInitialReaStepId();

    /**
     * Initialize the dispatching REA step ID attribute.
     */
    public static final TicketAttributeDispatchingReaStepId ATTRIBUTE_DISPATCHING_REA_STEP_ID = new TicketAttributeDispatchingReaStepId();

    /**
     * Initialize the status attribute.
     */
    public static final TicketAttributeStatusId ATTRIBUTE_STATUS_ID = new TicketAttributeStatusId();

    /**
     * Initialize the inquiry date attribute.
     */
    public static final TicketAttributeInquiryDate ATTRIBUTE_INQUIRY_DATE = new TicketAttributeInquiryDate();

    /**
     * Default Ticket ID string.
     */
    public static final String DEFAULT_TICKET_ID_STRING = "TicketID";

    /**
     * Initialize the last editor GUID attribute.
     */
    public static final TicketAttributeLastEditorGuid ATTRIBUTE_LAST_EDITOR_GUID = new TicketAttributeLastEditorGuid();

    /**
     * Initialize the last changed attribute.
     */
    public static final TicketAttributeLastChanged ATTRIBUTE_LAST_CHANGED = new TicketAttributeLastChanged();

    /**
     * Initialize the email incoming attribute.
     */
    public static final TicketAttributeEmailEingang ATTRIBUTE_EMAIL_EINGANG = new TicketAttributeEmailEingang();

    /**
     * Initialize the sum time attribute.
     */
    public static final TicketAttributeSumTime ATTRIBUTE_SUM_TIME = new TicketAttributeSumTime();

    /**
     * Initialize the bundle ID attribute.
     */
    public static final TicketAttributeBundleId ATTRIBUTE_BUNDLE_ID = new TicketAttributeBundleId();

    /**
     * Initialize the attachments attribute.
     */
    public static final TicketAttributeHasAttachments ATTRIBUTE_ATTACHMENTS = new TicketAttributeHasAttachments();

    /**
     * The variable {@code ATTRIBUTE_AUTOESCALATED} stores the value for auto-escalated tickets.
     */
    public static final TicketAttributeAutoEscalated ATTRIBUTE_AUTOESCALATED = new TicketAttributeAutoEscalated();

    /**
     * Initialize the last changed by GUID attribute.
     */
    public static final TicketAttributeLastChangedByGuid ATTRIBUTE_LAST_CHANGED_BY_GUID = new TicketAttributeLastChangedByGuid();

    /**
     * Initialize the closed date attribute.
     */
    public static final TicketAttributeClosedDate ATTRIBUTE_CLOSE_DATE = new TicketAttributeClosedDate();

    /**
     * Initialize the escalation light attribute.
     */
    public static final TicketAttributeEscalationLight ATTRIBUTE_ESCALATION_LIGHT = new TicketAttributeEscalationLight();

    /**
     * Initialize the deadline light attribute.
     */
    public static final TicketAttributeDeadlineLight ATTRIBUTE_DEADLINE_LIGHT = new TicketAttributeDeadlineLight();

    /**
     * Initialize the escalation time attribute.
     */
    public static final TicketAttributeEscalationTime ATTRIBUTE_ESCALATION_TIME = new TicketAttributeEscalationTime();

    /**
     * Initialize the itil count attribute.
     */
    public static final TicketAttributeItilCount ATTRIBUTE_ITIL_COUNT = new TicketAttributeItilCount();

    /**
     * Initialize the unread field for the supporter.
     */
    public static final TicketAttributeUnread ATTRIBUTE_UNREAD_SUPPORTER = new TicketAttributeUnread( "TicketUnreadForSupporter" );

    /**
     * Initialize the unread field for the end user.
     */
    public static final TicketAttributeUnread ATTRIBUTE_UNREAD_ENDUSER = new TicketAttributeUnread( "TicketUnreadForEnduser" );

    /**
     * Initialize the deadline date field.
     */
    public static final TicketFieldDeadline FIELD_DEADLINE = new TicketFieldDeadline();

    /**
     * Initialize the resource GUID field.
     */
    public static final TicketFieldResourceGuid FIELD_RESOURCE_GUID = new TicketFieldResourceGuid();

    /**
     * Initialize the target time field.
     */
    public static final TicketFieldTargetTime FIELD_TARGET_TIME = new TicketFieldTargetTime();

    /**
     * Initialize the itil ID field.
     */
    public static final TicketFieldItilId FIELD_ITIL_ID = new TicketFieldItilId();

    /**
     * Initialize the classification ID field.
     */
    public static final TicketFieldClassificationId FIELD_CLASSIFICATION_ID = new TicketFieldClassificationId();

    /**
     * Initialize the priority ID field.
     */
    public static final TicketFieldPriorityId FIELD_PRIORITY_ID = new TicketFieldPriorityId();

    /**
     * Initialize the subject field.
     */
    public static final TicketFieldSubject FIELD_SUBJECT = new TicketFieldSubject();

    /**
     * Initialize the annotation/internal note field.
     */
    public static final TicketFieldAnnotation FIELD_ANNOTATION = new TicketFieldAnnotation();

    /**
     * Initialize the identifier field.
     */
    public static final TicketFieldIdentifier FIELD_IDENTIFIER = new TicketFieldIdentifier();

    /**
     * Initialize the category ID field.
     */
    public static final TicketFieldCategoryId FIELD_CATEGORY_ID = new TicketFieldCategoryId();

    /**
     * Initialize the owner GUID field.
     */
    public static final TicketFieldOwnerGuid FIELD_OWNER_GUID = new TicketFieldOwnerGuid();

    /**
     * The variable {@code ATTRIBUTE_WIEDERVORLAGEDATE} holds the resubmission date of a ticket.
     */
    public static final TicketAttributeWiedervorlageDate ATTRIBUTE_WIEDERVORLAGEDATE = new TicketAttributeWiedervorlageDate();

    /**
     * The variable {@code ATTRIBUTE_TERMINVEREINBARUNG} holds the ticket
     * appointment.
     */
    public static final TicketAttributeTerminVereinbarung ATTRIBUTE_TERMINVEREINBARUNG = new TicketAttributeTerminVereinbarung();

    /**
     * The name of the "Custom 1" field.
     */
    public static final String FIELD_CUSTOM_1 = "custom1";

    /**
     * The name of the "Custom 2" field.
     */
    public static final String FIELD_CUSTOM_2 = "custom2";

    /**
     * The name of the "Custom 3" field.
     */
    public static final String FIELD_CUSTOM_3 = "custom3";

    /**
     * The name of the "Custom 4" field.
     */
    public static final String FIELD_CUSTOM_4 = "custom4";

    /**
     * The name of the "Custom 5" field.
     */
    public static final String FIELD_CUSTOM_5 = "custom5";

    /**
     * The name of the "Custom 6" field.
     */
    public static final String FIELD_CUSTOM_6 = "custom6";

    /**
     * The name of the "Custom 7" field.
     */
    public static final String FIELD_CUSTOM_7 = "custom7";

    /**
     * Initialize the auto-cc field.
     */
    public static final TicketFieldAutoCC FIELD_AUTO_CC = new TicketFieldAutoCC();

    /**
     * Initialize the links field.
     */
    public static final TicketFieldLinks FIELD_LINKS = new TicketFieldLinks();

    /**
     * Initialize the additional access field.
     */
    public static final TicketFieldAdditionalAccess FIELD_ADDITIONAL_ACCESS = new TicketFieldAdditionalAccess();

    /**
     * The key for the Ticket details.
     */
    public static final String KEY_TICKETDETAILS = "ticketdetails";

    /**
     * The key for the REA step details.
     */
    public static final String KEY_READETAILS = "reastepdetails";

    private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST = new ConfigValue<>( HDConfigKeys.TICKET_ID_DEF_LIST );

    private static final ConfigValue<String> TICKET_ID_PREFIX = new ConfigValue<>( HDConfigKeys.TICKET_ID_PREFIX );

    private static final ConfigValue<String> TICKET_ID_SUFFIX = new ConfigValue<>( HDConfigKeys.TICKET_ID_SUFFIX );

    private static final ConfigValue<String> TICKET_ID_UID = new ConfigValue<>( HDConfigKeys.TICKET_ID_SERVER_UID );

    /**
     * This is the source that getFieldByKey searches and getAllTicketFields returns.
     */
    private static final DynamicExtension<TicketField> ALL_TICKET_FIELDS = new DynamicExtension<>( TicketField.class );

    /**
     * List all ticket attributes know by helpdesk.
     *
     * @return list of attributes
     */
    @Nonnull
    public static List<TicketAttribute<?>> getAttributesForRegistration() {
        // Starts from a fresh list of the own-column attributes and appends the three attributes
        // that list does not contain.
        List<TicketAttribute<?>> attributes = getAttributesWithValuesInOwnColumn();
        attributes.add( ATTRIBUTE_TICKET_GUID );
        attributes.add( ATTRIBUTE_UNREAD_ENDUSER );
        attributes.add( ATTRIBUTE_UNREAD_SUPPORTER );
        return attributes;
    }

    /**
     * List all ticket attributes which have values in the own table column.
     *
     * @return list of attributes
     */
    public static List<TicketAttribute<?>> getAttributesWithValuesInOwnColumn() {
        // A new list is built on every call, so getAttributesForRegistration can append to it
        // without changing later results.
        List<TicketAttribute<?>> attributes = new ArrayList<>();
        attributes.add( ATTRIBUTE_STATUS_ID );
        attributes.add( ATTRIBUTE_INITIAL_REA_STEP_ID );
        attributes.add( ATTRIBUTE_DISPATCHING_REA_STEP_ID );
        attributes.add( ATTRIBUTE_INQUIRY_DATE );
        attributes.add( ATTRIBUTE_LAST_EDITOR_GUID );
        attributes.add( ATTRIBUTE_LAST_CHANGED );
        attributes.add( ATTRIBUTE_EMAIL_EINGANG );
        attributes.add( ATTRIBUTE_SUM_TIME );
        attributes.add( ATTRIBUTE_BUNDLE_ID );
        attributes.add( ATTRIBUTE_ATTACHMENTS );
        attributes.add( ATTRIBUTE_LAST_CHANGED_BY_GUID );
        attributes.add( ATTRIBUTE_AUTOESCALATED );
        attributes.add( ATTRIBUTE_CLOSE_DATE );
        attributes.add( ATTRIBUTE_DEADLINE_LIGHT );
        attributes.add( ATTRIBUTE_ESCALATION_LIGHT );
        attributes.add( ATTRIBUTE_ESCALATION_TIME );
        attributes.add( ATTRIBUTE_ITIL_COUNT );
        attributes.add( ATTRIBUTE_WIEDERVORLAGEDATE );
        attributes.add( ATTRIBUTE_TERMINVEREINBARUNG );
        return attributes;
    }

    /**
     * List all ticket fields know by helpdesk.
     *
     * @return list of fields
     */
    @Nonnull
    public static List<TicketField<?>> getFieldsForRegistration() {
        // A fixed list of the built-in field constants; the custom fields are not part of it.
        List<TicketField<?>> fields = new ArrayList<>();
        fields.add( FIELD_DEADLINE );
        fields.add( FIELD_RESOURCE_GUID );
        fields.add( FIELD_TARGET_TIME );
        fields.add( FIELD_ITIL_ID );
        fields.add( FIELD_CLASSIFICATION_ID );
        fields.add( FIELD_PRIORITY_ID );
        fields.add( FIELD_SUBJECT );
        fields.add( FIELD_IDENTIFIER );
        fields.add( FIELD_CATEGORY_ID );
        fields.add( FIELD_OWNER_GUID );
        fields.add( FIELD_ANNOTATION );
        fields.add( FIELD_LINKS );
        fields.add( FIELD_ADDITIONAL_ACCESS );
        fields.add( FIELD_AUTO_CC );
        return fields;
    }

    /**
     * List all ticket fields which have values in the own table column.
     *
     * @return list of fields
     */
    @Nonnull
    public static List<TicketField<?>> getFieldsWithValuesInOwnColumns() {
        // Unlike getFieldsForRegistration, this list includes the seven custom fields and leaves
        // out FIELD_ADDITIONAL_ACCESS and FIELD_AUTO_CC.
        List<TicketField<?>> fields = new ArrayList<>();
        fields.add( FIELD_DEADLINE );
        fields.add( FIELD_RESOURCE_GUID );
        fields.add( FIELD_TARGET_TIME );
        fields.add( FIELD_ITIL_ID );
        fields.add( FIELD_CLASSIFICATION_ID );
        fields.add( FIELD_PRIORITY_ID );
        fields.add( FIELD_SUBJECT );
        fields.add( FIELD_IDENTIFIER );
        fields.add( FIELD_CATEGORY_ID );
        fields.add( FIELD_OWNER_GUID );
        // getFieldByKey throws for an unregistered open field key and returns null for other
        // unknown keys, so this list needs the custom fields to be registered first.
        fields.add( getFieldByKey( FIELD_CUSTOM_1 ) );
        fields.add( getFieldByKey( FIELD_CUSTOM_2 ) );
        fields.add( getFieldByKey( FIELD_CUSTOM_3 ) );
        fields.add( getFieldByKey( FIELD_CUSTOM_4 ) );
        fields.add( getFieldByKey( FIELD_CUSTOM_5 ) );
        fields.add( getFieldByKey( FIELD_CUSTOM_6 ) );
        fields.add( getFieldByKey( FIELD_CUSTOM_7 ) );
        fields.add( FIELD_ANNOTATION );
        fields.add( FIELD_LINKS );
        return fields;
    }


    /**
     * List all ticket field definitions know by helpdesk.
     *
     * @return list of field definitions
     * @see DynamicExtensionManager#get(Class)
     */
    @Nonnull
    public static List<TicketFieldDefinition> getFieldDefinitionsForRegistration() {
        List<TicketFieldDefinition> fieldDefinitions = new ArrayList<>();
        fieldDefinitions.add( new TicketFieldDefinitionOwnerId( 0 ) );
        fieldDefinitions.add( new TicketFieldDefinitionInquiryDate( 10 ) );
        fieldDefinitions.add( new TicketFieldDefinitionLastChanged( 20 ) );
        fieldDefinitions.add( new TicketFieldDefinitionLastChangedById( 30 ) );
        fieldDefinitions.add( new TicketFieldDefinitionLastEditorId( 40 ) );
        fieldDefinitions.add( new TicketFieldDefinitionTicketId( 50 ) );
        fieldDefinitions.add( new TicketFieldDefinitionStatusId( 60 ) );
        fieldDefinitions.add( new TicketFieldDefinitionSubject( 70 ) );
        fieldDefinitions.add( new TicketFieldDefinitionPriorityId( 80 ) );
        fieldDefinitions.add( new TicketFieldDefinitionCategoryId( 90 ) );
        fieldDefinitions.add( new TicketFieldDefinitionResourceId( 100 ) );
        fieldDefinitions.add( new TicketFieldDefinitionClassificationId( 110 ) );
        fieldDefinitions.add( new TicketFieldDefinitionItilId( 120 ) );
        fieldDefinitions.add( new TicketFieldDefinitionItilLinkCount( 130 ) );
        fieldDefinitions.add( new TicketFieldDefinitionAutoCC( 147 ) );
        fieldDefinitions.add( new TicketFieldDefinitionTicketChannel( 205 ) );
        fieldDefinitions.add( new TicketFieldDefinitionIdentifier( 210 ) );
        fieldDefinitions.add( new TicketFieldDefinitionSumTime( 220 ) );
        fieldDefinitions.add( new TicketFieldDefinitionTargetTime( 230 ) );
        fieldDefinitions.add( new TicketFieldDefinitionDeadline( 240 ) );
        fieldDefinitions.add( new TicketFieldDefinitionResubmission( 250 ) );
        fieldDefinitions.add( new TicketFieldDefinitionAppointment( 260 ) );
        fieldDefinitions.add( new TicketFieldDefinitionBundleImage( 280 ) );
        fieldDefinitions.add( new TicketFieldDefinitionLinkedImage( 285 ) );
        fieldDefinitions.add( new TicketFieldDefinitionEscalation( 290 ) );
        fieldDefinitions.add( new TicketFieldDefinitionAdditionalAccess( 300 ) );
        fieldDefinitions.add( new TicketFieldDefinitionTicketIdReference( 125 ) );
        fieldDefinitions.add( new TicketFieldDefinitionTicketLinks( 360 ) );

        // The owner columns reuse user field definitions from UsersAndGroups. The cast fails with
        // a ClassCastException if one of these constants is of another type.
        fieldDefinitions.add( new AbstractTicketFieldDefinitionForTicketOwner(
                (UserFieldDefinition) UsersAndGroups.FIELD_DEF_LASTNAME, 300, false ) );
        fieldDefinitions.add( new AbstractTicketFieldDefinitionForTicketOwner(
                (UserFieldDefinition) UsersAndGroups.FIELD_DEF_FIRSTNAME, 310, false ) );
        fieldDefinitions.add( new TicketFieldDefinitionTicketOwnerEmail(
                (UserFieldDefinition) UsersAndGroups.FIELD_DEF_EMAIL, 330 ) );
        fieldDefinitions.add( new AbstractTicketFieldDefinitionForTicketOwner(
                (UserFieldDefinition) UsersAndGroups.FIELD_DEF_TELEPHONE, 340, false ) );
        fieldDefinitions.add( new TicketFieldDefinitionUnread( 350 ) );
        return fieldDefinitions;
    }

    /**
     * Gets the ticket ID formatted for email subjects.
     *
     * @param ticketID the given ticketID
     * @return the formatted ticket ID as {@code String}
     */
    public static String getTicketIDForEmailSubject( int ticketID ) {
        TicketIdDefList idList = TICKET_ID_DEF_LIST.get();
        // Only the first configured ticket ID string is used; an empty list falls back to
        // DEFAULT_TICKET_ID_STRING.
        String ticketIdDef = idList.size() == 0 ? DEFAULT_TICKET_ID_STRING : idList.get( 0 );
        String ticketIDstr = normaliseTicketIdString( ticketIdDef );
        // The server UID follows the checksum directly. With prefix "[", UID "X" and suffix "]",
        // the ID 123 becomes "[TicketID 123KIIX]". decodeTicketID accepts only digits followed by
        // an equally long checksum, so prefix, label, UID and suffix have to be removed before
        // decoding.
        return TICKET_ID_PREFIX.get() + ticketIDstr + ' ' + encodeTicketId( ticketID ) + TICKET_ID_UID.get() + TICKET_ID_SUFFIX.get();
    }

    /**
     * Encodes a ticket ID: the decimal digits are followed by an equally long checksum part,
     * so that a mistyped ticket ID won't lead to the wrong ticket being chosen.
     * <p>
     * The first checksum character is derived from the first digit, every further one from the
     * difference of the previous and the current digit. All checksum letters are upper-case.
     *
     * @param ticketID the ticket ID
     * @return encoded ticket ID
     */
    public static String encodeTicketId( int ticketID ) {
        // The ID is turned into its decimal digits as ASCII bytes, e.g. 123 gives 49, 50, 51. A
        // negative ID keeps its minus sign here, but decodeTicketID rejects any string not
        // starting with 1 to 9, so only positive IDs can be read back.
        byte[] values = String.valueOf( ticketID ).getBytes( StandardCharsets.UTF_8 );
        // The key array is twice as long as the digits. Its first half already holds the digits,
        // and the loop fills the second half with the checksum.
        byte[] key = Arrays.copyOf( values, values.length * 2 );

        for( int i = 0; i < values.length; i++ ) {
            if( i == 0 ) {
                // The first checksum byte is the first digit plus 26, so digits '0' to '9' map to
                // 'J' to 'S'. For 123, '1' (49) gives 75, 'K'.
                key[values.length] = (byte)( values[i] + 26 );
            } else {
                // Every further byte is the previous digit minus the current digit plus 74. The
                // difference ranges from -9 to 9, so the result stays within 'A' to 'S'. For 123:
                // 49 - 50 + 74 = 73 'I', then 50 - 51 + 74 = 73 'I', so 123 is encoded as
                // "123KII".
                key[values.length + i] = (byte)( values[i - 1] - values[i] + 74 );
            }
        }

        return new String( key );
    }

    /**
     * Decode a ticket ID which was previously encoded by {@link #encodeTicketId(int)}.
     *
     * @param str              the string which was created by {@link #encodeTicketId(int)}
     * @param requiresChecksum {@code true} if the ticket ID must have a checksum
     * @return the decoded ticket ID or -1 if it was not encoded by {@link #encodeTicketId(int)}
     */
    public static int decodeTicketID( @Nullable String str, final boolean requiresChecksum ) {
        try {
            // This is the fallback for any string that is not a valid encoded ID. With a checksum
            // required it always yields -1. Otherwise the whole string is parsed as a plain number
            // that may contain locale-specific thousands delimiters.
            Function<String, Integer> simpleNumberReturn = s -> -1;
            if( !requiresChecksum ) {
                simpleNumberReturn = Tickets::parseIntWithThousandsDelimiter;
            }

            if( str == null ) {
                return -1;
            }

            int length = str.length();
            if( length < 1 ) {
                return -1;
            }

            final char ch0 = str.charAt( 0 );
            // A leading zero, sign, space or letter rejects the string outright, even when no
            // checksum is required, so "0", "-5" and " 123" all return -1.
            if( ch0 < '1' || ch0 > '9' ) {
                return -1;
            }

            // startkey becomes the index of the first non-digit, which is the length of the digit
            // part; for "123KII" it is 3.
            int startkey = length;
            for( int i = 0; i < length; i++ ) {
                char ch = str.charAt( i );
                if( ch < '0' || ch > '9' ) {
                    startkey = i;
                    break;
                }
            }
            if( startkey == length ) {
                // Pure digits carry no checksum. Without the checksum requirement they are parsed
                // directly; values beyond the int range throw, and the catch turns that into -1.
                return requiresChecksum ? -1 : Integer.parseInt( str );
            }
            // The checksum part must be exactly as long as the digit part, so "123KII" is checked
            // further while "123KI" or "1,234" go to the fallback.
            if( startkey * 2 != length ) {
                return simpleNumberReturn.apply( str );
            }


            // ch holds the previous digit. For i == 0 it equals the first digit, which is also
            // ch1.
            char ch = ch0;
            for( int i = 0; i < startkey; i++ ) {
                char ch1 = str.charAt( i );
                // The checksum is compared upper-cased, so a lower-case "123kii" is accepted as
                // well.
                char chKey = Character.toUpperCase( str.charAt( i + startkey ) );
                if( i == 0 ) {
                    if( ch + 26 != chKey ) {
                        return simpleNumberReturn.apply( str );
                    }
                } else {
                    // This mirrors the rule in encodeTicketId. A single mistyped digit or letter
                    // changes a difference and sends the string to the fallback instead of
                    // yielding another ticket's ID.
                    if( ch - ch1 + 74 != chKey ) {
                        return simpleNumberReturn.apply( str );
                    }
                    ch = ch1;
                }
            }
            // Only the digit part is returned, e.g. 123 for "123KII".
            return Integer.parseInt( str.substring( 0, startkey ) );
        } catch( Throwable th ) {
            // Any failure, such as an overflowing number, ends in -1 instead of an exception.
            return -1;
        }

    }

    /**
     * Parses with the integer format of the current thread's client locale, so "1,234" gives 1234
     * in an English locale.
     */
    private static int parseIntWithThousandsDelimiter( String str ) {
        ParsePosition pos = new ParsePosition( 0 );
        Number val = NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale() ).parse( str, pos );
        // The number counts only if the whole string was consumed, so trailing text such as
        // "12abc" gives -1. If nothing parses, the index stays at 0, which differs from the length
        // of the non-empty string, so a null result is never used.
        if( pos.getIndex() == str.length() ) {
            return val.intValue();
        }
        return -1;
    }

    /**
     * Normalize a ticket Id string.
     *
     * @param input the ticket ID string
     * @return normalized Id string
     */
    public static String normaliseTicketIdString( String input ) {
        // Every no-break space, underscore and character at or below the space, including all
        // control characters, becomes '-', e.g. "Ticket ID" gives "Ticket-ID". All other
        // characters are kept, and an empty input yields an empty string.
        StringBuffer result = new StringBuffer();
        char delimiter = '-';
        for( int x = 0; x < input.length(); x++ ) {
            if( input.charAt( x ) == '\u00A0'
                    || input.charAt( x ) == '_'
                    || input.charAt( x ) <= ' ' ) {
                result.append( delimiter );
            } else {
                result.append( input.charAt( x ) );
            }

        }

        return result.toString();
    }

    /**
     * List all ticket fields which are visible for the current user.
     *
     * @return list of {@link TicketFieldDefinition}
     */
    public static List<TicketFieldDefinition> getFieldsVisibleForUser() {
        List<TicketFieldDefinition> allTicketDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        // Keeps only definitions whose isAvailable() is true, in ascending priority. The stream
        // sort is stable, so equal priorities keep the order delivered by the extension manager.
        List<TicketFieldDefinition> fields = allTicketDefs.stream().filter( def -> def.isAvailable() )
                                                          .sorted( ( d1, d2 ) -> Integer.compare( d1.getPriority(), d2.getPriority() ) )
                                                          .collect( Collectors.toList() );
        return fields;
    }

    /**
     * List the fields which are visible for end users, in ascending priority.
     *
     * @return list of field definitions
     */
    public static List<TicketFieldDefinition> getFieldsVisibleForEnduser() {
        return DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ).stream()
                                      .filter( def -> def.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER )
                                      .sorted( ( d1, d2 ) -> Integer.compare( d1.getPriority(), d2.getPriority() ) )
                                      .collect( Collectors.toList() );
    }

    /**
     * List the keys of fields which are visible for the current user.
     *
     * @return list of field IDs
     */
    public static List<String> getFieldIdsVisibleForUser() {
        // The keys come in the same order as getFieldsVisibleForUser.
        return getFieldsVisibleForUser().stream()
                                        .map( TicketFieldDefinition::getKey )
                                        .collect( Collectors.toList() );
    }

    /**
     * Get the default locale of the server.
     *
     * @return the server's default locale
     */
    public static Locale serverLocale() {
        // Only the language is taken, from the "vm.user.language" setting or else the JVM default,
        // so the locale never carries a country or variant.
        return new Locale( ConfigurationManager.getInstance().getCurrent().get(
                "vm.user.language", Locale.getDefault().getLanguage() ) );
    }

    /**
     * Get a ticket field for the given key or null. The field is expected to exist, the caller should
     * ensure that doing a <code>null</code> check is not required.
     *
     * @param key the ticket field key
     * @param <T> specifies the type of the field's value in mandatory java form.
     * @return the found ticket field or {@code null}
     */
    public static <T> TicketField<T> getFieldByKey( String key ) {
        // This is a linear search with an exact, case-sensitive key match. The cast is unchecked:
        // the caller chooses T, and a wrong choice only surfaces as a ClassCastException where the
        // value is used.
        for( TicketField<?> f : ALL_TICKET_FIELDS.get() ) {
            if( f.getKey().equals( key ) ) {
                return (TicketField<T>)f;
            }
        }
        // Open field keys are expected to exist, so a miss throws instead of returning null; any
        // other unknown key returns null.
        if( TicketFieldSettings.isOpenFieldKey( key ) ) {
            throw new IllegalStateException( String.format( "Field %s not found. For die Open fields 1-7 this is likely to happen because the " +
                            "TicketFieldSettingsManager was not initialized yet.\nWhen in production or functional tests, this method seems to be called " +
                            "before init() of HelpdeskserverPlugin has completed.\nWhen in a mock-unit-test, it is your responsibility to provide a " +
                            "TicketField or TicketFieldDefinition which behaves as you assume it in your test. Use ReplaceAllMocksRule to provide a field " +
                            "for your custom field. Or use MockServerPluginManager or a related Rule, that should initialize it. Or if you are not " +
                            "interested in any particular field-behaviour, but just want a string-field, use Tickets.FIELD_IDENTIFIER instead.",
                    key ) );
        }
        return null;
    }

    /**
     * Get a ticket attribute for the given key or null.
     *
     * @param key the ticket attribute key
     * @param <T> specifies the type of the field's value in mandatory java form.
     * @return the found attribute or {@code null}
     */
    public static <T> TicketAttribute<T> getAttributeByKey( String key ) {
        // The attributes are looked up from the plugin manager anew on each call, with no cache.
        for( TicketAttribute<?> f : ServerPluginManager.getInstance().get( TicketAttribute.class ) ) {
            if( f.getKey().equals( key ) ) {
                return (TicketAttribute<T>)f;
            }
        }
        return null;
    }

    /**
     * The map itself serves as the lock. It is filled only by the listener from registerListener,
     * so until the first change notification getFieldDefinitionByKey returns null for every key.
     */
    private static Map<String, TicketFieldDefinition> CACHE_DEFS = new HashMap<>();

    /**
     * Registers a listener for changes of {@link TicketFieldDefinition} which keeps the definition cache up to date.
     */
    public static void registerListener() {
        DynamicExtensionManager.getInstance().registerListener( TicketFieldDefinition.class, new DynamicExtensionListener<TicketFieldDefinition>() {
            @Override
            public void valuesChanged( @Nonnull List<TicketFieldDefinition> values ) {
                // The map is built before the lock is taken, keeping the locked section short.
                // Collectors.toMap throws on two definitions with the same key, and the cache then
                // keeps its previous content.
                Map<String, TicketFieldDefinition> map = values.stream().collect( Collectors.toMap( d -> d.getKey(), d -> d ) );
                // Clearing and refilling under the same lock that getFieldDefinitionByKey uses
                // means a reader never sees a half-filled map.
                synchronized( CACHE_DEFS ) {
                    CACHE_DEFS.clear();
                    CACHE_DEFS.putAll( map );
                }
            }
        } );
    }

    /**
     * Get a field definition for the given key or null.
     *
     * @param key the ticket field definition key
     * @return the found ticket field definition or {@code null}
     */
    public static TicketFieldDefinition getFieldDefinitionByKey( String key ) {
        synchronized( CACHE_DEFS ) {
            return CACHE_DEFS.get( key );
        }
    }

    /**
     * List all available {@link TicketField}.
     *
     * @return all available tickets fields
     */
    @SuppressWarnings("rawtypes")
    public static List<TicketField> getAllTicketFields() {
        return ALL_TICKET_FIELDS.get();
    }

}
