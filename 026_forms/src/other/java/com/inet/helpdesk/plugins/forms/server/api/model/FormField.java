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
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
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
 * Represents a field on a form.
 */
@JsonData
@Immutable
public class FormField
{

  /**
   * The fieldDataType of a html element
   */
  public static final String FIELDTYPE_HTML = "htmltext";

  /**
   * fieldDataType for the widget to add new attachments
   */
  public static final String FIELDTYPE_ATTACHMENTS = "attachmentsadd";

  /**
   * The fieldkey for the ticket text
   */
  public static final String FIELD_KEY_TICKET_TEXT = "special_ticket_text";

  /**
   * Ui field type, line
   */
  public static final String FIELDTYPE_UI_LINE = "line";

  /**
   * Ui field type, link
   */
  public static final String FIELDTYPE_UI_LINK = "link";

  /**
   * Ui field type, text
   */
  public static final String FIELDTYPE_UI_TEXT = "text";

  /**
   * Ui field type, empty line
   */
  public static final String FIELDTYPE_UI_EMPTY_LINE = "emptyline";

  /**
   * Ui field type, image
   */
  public static final String FIELDTYPE_UI_IMAGE = "image";

  /**
   * The {@link FormField field} type
   */
  public enum FormFieldType
  {
    /**
     * Ticket field type
     */
    Ticket,
    /**
     * Standard field type
     */
    Standard,
    /**
     * Ui field type
     */
    Ui
  }


  /**
   * Visibility options.
   */
  public enum FormFieldVisibility
  {
    /**
     * normal visibility.
     */
    Normal,
    /**
     * read only.
     */
    ReadOnly,
    /**
     * Hidden
     */
    Hidden
  }

  /**
   * Whether the label of a field should be rendered.
   */
  public enum FormLabelSetting
  {
    /**
     * Always show the label
     */
    SHOW,
    /**
     * Hide the label, remove the line
     */
    HIDE,
    /**
     * Hide the label, keep an empty line (e.g. for alignment with labels on the same level)
     */
    KEEP_SPACE
  }

  /**
   * Only key, fieldType and fieldDataType are checked for null by the full constructor. Every
   * other field may be null.
   */
  @Nonnull
  private String key;
  @Nullable
  private String label;
  @Nonnull
  private FormFieldType fieldType;
  @Nonnull
  private String fieldDataType;
  @Nullable
  private List<String> select_options;
  @Nullable
  private String select_filter;
  private boolean applyToTicketText;

  private boolean includeLabelInInquiry;

  private boolean mandatory;

  /**
   * This is read only as a fallback by getVisibility when no visibility was set.
   */
  @Deprecated
  private transient boolean hidden;

  private FormFieldVisibility visibility;

  /**
   * This is read only as a fallback by getLabelSetting when labelSetting is null.
   */
  @Deprecated
  private transient boolean labelInvisible;
  private FormLabelSetting labelSetting;

  // whether the default value is a custom one; always true for non-ticket fields
  private boolean customDefaultValue;

  @Nullable
  private String defaultValue;

  @Nullable
  private String placeholder;

  /**
   * Map.of() is immutable. The constructor always replaces it with a mutable HashMap copy.
   */
  private Map<String, String> values = Map.of();

  // transient, the extension of the image is additionally saved in the values
  @Nullable
  private transient IconProvider image;

  private FormField()
  {
    // json
  }

  /**
   * Create a new field for a form. This method may only be used for forms with {@link FormField } fields. The field will be visible on the gui (@link FormField#visibility SHOW}).
   *
   * @param fieldKey            the key of the field
   * @param fieldType           the type of target field
   * @param fieldDataType       the type of data that will be stored
   * @param select_options      the additional select options
   * @param select_filter       additional filter out some select results
   * @param applyToTicketText   true, if the field should be included in the ticket text
   * @param mandatory           if the field must be filled
   * @param defaultValue        the default value
   * @param placeholder         the placeholder
   * @param label               the label of the field
   */
  public FormField( @Nonnull String fieldKey, @Nonnull FormFieldType fieldType, @Nonnull String fieldDataType, List<String> select_options, String select_filter, boolean applyToTicketText, boolean mandatory, String defaultValue, String placeholder, String label )
  {
    // Defaults: the label is included in the inquiry, visibility is Normal, and the label setting
    // is HIDE.
    this( fieldKey, fieldType, fieldDataType, select_options, select_filter, applyToTicketText, true, mandatory, FormFieldVisibility.Normal, FormLabelSetting.HIDE, defaultValue, placeholder, label );
  }

