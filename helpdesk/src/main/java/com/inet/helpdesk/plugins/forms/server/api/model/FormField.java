package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.field.fieldtypes.FieldTypeSelect_MultiString;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.lib.util.StringFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Properties of a field that is part of a form.
 * 
 */
 @JsonData
 @Immutable
public class FormField
{
  /** Constant that describes a html text content */
  public static final String FIELDTYPE_HTML = "htmltext";
  /** Constant that describes a file upload control. */
  public static final String FIELDTYPE_ATTACHMENTS = "attachmentsadd";

  // overwrites the email subject. Used for emails
  public static final String FIELDTYPE_EMAIL_SUBJECT = "email_subject";
  // overwrites the email from address from the client, default is requester.
  public static final String FIELDTYPE_EMAIL_FROM = "email_from";
  /**
   * These email header data types all map to a plain string field type in getFieldType, and
   * getFieldDataTypeLabel gives each one its own message.
   */
  public static final String FIELDTYPE_EMAIL_TO = "email_to";
  public static final String FIELDTYPE_EMAIL_CC = "email_cc";
  public static final String FIELDTYPE_EMAIL_BCC = "email_bcc";

  /**
   * These are field keys, not data types. FIELD_KEY_TICKET_TEXT is the fixed key used by
   * createForTicketText, and getFieldType handles it before any ticket field lookup.
   */
  public static final String FIELD_KEY_EMAIL_SUBJECT = "special_email_subject";
  public static final String FIELD_KEY_EMAIL_FROM = "special_email_from";
  public static final String FIELD_KEY_TICKET_TEXT = "special_ticket_text";

  /** Constant that describes a horizontal line. */
  public static final String FIELDTYPE_UI_LINE = "line";
  /** Constant that describes a link. */
  public static final String FIELDTYPE_UI_LINK = "link";
  /** Constant that describes text. */
  public static final String FIELDTYPE_UI_TEXT = "text";
  /** Constant that describes a empty line. */
  public static final String FIELDTYPE_UI_EMPTY_LINE = "emptyline";
  /** Constant that describes a picture. */
  public static final String FIELDTYPE_UI_IMAGE = "image";

  /***
   * Enum that describes the type of the field in the form.
   *
   */
  public static enum FormFieldType
  {
    /** Fields are attached to a ticket in HD. */
    Ticket,
    /** A custom or standard attribute. */
    TicketAttribute,
    /** Fields which are attached to the form. */
    Standard,
    /** Fields from the email header. */
    Email,
    /** Fields which are attached to the ui. */
    Ui;
  }

  /**
   * Visibility of the input control of a field.
   */
  public static enum FormFieldVisibility
  {
    /** default and normal  behavior **/
    Normal,
    /** show only an readonly input control**/
    ReadOnly,
    /** no input control is shown **/
    Hidden;
  }

  /**
   * Display setting of the label of a field.
   */
  public static enum FormLabelSetting
  {
    /** default **/
    SHOW,
    /** label doesnt have space **/
    HIDE,
    /** section is visibile as empty space **/
    KEEP_SPACE;
  }

  /**
   * Only the public constructors enforce a non-null key, fieldType and fieldDataType; the JSON
   * constructor leaves them as deserialized.
   */
  @Nonnull
  private String key;
  @Nullable
  private String label;
  @Nonnull
  private FormFieldType fieldType; // type of the field
  @Nonnull
  private String fieldDataType; // type of the field data as string value
  @Nullable
  private List<String> select_options; // optional select options list
  @Nullable
  private String select_filter; // optional select filter list
  private boolean applyToTicketText;
  private boolean includeLabelInInquiry;
  private boolean mandatory;
  /**
   * Read only as the fallback in getVisibility when visibility is null; no constructor sets it.
   */
  @Deprecated
  private transient boolean hidden;
  private FormFieldVisibility visibility;
  /**
   * Read only as the fallback in getLabelSetting when labelSetting is null; no constructor sets
   * it.
   */
  @Deprecated
  private transient boolean labelInvisible;
  private FormLabelSetting labelSetting;
  
  /** indicates if customDefaultValue is enabled */
  private boolean customDefaultValue;
  /** used by all forms except of the TicketAttribute */
  @Nullable
  private String defaultValue;
  
