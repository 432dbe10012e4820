/*
 * Builds descriptions of the fields a form editor can offer, each tagged with a form field type
 * (ticket, standard, UI or email), a key, a label, a data type, a default value as text and a map
 * of initial renderer properties. Each static factory fills the one full constructor. Ticket
 * fields get their default through getDefaultValueAsStringFor. Every factory takes its property
 * map from initialProperties, which FieldDescription also calls. The private no-argument
 * constructor lets the JSON layer create empty instances and fill them.
 */
package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

@JsonData
public class AvailableFieldDescription
{
  private FormField.FormFieldType fieldType;

  private String key;

  private String fieldDataType;

  private String label;

  private String defaultValue;

  private Map<String, String> initialProperties;


  private AvailableFieldDescription()
  { // needed for JSON-deserialization
  }

  public AvailableFieldDescription(FormField.FormFieldType fieldType, String key, String label,
                            String fieldDataType, String defaultValue, Map<String, String> initialProperties)
  {
    this.fieldType = fieldType;
    this.key = key;
    this.label = label;
    this.fieldDataType = fieldDataType;
    this.defaultValue = defaultValue;
    this.initialProperties = initialProperties;
  }

  /**
   * Key and label come from the ticket field itself, and its default value is turned into the
   * user-facing string form before it is stored.
   */
  public static <T> AvailableFieldDescription forTicketField(final TicketField<T> f, final String fieldDataType)
  {
    String defaultValue = getDefaultValueAsStringFor(f);
    return new AvailableFieldDescription(FormField.FormFieldType.Ticket, f.getKey(), f.getLabel(), fieldDataType, defaultValue, initialProperties( fieldDataType ));
  }

  /**
   * Starts from the field type's plain string form of the default value. If the field has a
   * definition with an edit definition, that string is replaced by whatever the edit definition
   * writes into a map under the field's key.
   */
  public static String getDefaultValueAsStringFor(final TicketField f)
  {
    String defaultValue = f.getFieldType().asString(f.getDefaultValue());
    TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(f.getKey());
    if(definition != null) {
      FieldEditDefinition editDefinition = definition.getEditDefinition();
      if(editDefinition != null) {
        /*
         * some fields have a default structure like account id or group id, they need to be created to the current users format
         */
        Map<String, String> map = new HashMap<>();
        // A temporary single ticket with id 1 that holds only this field's default value, so the
        // edit definition has a ticket to read the value from.
        TicketVO dummy = TicketVOSingle.create(1, new MutableTicketAttributes(), MutableTicketData.ofSingle(f, f.getDefaultValue()));
        editDefinition.updateCurrentValue(dummy, null, map);
        // This replaces the plain string even when the map has no entry for the key, and in that
        // case the result is null.
        defaultValue = map.get(f.getKey());
      }
    }
    return defaultValue;
  }

  /**
   * Standard fields have no key. Only the "attachmentsadd" data type gets a default, "0"; every
   * other type leaves it null.
   */
  public static AvailableFieldDescription forStandardField(final String fieldDataType, final String label)
  {
    String defaultValue = null;
    if(fieldDataType.equals("attachmentsadd")) {
      defaultValue = "0";
    }
    return new AvailableFieldDescription(FormField.FormFieldType.Standard, null, label, fieldDataType, defaultValue, initialProperties(fieldDataType));
  }
  
  /**
   * UI fields have neither a key nor a default value.
   */
  public static AvailableFieldDescription forUiField(final String fieldDataType, final String label)
  {
    return new AvailableFieldDescription(FormField.FormFieldType.Ui, null, label, fieldDataType, null, initialProperties(fieldDataType));
  }
  
  /**
   * Email fields keep the caller's key but get no default value.
   */
  public static AvailableFieldDescription forEmailField(final String key, final String fieldDataType, final String label)
  {
    return new AvailableFieldDescription(FormField.FormFieldType.Email, key, label, fieldDataType, null, initialProperties(fieldDataType));
  }

  /**
   * Returns a new mutable map on each call. "htmltext" and "text" get HTML renderer settings,
   * "currency" gets the configured currency symbol, and any other data type gets an empty map. A
   * null data type throws NullPointerException, because equals is called on it.
   */
  public static Map<String, String> initialProperties(final String fieldDataType)
  {
    Map<String, String> initialProperties = new HashMap<>();
    if( fieldDataType.equals( "htmltext" ) || fieldDataType.equals( "text" ))
    {
      initialProperties.put( TicketFieldRendererId.htmlcontent.name(), "true" );// to show the html editor instead of the 'canvas-div'
      initialProperties.put( TicketFieldRendererId.htmleditor.name(), "" );// to prevent Automatically show all Buttons.
      initialProperties.put( TicketFieldRendererId.attachments.name(), "0");
      Font defaultFont = TicketTextFunctions.getDefaultFont();
      // The font entries are added only when a default font is configured; otherwise only the
      // three renderer entries above are set.
      if(defaultFont != null)
      {// TODO should be insert this just for 'htmltext'?  or also for 'text' fields
        initialProperties.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
        // The size is the integer point size with "pt" appended, so a 12-point font gives "12pt".
        initialProperties.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt");
      }
    }
    else if( fieldDataType.equals( "currency" ) )
    {
      initialProperties.put( "symbol", FieldTypeCurrency.getCurrency().getSymbol() );
    }
    return initialProperties;
  }

  /**
   * @return the key of this field as it should be added to the ticket to hand over the value to grid field.
   */
  public String getKey()
  {
    return key;
  }

  public String getFieldDataType()
  {
    return fieldDataType;
  }

  public String getLabel()
  {
    return label;
  }

}