  /**
   * Create a new field for a form. This method may only be used for forms with {@link FormField } fields.
   *
   * @param fieldKey            the key of the field
   * @param fieldType           the type of target field
   * @param fieldDataType       the type of data that will be stored
   * @param select_options      the additional select options
   * @param select_filter       additional filter out some select results
   * @param applyToTicketText   true, if the field should be included in the ticket text
   * @param mandatory           if the field must be filled
   * @param visibility          visibility of the field
   * @param defaultValue        the default value
   * @param placeholder         the placeholder
   * @param label               the label of the field
   */
  public FormField( @Nonnull String fieldKey, @Nonnull FormFieldType fieldType, @Nonnull String fieldDataType, List<String> select_options, String select_filter, boolean applyToTicketText, boolean mandatory, FormFieldVisibility visibility, String defaultValue, String placeholder, String label )
  {
    // Same defaults as above, except that visibility comes from the caller.
    this( fieldKey, fieldType, fieldDataType, select_options, select_filter, applyToTicketText, true, mandatory, visibility, FormLabelSetting.HIDE, defaultValue, placeholder, label );
  }

  /**
   * Create a new field for a form. This method may only be used for forms with {@link FormField } fields.
   *
   * @param fieldKey              the key of the field
   * @param fieldType             the type of target field
   * @param fieldDataType         the type of data that will be stored
   * @param select_options        the additional select options
   * @param select_filter         additional filter out some select results
   * @param applyToTicketText     true, if the field should be included in the ticket text
   * @param includeLabelInInquiry true, if the label of the field should be included in the inquiry text
   * @param mandatory             if the field must be filled
   * @param visibility            visibility of the field
   * @param labelSetting          how the label of the field should be displayed
   * @param defaultValue          the default value
   * @param placeholder           the placeholder
   * @param label                 the label of the field
   */
  public FormField( @Nonnull String fieldKey, @Nonnull FormFieldType fieldType, @Nonnull String fieldDataType, List<String> select_options, String select_filter, boolean applyToTicketText, boolean includeLabelInInquiry, boolean mandatory, FormFieldVisibility visibility, FormLabelSetting labelSetting,  String defaultValue, String placeholder, String label )
  {
    // Any non-null default value counts as custom. The field starts with no ui values and no icon.
    this( fieldKey, fieldType, fieldDataType, select_options, select_filter, applyToTicketText, includeLabelInInquiry, mandatory, visibility, labelSetting, defaultValue != null, defaultValue, placeholder, label, Map.of(), null );
  }

