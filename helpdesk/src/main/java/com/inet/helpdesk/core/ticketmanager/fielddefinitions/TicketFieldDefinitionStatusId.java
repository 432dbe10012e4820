/*
 * Describes the ticket status as a field that can be shown and listed but not edited through its
 * edit definition. The base class receives the status manager as its source of values. The
 * anonymous SelectEditDefinition rejects any update and reports itself as unavailable. It still
 * supplies the ticket's current status as a JSON select option, and it builds a filtered, paged
 * list of all statuses sorted by display name. Both the current-value path and the option list
 * read status data from StatusManager.getInstance().
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TicketFieldDefinitionStatusId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{
    /**
     * Creates a new instance for the fixed ticket attribute {@link Tickets#ATTRIBUTE_STATUS_ID}.
     *
     * @param prio the priority for this field definition. Fields with a higher priority are sorted higher in list view.
     */
    public TicketFieldDefinitionStatusId( int prio )
    {
        super(Tickets.ATTRIBUTE_STATUS_ID, StatusManager.getInstance(), prio);
        setVisibility(FIELD_VISIBILITY.ENDUSER);
    }


    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // The requested size picks the smallest image that covers it: 16 or less gives the base
        // icon, 17 to 32 (for example 24) gives the @2x image, and anything larger gives @3x.
        if( iconSize <= 16 )
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16.png" );
        if( iconSize <= 32 )
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16@2x.png" );
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16@3x.png" );
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition(this)
        {


            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> data )
            {
                // Throwing, rather than ignoring the data, makes any attempt to write the status
                // through this editor fail instead of silently doing nothing.
                throw new UnsupportedOperationException("cannot update the status directly!");
            }

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                return false;
            }

            @Override
            public boolean isAvailableForSystemComponents()
            {
                return false;
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID rangeID, Map<String, String> currentValue )
            {
                // With no ticket the code looks up status id 0; if no status exists for that id,
                // the empty default option is kept.
                int statusId = 0;
                if( ticket != null )
                    statusId = ticket.getStatusID();
                    else
                        statusId = 0;
                // This placeholder, with a null value and an empty label, is sent when no StatusVO
                // is found for the id.
                SelectOption option = new SelectOption(null, "");
                StatusVO statusVO = StatusManager.getInstance().get(statusId);
                if(statusVO != null) {
                    option = new SelectOption(String.valueOf(statusId),statusVO.getDisplayValue(),String.valueOf(statusVO.getId()));
                }

                // The option is serialized with Json under this field's key, so the caller
                // receives one JSON object rather than a plain string.
                currentValue.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionStatusId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionStatusId.this.getDisplayName();
            }

            @Override
            public SelectOptionResult getSelectOptions( List<TicketVO> ticketVOs, String s, int count, int offset )
            {
                ArrayList<SelectOption> options = new ArrayList<>();

                // A null display value is treated as the empty string. String.compareTo is
                // case-sensitive, so uppercase initials sort before lowercase ones.
                Comparator<StatusVO> comparator = new Comparator<StatusVO>()
                {
                    @Override
                    public int compare( StatusVO o1, StatusVO o2 )
                    {
                        String d1 = o1.getDisplayValue() == null ? "" : o1.getDisplayValue();
                        String d2 = o2.getDisplayValue() == null ? "" : o2.getDisplayValue();
                        return d1.compareTo(d2);
                    }
                };

                List<StatusVO> prios = StatusManager.getInstance().getAll(true);
                prios.sort(comparator);

                for(final StatusVO statusVO : prios) {
                    String displayValue = statusVO.getDisplayValue();
                    if(displayValue == null) {
                        displayValue = "";
                    }
                    // A null search string accepts every status. Otherwise the match is a
                    // case-insensitive substring test: for the sorted statuses Closed, Open and
                    // Pending, the search "en" keeps Open and Pending.
                    if(s == null || displayValue.toLowerCase().contains(s.toLowerCase())) {
                        options.add(new SelectOption(String.valueOf(statusVO.getId()), displayValue, String.valueOf(statusVO.getId())));
                    }
                }

                // An offset past the end returns a total of 0 and no options. An offset equal to
                // the size passes this check and gives an empty page while still reporting the
                // full total.
                if(options.size() < offset) {
                    return new SelectOptionResult( 0, new ArrayList<>() );
                }

                // Continuing the example, offset 1 and count 1 give subList(1, 2), which is just
                // Pending, with a total of 2. Math.min keeps the end index from running past the
                // list.
                List<SelectOption> subList = options.subList( offset, Math.min(options.size(), offset + count) );

                // The reported total counts every option that matched the filter, not just the
                // options on this page, so the caller can page through the rest.
                return new SelectOptionResult( options.size(), subList );
            }
        };
    }
}
