/*
 * Converts one form field between the server-side FormField model and a JSON form. The constructor
 * copies a FormField and adjusts its type and default value; toFormField builds a FormField back
 * from the stored values. A ticket field other than "special_ticket_text" becomes Standard when it
 * has no field definition or no edit definition. Properties are not copied from the source field
 * but rebuilt from the data type.
 */
package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.client.data.config.AvailableFieldDescription;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;

import java.util.List;
import java.util.Map;

@JsonData
public class FieldDescription
{

  private String key;
  private String label;
  
  private FormField.FormFieldType fieldType;

  private String fieldDataType;

  private List<String> select_options;
  private String select_filter;

  private boolean mandatory;

  private FormField.FormFieldVisibility visibility;

  /**
   * Starts as HIDE until the constructor or JSON sets it.
   */
  private FormField.FormLabelSetting labelVisibility = FormField.FormLabelSetting.HIDE;


  private boolean includeInInquiry;
  private boolean includeLabelInInquiry;


  private boolean customDefaultValue;

  private String defaultValue;

  private String placeholder;
  
  private Map<String,String> properties;
  
  private Map<String, String> values;
  
  private String imageDataUri;

  public FieldDescription()
  {
    // needed for json
  }

  /**
   * When forExecution is true the image is left out, so imageDataUri stays null.
   */
  public FieldDescription( FormField field, boolean forExecution )
  {
    this.key = field.getKey();
    this.defaultValue = field.getDefaultValue();
    this.fieldType = field.getFormFieldType();
    this.fieldDataType = field.getFieldDataType();
    // Fields keyed "special_ticket_text" skip the definition lookup and keep the Ticket type.
    if(this.fieldType == FormField.FormFieldType.Ticket && !field.getKey().equals("special_ticket_text") ) {
      TicketFieldDefinition fieldDefinition = Tickets.getFieldDefinitionByKey( this.key );
      if(fieldDefinition == null) {// if the definition is missing, we try to treat the field as standard. 
        this.fieldType = FormField.FormFieldType.Standard;
      } else {
        FieldEditDefinition editDefinition = fieldDefinition.getEditDefinition();
        if(editDefinition == null) {
          this.fieldType =FormField.FormFieldType.Standard;
        }
      }
    }
    // This check runs after the change to Standard above, so such ticket fields also get true here
    // and keep the default stored in the FormField.
    if(this.fieldType == FormField.FormFieldType.Standard){
      this.customDefaultValue = true;
    }
    else if(this.fieldType == FormField.FormFieldType.Ticket || this.fieldType == FormField.FormFieldType.Email ) {
      this.customDefaultValue = field.isCustomDefaultValue();
      if(!this.customDefaultValue) {
        TicketField<Object> ticketField = Tickets.getFieldByKey( this.key );
        if(ticketField != null) {
          this.defaultValue = AvailableFieldDescription.getDefaultValueAsStringFor( ticketField );
        }
      }
    }
    this.mandatory = field.isMandatory();
    this.visibility = field.getVisibility();
    this.labelVisibility = field.getLabelSetting();
    this.includeInInquiry = field.isApplyToTicketText();
    this.includeLabelInInquiry = field.isIncludeLabelInInquiry();
    this.placeholder = field.getPlaceholder();
    this.select_filter = field.getSelect_filter();
    this.select_options = field.getSelect_options();
    this.label = field.getLabel();
    // Recomputed from the data type, so any properties on the source field are not taken over; for
    // example, a "currency" field always gets the current currency symbol.
    this.properties = AvailableFieldDescription.initialProperties( fieldDataType );
    this.values = field.getValues();
    if(field.getImage() != null && !forExecution)
    {
      this.imageDataUri = field.getImage().getAsDataUri();
    }
  }

  public String getKey()
  {
    return key;
  }

  public FormField.FormFieldType getFieldType()
  {
    return fieldType;
  }

  public String getFieldDataType()
  {
    return fieldDataType;
  }

  public List<String> getSelect_options()
  {
    return select_options;
  }

  public String getSelect_filter()
  {
    return select_filter;
  }


  public boolean isMandatory()
  {
    return mandatory;
  }

  public FormField.FormFieldVisibility getVisibility()
  {
    return visibility;
  }

  public FormField.FormLabelSetting isLabelVisibility()
  {
    return labelVisibility;
  }

  public boolean isIncludeInInquiry()
  {
    return includeInInquiry;
  }

  public boolean isIncludeLabelInInquiry()
  {
    return includeLabelInInquiry;
  }

  public boolean isCustomizeDefaultValue()
  {
    return customDefaultValue;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public String getPlaceholder()
  {
    return placeholder;
  }

  public String getLabel()
  {
    return label;
  }

  /**
   * Uses the possibly changed field type and default value. Properties are not passed to the new
   * FormField, and an image is decoded only when a data URI is present, so a description built for
   * execution returns no image.
   */
  public FormField toFormField()
  {
    IconProvider image = null;
    if(this.imageDataUri != null )
    {
      image = IconProvider.fromBase64DataUri( imageDataUri );
    }
    return new FormField(key, fieldType, fieldDataType,select_options, select_filter, includeInInquiry, includeLabelInInquiry, mandatory, visibility, labelVisibility, customDefaultValue, defaultValue, placeholder, label, values, image );
  }

}