  /**
   * Create a new field for a form. This method may only be used for forms with {@link FormField } fields.
   *
   * @param fieldKey              the key of the field
   * @param fieldType             the type of target field
   * @param fieldDataType         the type of data that will be stored
   * @param select_options        the additional select options
   * @param select_filter         additional filter out some select results
   * @param applyToTicketText     true, if the field should be included in the ticket text
   * @param includeLabelInInquiry true, if the label of the field should be included in the inquiry text
   * @param mandatory             if the field must be filled
   * @param visibility            visibility of the field
   * @param labelSetting          how the label of the field should be displayed
   * @param customDefaultValue    true, if a default is set
   * @param defaultValue          the default value
   * @param placeholder           the placeholder
   * @param label                 the label of the field
   * @param values                the value of the field (used by ui fields)
   * @param image                 the optional icon of the field
   */
  public FormField( @Nonnull String fieldKey, @Nonnull FormFieldType fieldType, @Nonnull String fieldDataType, List<String> select_options, String select_filter, boolean applyToTicketText, boolean includeLabelInInquiry, boolean mandatory, FormFieldVisibility visibility, FormLabelSetting labelSetting, boolean customDefaultValue, String defaultValue, String placeholder, String label, Map<String, String> values, @Nullable IconProvider image )
  {
    // These three are required. All later logic switches on fieldType and fieldDataType, and key
    // identifies the field.
    Objects.requireNonNull( fieldKey, "key of field cannot be null" );
    Objects.requireNonNull( fieldType, "type of field cannot be null" );
    Objects.requireNonNull( fieldDataType, "datatype of field cannot be null" );
    this.key = fieldKey;
    this.fieldType = fieldType;
    this.fieldDataType = fieldDataType;
    // The options list is stored as given, not copied.
    this.select_options = select_options;
    this.select_filter = select_filter;
    this.applyToTicketText = applyToTicketText;
    this.includeLabelInInquiry = includeLabelInInquiry;
    this.labelSetting = labelSetting;

    this.mandatory = mandatory;

    this.visibility = visibility;

    // Only ticket fields honour the argument. All other types are forced to true, so
    // createForUIField's false has no effect.
    this.customDefaultValue = fieldType == FormFieldType.Ticket ? customDefaultValue : true;

    this.defaultValue = defaultValue;
    this.placeholder = placeholder;

    this.label = label;

    // The map is copied so the imageextension entry can be changed without touching the caller's
    // map. A null map throws NullPointerException here.
    this.values = new HashMap<>( values );

    this.image = image;
    if( image != null )
    {
      // The icon itself is transient, so its extension is also recorded in values.
      this.values.put( "imageextension", image.getExtensionFromMimeType() );
    }
    else
    {
      // A stale imageextension copied in from the caller's map is dropped when there is no icon,
      // so values always matches image.
      this.values.remove( "imageextension" );
    }
  }

  /**
   * Create a {@link FormField} for a ticket field that will update the inquiry or a new ticket.
   *
   * @param ticketField content of this field must be spezified by the user
   * @param label label of the field (only if not empty)
   * @param mandatory  must this field be filled
   * @param defaultValue the default value (only when not empty)
   * @param applyToTicketText  true, if the field should be included in the ticket text
   */
  public static FormField createForTicketField( TicketField<?> ticketField, @Nullable String label, boolean mandatory, String defaultValue, boolean applyToTicketText )
  {
    // An empty or null label falls back to the ticket field's own label.
    if(StringFunctions.isEmpty( label ))
    {
      label = ticketField.getLabel();
    }

    TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( ticketField.getKey() );
    FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
    // Only ticket fields with an edit definition can be placed on a form. Their display type
    // becomes this field's data type.
    if( editDefinition == null )
    {
      throw new IllegalArgumentException( "can only use field with an editInformation! key=" + ticketField.getKey() );
    }

    // The field is built through the short constructor, so it has no placeholder, the label is
    // included in the inquiry, visibility is Normal, and the label setting is HIDE.
    return new FormField( ticketField.getKey(), FormFieldType.Ticket, editDefinition.getDisplayType(), null, null, applyToTicketText, mandatory, defaultValue, null, label );
  }

  /**
   * Create a {@link FormField} for a ticket field that will update the ticket of the inquiry or a new ticket.
   *
   * @param ticketField content of this field must be spezified by the user
   * @param label label of the field (only if not empty)
   * @param mandatory must this field be filled
   * @param defaultValue the default value (only when not empty)
   * @param placeholder the placeholder
   */
  public static FormField createForTicketField( TicketField<?> ticketField, @Nullable String label, boolean mandatory, String defaultValue, String placeholder )
  {
    if(StringFunctions.isEmpty( label ))
    {
      label = ticketField.getLabel();
    }

    TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( ticketField.getKey() );
    FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
    if( editDefinition == null )
    {
      throw new IllegalArgumentException( "can only use field with an editInformation! key=" + ticketField.getKey() );
    }

    // This overload never applies the value to the ticket text. It only differs in accepting a
    // placeholder.
    return new FormField( ticketField.getKey(), FormFieldType.Ticket, editDefinition.getDisplayType(), null, null, false, mandatory, defaultValue, placeholder, label );
  }