  @Nullable
  private String placeholder;

  /** additional values for the field need differnce for each field type. default is an empty immutable map. */
  private Map<String, String> values = Map.of();

  /** hold a image object to be displayed. */
  @Nullable
  private transient IconProvider image;

  /**
   * Fields start at their declared defaults. values is the empty immutable map, and visibility and
   * labelSetting stay null until their getters fill them in.
   */
  @SuppressWarnings("unused")
  private FormField() 
  {
    // empty default constructor is needed to transfer data over json.
  }

  /**
   * create a form field with all needed properties.
   * 
   * @param key of the ticket or custom field
   * @param fieldType type of the field see {@link FormFieldType}
   * @param fieldDataType the type of the field data.
   * @param select_options options if the field is a select.
   * @param select_filter filter options for the select.
   * @param applyToTicketText use this field in the ticket text?
   * @param mandatory the field must not be empty
   * @param defaultValue default value for the field.
   * @param placeholder placeholder for the field.
   * @param label label of the field.
   */
  public FormField( @Nonnull String key,
                    @Nonnull FormFieldType fieldType,
                    @Nonnull String fieldDataType,
                    List<String> select_options,
                    String select_filter,
                    boolean applyToTicketText,
                    boolean mandatory,
                    String defaultValue,
                    String placeholder,
                    String label )
  {
    // The label is included in the inquiry, visibility is Normal and the label setting is HIDE.
    // Because visibility is Normal, passing FormFieldType.TicketAttribute here always throws.
    this( key, fieldType, fieldDataType, select_options, select_filter, applyToTicketText, true, mandatory, FormFieldVisibility.Normal, FormLabelSetting.HIDE,
          defaultValue, placeholder, label );
  }

  /**
   * create a form field with all needed properties.
   * 
   * @param key of the ticket or custom field
   * @param fieldType type of the field see {@link FormFieldType}
   * @param fieldDataType the type of the field data.
   * @param select_options options if the field is a select.
   * @param select_filter filter options for the select.
   * @param applyToTicketText use this field in the ticket text?
   * @param mandatory the field must not be empty
   * @param visibility hide the field from the user when applied? see {@link FormFieldVisibility}
   * @param defaultValue default value for the field.
   * @param placeholder placeholder for the field.
   * @param label label of the field.
   */
  public FormField( @Nonnull String key,
                    @Nonnull FormFieldType fieldType,
                    @Nonnull String fieldDataType,
                    List<String> select_options,
                    String select_filter,
                    boolean applyToTicketText,
                    boolean mandatory,
                    FormFieldVisibility visibility,
                    String defaultValue,
                    String placeholder,
                    String label )
  {
    // Same defaults as above except visibility; a TicketAttribute still needs ReadOnly visibility
    // and mandatory false.
    this( key, fieldType, fieldDataType, select_options, select_filter, applyToTicketText, true, mandatory, visibility, FormLabelSetting.HIDE,
          defaultValue, placeholder, label );
  }

  /**
   * create a form field with all needed properties.
   * 
   * @param key of the ticket or custom field
   * @param fieldType type of the field see {@link FormFieldType}
   * @param fieldDataType the type of the field data.
   * @param select_options options if the field is a select.
   * @param select_filter filter options for the select.
   * @param applyToTicketText use this field in the ticket text?
   * @param includeLabelInInquiry include label in the inquiry?
   * @param mandatory the field must not be empty
   * @param visibility hide the field from the user when applied? see {@link FormFieldVisibility}
   * @param labelLabelSettings value option for the labelcontrol {@link #labelSetting}
   * @param defaultValue default value for the field.
   * @param placeholder placeholder for the field.
   * @param label label of the field.
   */
  public FormField( @Nonnull String key,
                    @Nonnull FormFieldType fieldType,
                    @Nonnull String fieldDataType,
                    List<String> select_options,
                    String select_filter,
                    boolean applyToTicketText,
                    boolean includeLabelInInquiry,
                    boolean mandatory,
                    FormFieldVisibility visibility,
                    FormLabelSetting labelLabelSettings,
                    String defaultValue,
                    String placeholder,
                    String label )
  {
    // customDefaultValue follows whether a default was given, so null gives false. The full
    // constructor still forces it to true for every type except Ticket and Email. No extra values
    // and no image are set.
    this( key, fieldType, fieldDataType, select_options, select_filter, applyToTicketText, includeLabelInInquiry, mandatory, visibility, labelLabelSettings,
          defaultValue != null, defaultValue, placeholder, label, Map.of(), null );
  }

