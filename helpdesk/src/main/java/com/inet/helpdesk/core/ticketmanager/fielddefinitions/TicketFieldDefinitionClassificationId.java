/*
 * Defines the ticket classification field: its column icon value, its select-based editing, its
 * list of choices, its default value and its sort order. Ids are resolved through the
 * ClassificationManager singleton. The edit definition exchanges the value as a JSON SelectOption
 * whose value and key are the classification id. Choices are sorted by display name, filtered by
 * search text and returned in chunks. The icon value is given only for classifications that exist
 * and have an image name.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for the classification
 */
public class TicketFieldDefinitionClassificationId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
    implements ConfigurableDefaultValue, ConfigurableMandatoryField<Integer> {

  /**
   * @param prio The static priority value
   */
  public TicketFieldDefinitionClassificationId( int prio ) {
    super( Tickets.FIELD_CLASSIFICATION_ID, ClassificationManager.getInstance(), prio );
  }

  @Override
  public String getValueAsStringForIcon( TicketVO ticket ) {
    // Returns the id as a string only when it resolves to a classification with a non-empty image
    // name, and null otherwise, so only such tickets show an icon.
    Object value = ticket.getFieldOrAttributeValue( Tickets.FIELD_CLASSIFICATION_ID );
    if( value == null ) {
      return null;
    }
    ClassificationVO classificationVO = ClassificationManager.getInstance().get( (Integer)value );
    if( classificationVO == null ) {
      return null;
    }
    String imageName = classificationVO.getImageName();
    if( StringFunctions.isEmpty( imageName ) ) {
      return null;
    }
    return String.valueOf( value );
  }

  @Override
  public URL getColumnIcon( Integer iconSize ) {
    // Chooses the header image by size: up to 16 gives the base image, up to 32 gives @2x, and
    // larger gives @3x.
    if( iconSize <= 16 ) {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16.png" );
    }
    if( iconSize <= 32 ) {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16@2x.png" );
    }
    return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16@3x.png" );
  }

  @Override
  public FieldEditDefinition getEditDefinition() {
    return new SelectEditDefinition( this ) {
      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values ) {
        String value = values.get( getFieldKey() );
        // Unlike the category field, the stored value is not cleared first. An empty entry, or an
        // option with an empty value, leaves the ticket's classification unchanged.
        if( StringFunctions.isEmpty( value ) ) {
          return;
        }
        SelectOption selectOption = (SelectOption)new Json().fromJson( value, SelectOption.class );
        String valueString = selectOption.getValue();
        if( StringFunctions.isEmpty( valueString ) ) {
          return;
        }
        // A value that is not numeric makes Integer.valueOf throw NumberFormatException.
        Integer classificationId = Integer.valueOf( valueString );
        if( classificationId == null ) {
          return;
        }
        ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, classificationId );
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values ) {
        int classificationId;
        if( ticket == null ) {
          // A missing ticket means a new one, so the default is used, and a null default or a null
          // ticket value becomes 0. Id 0 is then looked up like any other. If it does not resolve,
          // the empty option is sent.
          classificationId = defaultValue() == null ? 0 : defaultValue();
        } else {
          Integer ticketClassificationId = ticket.getClassificationID();
          classificationId = ticketClassificationId == null ? 0 : ticketClassificationId;
        }
        SelectOption option = new SelectOption( null, "" );
        ClassificationVO classificationVO = ClassificationManager.getInstance().get( classificationId );
        if( classificationVO != null ) {
          // The option carries only value, label and key, with no level or path, because
          // classifications form a flat list.
          option = new SelectOption( String.valueOf( classificationId ),
              classificationVO.getDisplayValue(), String.valueOf( classificationVO.getId() ) );
        }

        values.put( getFieldKey(), new Json().toJson( option ) );
      }

      @Override
      public String getFieldKey() {
        return TicketFieldDefinitionClassificationId.this.getKey();
      }

      @Override
      public String getDisplayName() {
        return TicketFieldDefinitionClassificationId.this.getDisplayName();
      }

      @Override
      public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize,
                                                  int currentSize ) {
        List<SelectOption> options = new ArrayList<>();
        // Orders by display name, ignoring case; a null name counts as an empty string and so
        // sorts first.
        Comparator<ClassificationVO> comparator = new Comparator<>() {
          @Override
          public int compare( ClassificationVO o1, ClassificationVO o2 ) {
            String d1 = o1.getDisplayValue(), d2 = o2.getDisplayValue();
            return ( d1 == null ? "" : d1 ).compareToIgnoreCase( d2 == null ? "" : d2 );
          }
        };
        List<ClassificationVO> calssifications = ClassificationManager.getInstance().getAll( true );
        calssifications.sort( comparator );
        for( ClassificationVO classificationVO : calssifications ) {
          String classificationDisplayValue = classificationVO.getDisplayValue();
          if( classificationDisplayValue == null ) {
            classificationDisplayValue = "";
          }
          // A null search term lists everything. Otherwise the display name must contain the term,
          // ignoring case, and an empty term matches all names.
          if( searchTerm != null && !classificationDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) ) {
            continue;
          }
          options.add( new SelectOption( String.valueOf( classificationVO.getId() ),
              classificationDisplayValue, String.valueOf( classificationVO.getId() ) ) );
        }

        // if, after search, the options are less then the current size we already looked at, there is no results left
        if( options.size() < currentSize ) {
          return new SelectOptionResult( 0, new ArrayList<>() );
        }
        List<SelectOption> subList = options.subList( currentSize, Math.min( options.size(), currentSize + chunkSize ) );
        return new SelectOptionResult( options.size(), subList );
      }
    };
  }

  @Override
  public void setDefaultValue( @Nullable String value ) {
    // The parsed value is stored directly, with no validity check of the kind the category field
    // makes.
    getField().setDefaultValue( (Integer)getField().getFieldType().valueOf( value ) );
  }

  @Override
  public Comparator<TicketVO> getComparator() {
    // Sorts by display value, ignoring case, with nulls first.
    Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    return ( a, b ) -> nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
  }
}