  /**
   * Create a {@link FormField} which will be included in ticket and action text.
   *
   * @param fieldKey key of the new element
   * @param mandatory must this field be filled
   * @param defaultValue the default value (only when not empty)
   * @param placeholder the placeholder
   * @param label the label
   */
  public static FormField createForHtmlText( String fieldKey, boolean mandatory, String defaultValue, String placeholder, String label )
  {
    // HTML text fields are always applied to the ticket or action text.
    return new FormField( fieldKey, FormFieldType.Standard, FIELDTYPE_HTML, null, null, true, mandatory, defaultValue, placeholder, label );
  }

  /**
   * Create a {@link FormField} for the ticket text.
   *
   * @param mandatory must this field be filled
   * @param includeInTicketOrActionText should this field be added ti the ticket text or action text (depending on the form usage)
   * @param defaultValue the default value (only when not empty)
   * @param placeholder the placeholder
   * @param label the label
   */
  public static FormField createForTicketText( boolean mandatory, boolean includeInTicketOrActionText, String defaultValue, String placeholder, String label )
  {
    // The ticket text uses the fixed key FIELD_KEY_TICKET_TEXT with type Ticket. getFieldType
    // checks this key before any ticket field lookup.
    return new FormField( FIELD_KEY_TICKET_TEXT, FormFieldType.Ticket, FIELDTYPE_HTML, null, null, includeInTicketOrActionText, mandatory, defaultValue, placeholder, label );
  }

  /**
   * Create a new {@link FormField} for a field with the given {@link FormField#getFieldDataType data type}.
   *
   * @param fieldKey the key of the element
   * @param fieldType the data type
   * @param applyToText should this field be added ti the ticket text or action text (depending on the form usage)
   * @param mandatory must this field be filled
   * @param defaultValue the default value (only when not empty)
   * @param placeholder the placeholder
   * @param label the label
   */
  public static FormField createForStandardField( String fieldKey, String fieldType, boolean applyToText, boolean mandatory, String defaultValue, String placeholder, String label )
  {
    // applyToText is also used as includeLabelInInquiry, so the label is included exactly when the
    // value is.
    return createForStandardField( fieldKey,  fieldType,  applyToText,  applyToText,  mandatory,  defaultValue,  placeholder,  label );
  }

  /**
   * Create a new {@link FormField} for a field with the given {@link FormField#getFieldDataType data type}.
   *
   * @param fieldKey the key of the element
   * @param fieldType the data type
   * @param applyToText should this field be added ti the ticket text or action text (depending on the form usage)
   * @param includeLabelInInquiryText true, if the label of the field should be included in the inquiry text
   * @param mandatory must this field be filled
   * @param defaultValue the default value (only when not empty)
   * @param placeholder the placeholder
   * @param label the label
   */
  public static FormField createForStandardField( String fieldKey, String fieldType, boolean applyToText, boolean includeLabelInInquiryText, boolean mandatory, String defaultValue, String placeholder, String label )
  {
    return new FormField( fieldKey, FormFieldType.Standard, fieldType, null, null, applyToText, includeLabelInInquiryText, mandatory, FormFieldVisibility.Normal, FormLabelSetting.HIDE, defaultValue, placeholder, label );
  }