  /**
   * Create a form field with additional values
   * 
   * @param key of the ticket or custom field
   * @param fieldType type of the field see {@link FormFieldType}
   * @param fieldDataType the type of the field data.
   * @param select_options options if the field is a select.
   * @param select_filter filter options for the select.
   * @param applyToTicketText use this field in the ticket text?
   * @param includeLabelInInquiry include label in the inquiry?
   * @param mandatory the field must not be empty?
   * @param visibility hide the field from the user when applied? see {@link FormFieldVisibility}
   * @param labelLabelSettings value option for the labelcontrol {@link #labelSetting}
   * @param customDefaultValue the defaultValue can be edited; always true for fields other than Ticket and Email
   * @param defaultValue default value for the field.
   * @param placeholder placeholder for the field.
   * @param label label of the field.
   * @param values additional values for the field is depend on the type value.
   * @param image image to be displayed, can be null
   */
  public FormField( @Nonnull String key,
                    @Nonnull FormFieldType fieldType,
                    @Nonnull String fieldDataType,
                    List<String> select_options,
                    String select_filter,
                    boolean applyToTicketText,
                    boolean includeLabelInInquiry,
                    boolean mandatory,
                    FormFieldVisibility visibility,
                    FormLabelSetting labelLabelSettings,
                    boolean customDefaultValue,
                    String defaultValue,
                    String placeholder,
                    String label,
                    Map<String, String> values,
                    @SuppressWarnings( "exports" ) @Nullable IconProvider image )
  {
    // Each check throws NullPointerException with its message before any field is assigned.
    Objects.requireNonNull( key, "key of field cannot be null" );
    Objects.requireNonNull( fieldType, "type of field cannot be null" );
    Objects.requireNonNull( fieldDataType, "datatype of field cannot be null" );
    // A TicketAttribute field must be ReadOnly and not mandatory; either violation throws
    // IllegalArgumentException naming the key.
    if( fieldType == FormFieldType.TicketAttribute )
    {
      if( visibility != FormFieldVisibility.ReadOnly )
      {
        throw new IllegalArgumentException( "TicketAttribute fields must always be ReadOnly. key=" + key );
      }
      if( mandatory )
      {
        throw new IllegalArgumentException( "TicketAttribute fields cannot be mandatory. key=" + key );
      }
    }
    this.key = key;
    this.fieldType = fieldType;
    this.fieldDataType = fieldDataType;
    this.select_options = select_options;
    this.select_filter = select_filter;
    this.applyToTicketText = applyToTicketText;
    this.includeLabelInInquiry = includeLabelInInquiry;
    this.labelSetting = labelLabelSettings;
    this.mandatory = mandatory;
    this.visibility = visibility;
    // Only Ticket and Email fields keep the passed flag; Standard, TicketAttribute and Ui fields
    // always get true. For example, createForTicketAttribute passes false, but the field ends up
    // with true.
    this.customDefaultValue = fieldType != FormFieldType.Ticket && fieldType != FormFieldType.Email
                              ? true
                              : customDefaultValue;
    this.defaultValue = defaultValue;
    this.placeholder = placeholder;
    this.label = label;
    // The values are copied into a mutable map so imageextension can be set or removed without
    // touching the caller's map, which may be immutable, such as Map.of(). A null map throws
    // NullPointerException here.
    this.values = new HashMap<>( values );
    this.image = image;
    // imageextension is kept in step with image: it is derived from the image, and any stale entry
    // in the passed values is dropped when there is no image.
    if( image != null )
    {
      this.values.put( "imageextension", image.getExtensionFromMimeType() );
    }
    else
    {
      this.values.remove( "imageextension" );
    }
  }

