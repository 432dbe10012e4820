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
import com.inet.helpdesk.plugins.forms.server.api.model.FormField.FormFieldType;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains description for a field that is available to be used in a
 * ticket-creation form.
 */
@JsonData
public class AvailableFieldDescription
{
    private FormFieldType  fieldType;

    /**
     * this value is used as a identifier
     */
    private String         key;

    /**
     * this type is required for correctly displaying options in specific field
     * types
     */
    private String         fieldDataType;

    /**
     * this value is displayed on the client and used for sorting
     */
    private String         label;

    /**
     * Null for UI fields and for standard fields other than attachmentsadd.
     */
    private String         defaultValue;

    /**
     * The factory methods always pass a fresh, non-null map. The public constructor accepts
     * whatever it is given.
     */
    private Map<String, String> initialProperties;

    /**
     * Has no direct callers; instances built through it get their fields set reflectively.
     */
    @SuppressWarnings( "unused" )
    private AvailableFieldDescription()
    {
    }

    public AvailableFieldDescription( FormFieldType fieldType, String key, String label, String fieldDataType, String defaultValue, Map<String, String> initialProperties )
    {
        this.fieldType = fieldType;
        this.key = key;
        this.label = label;
        this.fieldDataType = fieldDataType;
        this.defaultValue = defaultValue;
        this.initialProperties = initialProperties;
    }

    /**
     * @param ticketField
     * @param fieldDataType
     * @return The Description for the ticketField to be sent to the client
     */
    public static <T> AvailableFieldDescription forTicketField( TicketField<T> ticketField, String fieldDataType )
    {
        String defaultValue = getDefaultValueAsStringFor( ticketField );
        return new AvailableFieldDescription( FormFieldType.Ticket, ticketField.getKey(), ticketField.getLabel(), fieldDataType,
                                              defaultValue, initialProperties( fieldDataType ) );
    }

    /**
     * generate the textual representation of the default value for the ticket
     * field. Do so using the TicketVO interfaces.
     *
     * @param ticketField the field to be transformed into a string
     * @return a string representation of the formField default value
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static String getDefaultValueAsStringFor( TicketField ticketField )
    {
        // The field type's own string form is the fallback. It is replaced whenever an edit
        // definition exists.
        String defaultValue = ticketField.getFieldType().asString( ticketField.getDefaultValue() );
        TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( ticketField.getKey() );
        if( fieldDefinition != null )
        {
            FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
            if( editDefinition != null )
            {
                Map<String, String> targetMap = new HashMap<>();
                // A ticket holding only this field's default value lets the edit definition render
                // the value the same way its editor would.
                TicketVO ticket = TicketVOSingle.create( 1, new MutableTicketAttributes(),
                                                         MutableTicketData.ofSingle( ticketField, ticketField.getDefaultValue() ) );
                editDefinition.updateCurrentValue( ticket, null, targetMap );
                // If the edit definition writes nothing under the field key, the result is null
                // and the fallback above is lost.
                defaultValue = targetMap.get( ticketField.getKey() );
            }
        }
        return defaultValue;
    }

    /**
     * @param fieldDataType
     * @param label
     * @return The description for the standard-field to be send to the client
     */
    public static AvailableFieldDescription forStandardField( String fieldDataType, String label )
    {
        String defaultValue = null;
        // fieldDataType must not be null, because equals is called on it. The attachment-add field
        // starts at "0".
        if( fieldDataType.equals( "attachmentsadd" ) )
        {
            defaultValue = "0";
        }
        return new AvailableFieldDescription( FormFieldType.Standard, null, label, fieldDataType, defaultValue,
                                              initialProperties( fieldDataType ) );
    }

    /**
     * @param fieldDataType
     * @param label
     * @return The description for the ui-field to be send to the client
     */
    public static AvailableFieldDescription forUiField( String fieldDataType, String label )
    {
        return new AvailableFieldDescription( FormFieldType.Ui, null, label, fieldDataType, null,
                                              initialProperties( fieldDataType ) );
    }

    /**
     * @param fieldDataType
     * @return the initial properlties for given fieldType Must return non-null
     */
    public static Map<String, String> initialProperties( String fieldDataType )
    {
        Map<String, String> result = new HashMap<>();
        // Plain text and HTML text get the same properties: HTML content on, an empty editor value
        // and "0" attachments.
        if( fieldDataType.equals( "htmltext" ) || fieldDataType.equals( "text" ) )
        {
            result.put( TicketFieldRendererId.htmlcontent.name(), "true" );
            result.put( TicketFieldRendererId.htmleditor.name(), "" );
            result.put( TicketFieldRendererId.attachments.name(), "0" );

            Font defaultFont = TicketTextFunctions.getDefaultFont();
            // Font properties are added only when a default font exists. The size gets a "pt"
            // suffix, so a size of 10 becomes "10pt".
            if( defaultFont != null )
            {
                result.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
                result.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
            }
        }
        else if( fieldDataType.equals( "currency" ) )
        {
            // Every other data type gets an empty map, never null. Each call returns a new mutable
            // map.
            result.put( "symbol", FieldTypeCurrency.getCurrency().getSymbol() );
        }
        return result;
    }

    /**
     * get the field key
     *
     * @return key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the internal name of the field
     */
    public String getFieldDataType()
    {
        return fieldDataType;
    }

    /**
     * @return the field label
     */
    public String getLabel()
    {
        return label;
    }
}