  /**
   * Create a new {@link FormField} for a ui field with the given {@link FormField#getFieldDataType element type}. <br>
   * @param fieldKey the key of the element
   * @param fieldType the ui element type
   * @param values the element values
   * @param image the icon from the ui element type
   * @param label the label
   */
  public static FormField createForUIField( String fieldKey, String fieldType, String label, Map<String, String> values, @Nullable IconProvider image )
  {
    // Ui elements carry no value: they are not applied to text, not mandatory, and have no default
    // or placeholder. Their label is shown, and their data lives in values.
    return new FormField( fieldKey, FormFieldType.Ui, fieldType, null, null, false, false, false, FormFieldVisibility.Normal, FormLabelSetting.SHOW, false, null, null, label, values, image );
  }

  /**
   * @return the type
   */
  public FormFieldType getFormFieldType()
  {
    return this.fieldType;
  }

  /**
   * @return the type of this field
   */
  public FieldType<?> getFieldType()
  {
    Supplier<String> displayname = () -> label; // evaluated lazily, so the current label is used

    switch( fieldType )
    {
      case Ticket:
        // This check must come before Tickets.getFieldByKey, so the ticket text key never reaches
        // the lookup, which throws for unknown keys. Conditions on it can only test IS_NOT_EMPTY.
        if (getKey().equals( FIELD_KEY_TICKET_TEXT )) // special ticket field: the ticket text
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
        TicketField<Object> fieldByKey = Tickets.getFieldByKey( this.key );
        if( fieldByKey == null )
        {
          // A ticket field key that no longer resolves makes the form field unusable for typing
          // and conditions.
          throw new IllegalStateException( "ticketfield with key " + this.key + " does not exist." );
        }
        return fieldByKey.getFieldType();


      case Standard:
        switch( this.fieldDataType )
        {
          case "boolean":
            return new FieldTypeBoolean( key, displayname )
            { // special handling for checkbox values
              @Override
              public Boolean valueOf( String value )
              {
                Boolean valueOf = super.valueOf( value );
                // When the base parser yields null or false, the raw text is retried as a
                // case-insensitive "true". Any other text, and a null value, becomes false, so
                // this never returns null.
                if( valueOf == null || !valueOf )
                {
                  return "true".equalsIgnoreCase( value );
                }
                return valueOf;
              }
            };
          case "currency":
            return new FieldTypeCurrency( key, displayname );
          case "dateonlyvalue":
            return new FieldTypeDate( key, displayname, false );
          case "datevalue":
            return new FieldTypeDate( key, displayname, true );
          case "double":
            return new FieldTypeDouble( key, displayname );
          case "integer":
            return new FieldTypeInteger( key, displayname );
          case "rating":
            return new FieldTypeRating( key, displayname );
          case "select":
          case "selecteditable":
          case "selectmulti":
          case "selectmultieditable":
            // All four select variants share one type. Each stored option string is used as both
            // value and label. select_options is read when the options are requested, and null
            // gives no options.
            return new FieldTypeSelect_String( key, displayname, delete -> {
              if( this.select_options == null )
              {
                return List.of();
              }
              return this.select_options.stream().map( s -> new SelectOption( s, s ) ).collect( Collectors.toList() );
            } );
          case "textarea":
          case "textinput":
            return new FieldTypeString( key, displayname );
          // HTML content supports only the IS_NOT_EMPTY operator.
          case FIELDTYPE_HTML:
            return new FieldTypeString( key, displayname )
            {
              @Override
              public Set<FieldOperator> getSupportedOperators()
              {
                return Set.of( FieldOperator.IS_NOT_EMPTY );
              }
            };
          case FIELDTYPE_ATTACHMENTS:
            // The attachments widget is typed as an integer field.
            return new FieldTypeInteger( key, displayname );
          case "timeonlyvalue":
            return new FieldTypeTime( key, displayname);
        }
        // Every case above returns, so this is reached only by a data type not listed, including
        // ui element types stored as Standard.
        throw new UnsupportedOperationException( this.fieldDataType );
      default:
        // like ui elements and so on
        throw new UnsupportedOperationException( "No fieldType for form fields of type " + this.fieldType );
    }
  }

  /**
   * @return id of this field, ticket or the tickettext have no special keys here
   */
  @Nonnull
  public String getKey()
  {
    return key;
  }