  /**
   * Create a FormField for a TicketField.
   * 
   * @param field instance that must exist in the ticket manager
   * @param label label of the field
   * @param mandatory specify if this field must be set
   * @param defaultValue default value for this field, if null there is no default value
   * @param applyToTicketText content of this field should be included in new tickets
   * @return FormField
   */
  public static FormField createForTicketField( TicketField<?> field,
                                                @Nullable String label,
                                                boolean mandatory,
                                                String defaultValue,
                                                boolean applyToTicketText )
  {
    // An empty label falls back to the ticket field's own label.
    if( StringFunctions.isEmpty( label ) )
    {
      label = field.getLabel();
    }
    TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( field.getKey() );
    FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
    // Only ticket fields with an edit definition can be used; its display type becomes the stored
    // fieldDataType.
    if( editDefinition == null )
    {
      throw new IllegalArgumentException( "can only use field with an editInformation! key=" + field.getKey() );
    }
    // The ten-argument constructor adds includeLabelInInquiry true, Normal visibility and label
    // HIDE; no placeholder is set.
    return new FormField( field.getKey(), FormFieldType.Ticket, editDefinition.getDisplayType(), null, null, applyToTicketText,
                          mandatory, defaultValue, null, label );
  }

  /**
   * Create a FormField for a TicketField.
   * 
   * @param field instance that must exist in the ticket manager
   * @param label label of the field
   * @param mandatory specify if this field must be set
   * @param defaultValue default value for this field, if null there is no default value
   * @param placeholder text in the field when no value is set
   * @return FormField
   */
  public static FormField createForTicketField( TicketField<?> field,
                                                @Nullable String label,
                                                boolean mandatory,
                                                String defaultValue,
                                                String placeholder )
  {
    if( StringFunctions.isEmpty( label ) )
    {
      label = field.getLabel();
    }
    TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( field.getKey() );
    FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
    if( editDefinition == null )
    {
      throw new IllegalArgumentException( "can only use field with an editInformation! key=" + field.getKey() );
    }
    // Unlike the other overload, this one never applies the field to the ticket text, but it does
    // set a placeholder.
    return new FormField( field.getKey(), FormFieldType.Ticket, editDefinition.getDisplayType(), null, null, false, mandatory,
                          defaultValue, placeholder, label );
  }

  /**
   * Create a read only FormField for a TicketAttribute.
   * 
   * @param attribute instance that must exist in the ticket manager
   * @param label label of the field
   * @return FormField
   */
  public static FormField createForTicketAttribute( TicketAttribute<?> attribute,
                                                    @Nullable String label )
  {
    if( StringFunctions.isEmpty( label ) )
    {
      label = attribute.getLabel();
    }
    // The data type is derived from the attribute's field type; an unmapped type yields the empty
    // string.
    FieldType<?> fieldType = attribute.getFieldType();
    String fieldDataType = mapFieldTypeToFieldDataType( fieldType );
    // ReadOnly visibility and mandatory false satisfy the constructor's TicketAttribute checks;
    // the false customDefaultValue is replaced by true there.
    return new FormField( attribute.getKey(), FormFieldType.TicketAttribute, fieldDataType, null, null, false, false, false,
                          FormFieldVisibility.ReadOnly, FormLabelSetting.SHOW, false, null,
                          null, label, Map.of(), null );
  }

  /**
   * Maps an instance of FieldType to a fieldDateType string constant
   * 
   * @param fieldType instanceof FieldType
   * @return String constant
   */
  public static String mapFieldTypeToFieldDataType( FieldType<?> fieldType )
  {
    // The first matching instanceof check wins, so a type that is an instance of several listed
    // classes maps to the earliest one. The returned strings are the same ones getFieldType and
    // getFieldDataTypeLabel switch on.
    if( fieldType instanceof FieldTypeBoolean )
    {
      return "boolean";
    }
    else if( fieldType instanceof FieldTypeCurrency )
    {
      return "currency";
    }
    else if( fieldType instanceof FieldTypeDate )
    {
      // A date with time maps to datevalue, and a date without time maps to dateonlyvalue.
      return ( (FieldTypeDate)fieldType ).isDateWithTime()
                        ? "datevalue"
                        : "dateonlyvalue";
    }
    else if( fieldType instanceof FieldTypeDouble )
    {
      return "double";
    }
    else if( fieldType instanceof FieldTypeInteger )
    {
      return "integer";
    }
    else if( fieldType instanceof FieldTypeRating )
    {
      return "rating";
    }
    else if( fieldType instanceof FieldTypeSelect )
    {
      return "select";
    }
    else if( fieldType instanceof FieldTypeTime )
    {
      return "timeonlyvalue";
    }
    else if( fieldType instanceof FieldTypeString )
    {
      return "textinput";
    }

    // Unknown types map to the empty string. getFieldDataTypeLabel and the Standard branch of
    // getFieldType throw UnsupportedOperationException for it.
    return "";
  }

