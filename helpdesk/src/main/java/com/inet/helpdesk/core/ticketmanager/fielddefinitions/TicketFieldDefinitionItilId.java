/*
 * Defines the ITIL type ticket field as a select box backed by the ITIL manager. The edit
 * definition exchanges JSON-encoded select options with the client. updateCurrentValue serializes
 * the ticket's ITIL entry, or the configured default, into the values map. updateTicketData parses
 * the returned JSON and stores the numeric ID. getSelectOptions filters all ITIL entries by search
 * term and by usability for the current user, sorts them and returns one page. setDefaultValue
 * converts configured text into the field's default.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.ItilSelectOption;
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
 * ticket field for the ITIL type
 */
public class TicketFieldDefinitionItilId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
                                           implements ConfigurableDefaultValue,
                                           ConfigurableMandatoryField<Integer>
{
    /**
     * default constructor
     *
     * @param prio the prio for sorting
     */
    public TicketFieldDefinitionItilId( int prio )
    {
        // Hands the ITIL manager to the superclass as the manager of this field's values.
        super( Tickets.FIELD_ITIL_ID, ItilManager.getInstance(), prio );
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition( this )
        {
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                // Missing or empty input leaves the ticket's ITIL ID unchanged.
                String value = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( value ) )
                {
                    SelectOption selectOption = null;
                    // The client sends the chosen option as JSON; its value string, e.g. "3",
                    // becomes the stored ID 3, and non-numeric text makes Integer.valueOf throw
                    // NumberFormatException.
                    selectOption = new Json().fromJson( value, ItilSelectOption.class );

                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        Integer itilId = Integer.valueOf( selectOption.getValue() );

                        if( itilId != null )
                        {
                            ticketData.put( Tickets.FIELD_ITIL_ID, itilId );
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue( @Nullable TicketVO ticket, @Nullable GUID ownerId, Map<String, String> values )
            {
                // The field default is used for new tickets and for tickets that have no ITIL ID.
                Integer itilId = defaultValue();
                if( ticket != null && ticket.getItilID() != null )
                {
                    itilId = ticket.getItilID();
                }
                // Fallback option with null value and empty label, sent when there is no ID or the
                // manager has no entry for it.
                SelectOption option = new SelectOption( null, "" );
                if( itilId != null )
                {
                    ItilVO itilVO = ItilManager.getInstance().get( itilId );
                    if( itilVO != null )
                    {
                        option = new SelectOption( String.valueOf( itilId ), itilVO.getDisplayValue(), String.valueOf( itilVO.getId() ) );
                    }
                }
                // The map receives JSON in both cases, the same form that updateTicketData reads
                // back.
                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionItilId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionItilId.this.getDisplayName();
            }

            @Override
            public String getDisplayType()
            {
                return "itilselect";
            }

            @Override
            public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize, int currentSize )
            {
                List<SelectOption> list = new ArrayList<SelectOption>();
                // Puts non-master entries before master entries, then orders by display name
                // ignoring case, treating a null name as empty.
                Comparator<ItilVO> comparator = ( o1, o2 ) -> {
                    if( o1.isMasterType() && !o2.isMasterType() )
                    {
                        return 1;
                    }
                    else
                    {
                        if( !o1.isMasterType() && o2.isMasterType() )
                        {
                            return -1;
                        }
                    }
                    String d1 = o1.getDisplayValue(), d2 = o2.getDisplayValue();
                    return ( d1 == null ? "" : d1 ).compareToIgnoreCase( d2 == null ? "" : d2 );
                };
                // A null search term matches everything; matching is a case-insensitive substring
                // test on the display name.
                searchTerm = searchTerm != null ? searchTerm : "";
                ItilManager manager = ItilManager.getInstance();
                List<ItilVO> itils = manager.getAll( true );
                itils.sort( comparator );
                for( ItilVO itilVO : itils )
                {
                    String itilDisplayValue = itilVO.getDisplayValue();
                    if( itilDisplayValue == null )
                    {
                        itilDisplayValue = "";
                    }
                    if( itilDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        // Entries the current user may not use are dropped, so the reported total
                        // counts only usable matches.
                        if( ItilManager.getInstance().isUsableByCurrentUser( itilVO.getId() ) )
                        {
                            list.add( createOption( itilVO ) );
                        }
                    }
                }
                // currentSize is how many options the client already holds and chunkSize the page
                // length; e.g. 25 matches, currentSize 20 and chunkSize 10 return total 25 with
                // items 20 to 24. When currentSize exceeds the matches, the result is empty with
                // total 0.
                if( list.size() < currentSize )
                {
                    return new SelectOptionResult( 0, new ArrayList<>() );
                }
                else
                {
                    List<SelectOption> subList = list.subList( currentSize, Math.min( list.size(), currentSize + chunkSize ) );
                    return new SelectOptionResult( list.size(), subList );
                }
            }

            // Builds an option whose value and ID are both the ITIL ID, adding the entry's info
            // text and a localized master or slave label as its parent group.
            private SelectOption createOption( ItilVO itilVO )
            {
                String parent = null;
                if( itilVO.isMasterType() )
                {
                    parent = Tickets.MSG.getMsg( "default.ticket.itil.master" );
                }
                else
                {
                    parent = Tickets.MSG.getMsg( "default.ticket.itil.slave" );
                }

                return new ItilSelectOption( String.valueOf( itilVO.getId() ),
                                             itilVO.getDisplayValue(),
                                             String.valueOf( itilVO.getId() ),
                                             itilVO.getInfo(),
                                             parent );
            }
        };
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/itil_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/itil_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/itil_16@3x.png" );
    }

    public void setDefaultValue( @Nullable String value )
    {
        // Parses the configured text with the field's own type, so the stored default has the same
        // value type that defaultValue returns to updateCurrentValue.
        getField().setDefaultValue( getField().getFieldType().valueOf( value ) );
    }
}