  /**
   * Get the data type of the result field.
   *
   * @return the data type. If field is of type "ticket" the value is taken from the field definition. Otherwise
   *            the saved dataType. Should be used instead of field data type.
   */
  @Nonnull
  public String getFieldDataType()
  {
    // For ticket fields, the current ticket field definition overrides the stored data type. The
    // stored value is used only when the definition or its edit definition is missing.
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
    return fieldDataType;
  }

  /**
   * @return get key list if type is "select" or "multiselect", null otherwise..
   */
  @Nullable
  public List<String> getSelect_options()
  {
    return select_options;
  }

  /**
   * Return the optional filter providing additional restrictions on select results.
   *
   * @return filter or empty/null
   */
  public String getSelect_filter()
  {
    return select_filter;
  }

  /**
   * @return if value of this field should be added to the inquiry text
   */
  public boolean isApplyToTicketText()
  {
    return applyToTicketText;
  }

  /**
   * @return true, if the label of the field should be included in the inquiry text
   */
  public boolean isIncludeLabelInInquiry()
  {
    return includeLabelInInquiry;
  }

  /**
   * @return if field must be filled by user
   */
  public boolean isMandatory()
  {
    return mandatory;
  }

  /**
   * @return if the field is hidden; see {@link #getVisibility()}
   */
  public boolean isHidden()
  {
    return getVisibility() == FormFieldVisibility.Hidden;
  }

  /**
   * @return true, if the default value is a custom one
   */
  public boolean isCustomDefaultValue()
  {
    return customDefaultValue;
  }


  /**
   * @return the optional default value
   */
  public String getDefaultValue()
  {
    return defaultValue;
  }

  /**
   * @return placeholder for user (under gui element). Not supported by all gui elements (e.g. select boxes)
   */
  @Nullable
  public String getPlaceholder()
  {
    return placeholder;
  }

  /**
   * @return the label of the field
   */
  @Nullable
  public String getLabel()
  {
    return label;
  }

  /**
   * Checks if the label of the field should be displayed
   * @return True if the label of the field should be displayed, false otherwise
   */
  @Nonnull
  public FormLabelSetting getLabelSetting()
  {
    // Configs without labelSetting are migrated lazily on first read. This call writes the field,
    // despite @Immutable: labelInvisible true gives HIDE, otherwise SHOW.
    if(labelSetting == null)
    {// old config have no setting in the config
      labelSetting = labelInvisible ? FormLabelSetting.HIDE : FormLabelSetting.SHOW;
    }
    return labelSetting;
  }

  /**
   * All values of the gui element
   *
   * @return unmodifiable
   */
  public Map<String, String> getValues()
  {
    // This is a read-only view, so imageextension stays in step with the icon set at construction.
    return Collections.unmodifiableMap( values );
  }

  /**
   * Icon for the field
   *
   * @return null in most cases, only some ui elements might get a special icon
   */
  @Nullable
  public IconProvider getImage()
  {
    return image;
  }

  /**
   * Get the display name for a field data type
   *
   * @param fieldDataType the data type
   * @return the displayname in default form
   */
  public static String getFieldDataTypeLabel( String fieldDataType )
  {
    // Only standard and ui data types are known here. Any other display type throws
    // UnsupportedOperationException.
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
      case "selecteditable":
      case "selectmulti":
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
    }
    throw new UnsupportedOperationException( fieldDataType );
  }

  /**
   * Sets only the transient icon. The imageextension entry in values is left as it was.
   */
  public void restoreIcon( IconProvider image )
  {
    this.image = image;
  }

  /**
   * Get the visibility
   * @return the visibility
   */
  public FormFieldVisibility getVisibility()
  {
    // Configs without visibility are migrated lazily on first read: hidden true gives Hidden,
    // otherwise Normal. The result is stored in the field.
    if( this.visibility == null )
    {
      this.visibility = this.hidden ? FormFieldVisibility.Hidden : FormFieldVisibility.Normal;
    }
    return this.visibility;
  }
}