  /**
   * Create a FormField for a HTML text module.
   * 
   * @param fieldKey - unique key for this form
   * @param mandatory - value must not be empty
   * @param defaultValue - content used when creating a new entry
   * @param placeholder - placholder 1 which is only a hint (can be null)
   * @param label - label which is shown in front of the field (can be null)
   */
  public static FormField createForHtmlText( String fieldKey,
                                             boolean mandatory,
                                             String defaultValue,
                                             String placeholder,
                                             String label )
  {
    // HTML text is always applied to the ticket text, and the ten-argument constructor sets
    // includeLabelInInquiry to true.
    return new FormField( fieldKey, FormFieldType.Standard, FIELDTYPE_HTML, null, null, true, mandatory, defaultValue,
                          placeholder, label );
  }

  /**
   * Create a form field for a ticket text module.
   * 
   * @param mandatory - must not be empty
   * @param includeInTicketOrActionText - include the value in the ticket text
   * @param defaultValue - content used when creating a new entry
   * @param placeholder - placeholder 1 which is only a hint (can be null)
   * @param label - label which is shown in front of the field (can be null)
   */
  public static FormField createForTicketText( boolean mandatory,
                                               boolean includeInTicketOrActionText,
                                               String defaultValue,
                                               String placeholder,
                                               String label )
  {
    // The field uses the Ticket type with the fixed key FIELD_KEY_TICKET_TEXT. getFieldType
    // recognises that key and builds a string type instead of looking up a ticket field.
    return new FormField( FIELD_KEY_TICKET_TEXT, FormFieldType.Ticket, FIELDTYPE_HTML, null, null, includeInTicketOrActionText,
                          mandatory, defaultValue, placeholder, label );
  }

  /**
   * Create a form field for a standard fields for textinput, textarea, selects, etc
   * 
   * @param fieldKey - unique key for this form
   * @param fieldType - type of the field (must be one of a listed fieldype)
   * @param includeInTicketOrActionText - include the content in the ticket text
   * @param mandatory - value must not be empty
   * @param defaultValue - content used when creating a new entry
   * @param placeholder - placholder 1 which is only a hint (can be null)
   * @param label - label which is shown in front of the field (can be null)
   */
  public static FormField createForStandardField( String fieldKey,
                                                  String fieldType,
                                                  boolean includeInTicketOrActionText,
                                                  boolean mandatory,
                                                  String defaultValue,
                                                  String placeholder,
                                                  String label )
  {
    // The same flag is passed twice, so the label goes into the inquiry exactly when the content
    // goes into the ticket text.
    return createForStandardField( fieldKey, fieldType, includeInTicketOrActionText, includeInTicketOrActionText,
                                   mandatory, defaultValue, placeholder, label );
  }

  /**
   * Create a form field for a standard fields for textinput, textarea, selects, etc
   * 
   * @param fieldKey - unique key for this form
   * @param fieldType - type of the field (must be one of a listed fieldype)
   * @param includeInTicketOrActionText - include the content in the ticket text
   * @param includeLabelInInquiryText - include the label (which is the question) to the text
   * @param mandatory - value must not be empty
   * @param defaultValue - content used when creating a new entry
   * @param placeholder - placeholder 1 which is only a hint (can be null)
   * @param label - label which is shown in front of the field (can be null)
   */
  public static FormField createForStandardField( String fieldKey,
                                                  String fieldType,
                                                  boolean includeInTicketOrActionText,
                                                  boolean includeLabelInInquiryText,
                                                  boolean mandatory,
                                                  String defaultValue,
                                                  String placeholder,
                                                  String label )
  {
    return new FormField( fieldKey, FormFieldType.Standard, fieldType, null, null, includeInTicketOrActionText,
                          includeLabelInInquiryText,
                          mandatory, FormFieldVisibility.Normal, FormLabelSetting.HIDE, defaultValue, placeholder, label );
  }

  /** Create a form field for a standard fields for textinput, textarea, selects, etc
   * 
   * @param fieldKey - unique key for this form
   * @param fieldType - type of the field (must be one of a listed fieldype)
   * @param label - text which will be displayed in the form 
   * @param values - settings for the specific field type
   * @param image - custom image given during creation
   * @return a new form field according to input
   */
  public static FormField createForUIField( String fieldKey,
                                            String fieldType,
                                            String label,
                                            Map<String, String> values,
                                            @SuppressWarnings( "exports" ) @Nullable IconProvider image )
  {
    // UI fields are never mandatory and never go into the ticket text. The full constructor keeps
    // values and image and sets imageextension from the image.
    return new FormField( fieldKey, FormFieldType.Ui, fieldType, null, null, false, false, false, FormFieldVisibility.Normal,
                          FormLabelSetting.SHOW, false, null, null, label, values, image );
  }

  /** @return type of the form field */
  public FormFieldType getFormFieldType()
  {
    return fieldType;
  }

  /**
   * @return the field type of this form field
   * @throws IllegalStateException if the referenced ticket field or attribute does not exist
   * @throws UnsupportedOperationException if there is no field type for this form field
   */
  public FieldType<?> getFieldType()
  {
    // The supplier reads label when it is called, not when the type is built.
    Supplier<String> displayname = () -> this.label;
    switch( fieldType )
    {
      case Ticket:
        // For this key the method returns before any ticket field lookup; the resulting type
        // accepts only the IS_NOT_EMPTY operator.
        if( getKey().equals( FIELD_KEY_TICKET_TEXT ) )
        {
          return new FieldTypeString( key, displayname )
          {
            @Override
            public Set<FieldOperator> getSupportedOperators()
            {
              return Set.of( FieldOperator.IS_NOT_EMPTY );
            }
          };
        }
        // A key unknown to Tickets throws IllegalStateException instead of returning null.
        TicketField<Object> fieldByKey = Tickets.getFieldByKey( key );
        if( fieldByKey == null )
        {
          throw new IllegalStateException( "ticketfield with key " + key + " does not exist." );
        }
        return fieldByKey.getFieldType();
      case TicketAttribute:
        // A key unknown to Tickets throws IllegalStateException instead of returning null.
        TicketAttribute<Object> attributeByKey = Tickets.getAttributeByKey( key );
        if( attributeByKey == null )
        {
          throw new IllegalStateException( "ticket attribute with key " + key + " does not exist." );
        }
        return attributeByKey.getFieldType();
      case Standard:
        // The case strings must match those produced by mapFieldTypeToFieldDataType and listed in
        // getFieldDataTypeLabel; any other data type throws UnsupportedOperationException.
        switch( fieldDataType )
        {
          case "textinput":
            return new FieldTypeString( key, displayname );
          case "htmltext":
            // HTML content supports only the IS_NOT_EMPTY operator.
            return new FieldTypeString( key, displayname )
            {
              @Override
              public Set<FieldOperator> getSupportedOperators()
              {
                return Set.of( FieldOperator.IS_NOT_EMPTY );
              }
            };
          
          case "currency":
            return new FieldTypeCurrency( key, displayname );
          case "select":
          case "selecteditable":
            // The argument is ignored. Each option string serves as both value and label, null
            // options give an empty list, and the options are read each time the list is
            // requested.
            return new FieldTypeSelect_String( key, displayname, notUsed -> {
              if( select_options == null )
              {
                return List.of();
              }
              return select_options.stream().map( s -> new SelectOption( s, s ) ).collect( Collectors.toList() );
            } );
          case "selectmulti":
          case "selectmultieditable":
            return new FieldTypeSelect_MultiString( key, displayname, notUsed -> {
              if( select_options == null )
              {
                return List.of();
              }
              return select_options.stream().map( s -> new SelectOption( s, s ) ).collect( Collectors.toList() );
            } );
          case "textarea":
            return new FieldTypeString( key, displayname );
          case "dateonlyvalue":
            return new FieldTypeDate( key, displayname, false );
          case "datevalue":
            return new FieldTypeDate( key, displayname, true );
          case "timeonlyvalue":
            return new FieldTypeTime( key, displayname );
          case "boolean":
            return new FieldTypeBoolean( key, displayname ) {
              @Override
              public Boolean valueOf( String value )
              {
                // A true result from the base parse is kept. Otherwise only "true" in any letter
                // case yields true, so null, empty or other text gives false and the result is
                // never null.
                Boolean valueOf = super.valueOf( value );
                if( valueOf != null && valueOf.booleanValue() )
                {
                  return valueOf;
                }
                return "true".equalsIgnoreCase( value );
              }
            };
          case "double":
            return new FieldTypeDouble( key, displayname );
          case "integer":
            return new FieldTypeInteger( key, displayname );
          case "rating":
            return new FieldTypeRating( key, displayname );
          // The attachments control is typed as an integer field.
          case FIELDTYPE_ATTACHMENTS:
            return new FieldTypeInteger( key, displayname );
          default:
            throw new UnsupportedOperationException( fieldDataType );
        }
      case Email:
        switch( fieldDataType )
        {
          case FIELDTYPE_EMAIL_SUBJECT:
          case FIELDTYPE_EMAIL_FROM:
          case FIELDTYPE_EMAIL_TO:
          case FIELDTYPE_EMAIL_CC:
          case FIELDTYPE_EMAIL_BCC:
            return new FieldTypeString( key, displayname );
          default:
            throw new UnsupportedOperationException( fieldDataType );
        }
      // Ui fields have no field type and always throw.
      default: // UI
        throw new UnsupportedOperationException( "No fieldType for form fields of type "+fieldType );
    }
  }

  /** @return String the key String the ticketdb key */
  public @Nonnull String getKey()
  {
    return key;
  }

  /** @return String the type of the field data as string value */
  public @Nonnull String getFieldDataType()
  {
    // For Ticket and TicketAttribute fields the data type is read from the current definition. The
    // stored fieldDataType is only the fallback when no definition or attribute is found.
    if( fieldType == FormFieldType.Ticket )
    {
      TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( key );
      if( fieldDefinition != null )
      {
        FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
        if( editDefinition != null )
        {
          return editDefinition.getDisplayType();
        }
      }
    }
    else if( fieldType == FormFieldType.TicketAttribute )
    {
      TicketAttribute<Object> attribute = Tickets.getAttributeByKey( key );
      if( attribute != null )
      {
        FieldType<?> attributeFieldType = attribute.getFieldType();
        return mapFieldTypeToFieldDataType( attributeFieldType );
      }
    }
    return fieldDataType;
  }

  /** @return List<String> optional select options list */
  public @Nullable List<String> getSelect_options()
  {
    return select_options;
  }

  /** @return String optional select filter list */
  public String getSelect_filter()
  {
    return select_filter;
  }

  /** @return boolean true if this field should be applied to the ticket text */
  public boolean isApplyToTicketText()
  {
    return applyToTicketText;
  }

  /** @return boolean true if this should be included to the ticket text. Default true */
  public boolean isIncludeLabelInInquiry()
  {
    return includeLabelInInquiry;
  }

  /** @return boolean the field should be filled */
  public boolean isMandatory()
  {
    return mandatory;
  }

  /** @return boolean the field should be hidden to the user when applied */
  public boolean isHidden()
  {
    return getVisibility() == FormFieldVisibility.Hidden;
  }

  /** @return boolean true, if the defaultValue can be adapted per widget, e.g. if you select an entry filled with an defaultValue */
  public boolean isCustomDefaultValue()
  {
    return customDefaultValue;
  }

  /** @return the default value for the form field */
  public String getDefaultValue()
  {
    return defaultValue;
  }

  /** @return the placeholder for the form field */
  public @Nullable String getPlaceholder()
  {
    return placeholder;
  }

  /** @return a label for the form field */
  public @Nullable String getLabel()
  {
    return label;
  }

  /** @return the labelSetting for the field. Default is FormLabelSetting.SHOW */
  public @Nonnull FormLabelSetting getLabelSetting()
  {
    // Fields deserialized without a labelSetting derive it once from labelInvisible: true gives
    // HIDE and false gives SHOW. The result is stored, so later calls skip this step.
    if( labelSetting == null )
    {
      labelSetting = labelInvisible
                                    ? FormLabelSetting.HIDE
                                    : FormLabelSetting.SHOW;
    }
    return labelSetting;
  }

  /** @return additional values for the form field */
  public Map<String, String> getValues()
  {
    // This is a read-only view over the internal map; callers cannot add or remove entries such as
    // imageextension.
    return Collections.unmodifiableMap( values );
  }

  /** @return a image object to be displayed. */
  public @Nullable IconProvider getImage()
  {
    return image;
  }

  /**
   * Get the label of a fieldDataType.
   * 
   * @param fieldDataType fieldDataType from a FormField.
   * @return label of the fieldDataType.
   */
  public static String getFieldDataTypeLabel( String fieldDataType )
  {
    // All four select variants share one label. Any value not listed, including the empty string
    // from mapFieldTypeToFieldDataType, throws UnsupportedOperationException.
    switch( fieldDataType )
    {
      case "boolean":
        return FieldSettingsType.TYPE_BOOLEAN.getLabel();
      case "currency":
        return FieldSettingsType.TYPE_CURRENCY.getLabel();
      case "dateonlyvalue":
        return FieldSettingsType.TYPE_DATE.getLabel();
      case "datevalue":
        return FieldSettingsType.TYPE_DATE_TIME.getLabel();
      case "double":
        return FieldSettingsType.TYPE_DOUBLE.getLabel();
      case "integer":
        return FieldSettingsType.TYPE_NUMBER.getLabel();
      case "rating":
        return FieldSettingsType.TYPE_RATING.getLabel();
      case "select":
      case "selectmulti":
      case "selecteditable":
      case "selectmultieditable":
        return FieldSettingsType.TYPE_SELECT.getLabel();
      case "textarea":
        return FieldSettingsType.TYPE_MULTILINE_TEXT.getLabel();
      case "textinput":
        return FieldSettingsType.TYPE_TEXT.getLabel();
      case "timeonlyvalue":
        return FieldSettingsType.TYPE_TIME.getLabel();
      case FIELDTYPE_HTML:
        return FormsServerPlugin.MSG.getMsg( "fieldType.html" );
      case FIELDTYPE_ATTACHMENTS:
        return FormsServerPlugin.MSG.getMsg( "fieldType.attachments" );
      case FIELDTYPE_EMAIL_SUBJECT:
        return FormsServerPlugin.MSG.getMsg( "fieldType.email.subject" );
      case FIELDTYPE_EMAIL_FROM:
        return FormsServerPlugin.MSG.getMsg( "fieldType.email.from" );
      case FIELDTYPE_EMAIL_TO:
        return FormsServerPlugin.MSG.getMsg( "fieldType.email.to" );
      case FIELDTYPE_EMAIL_CC:
        return FormsServerPlugin.MSG.getMsg( "fieldType.email.cc" );
      case FIELDTYPE_EMAIL_BCC:
        return FormsServerPlugin.MSG.getMsg( "fieldType.email.bcc" );
      case FIELDTYPE_UI_LINE:
        return FormsServerPlugin.MSG.getMsg( "fieldType.ui.line" );
      case FIELDTYPE_UI_LINK:
        return FormsServerPlugin.MSG.getMsg( "fieldType.ui.link" );
      case FIELDTYPE_UI_TEXT:
        return FormsServerPlugin.MSG.getMsg( "fieldType.ui.text" );
      case FIELDTYPE_UI_EMPTY_LINE:
        return FormsServerPlugin.MSG.getMsg( "fieldType.ui.emptyline" );
      case FIELDTYPE_UI_IMAGE:
        return FormsServerPlugin.MSG.getMsg( "fieldType.ui.image" );
      default:
        throw new UnsupportedOperationException( fieldDataType );
    }
  }

  /**
   * Restores a icon for the formfield
   * 
   * @param image to restore
   */
  public void restoreIcon( @SuppressWarnings( "exports" )  IconProvider image )
  {
    // Only the image is replaced; the imageextension entry in values stays as it was set at
    // construction.
    this.image = image;
  }

  /**
   * Returns the visibility setting. With a null check for old Forms
   *
   * @return the visibility
   */
  public FormFieldVisibility getVisibility()
  {
    // Fields deserialized without a visibility derive it once from hidden: true gives Hidden and
    // false gives Normal. The result is stored.
    if( visibility == null )
    {
      visibility = hidden
                          ? FormFieldVisibility.Hidden
                          : FormFieldVisibility.Normal;
    }
    return visibility;
  }

}
