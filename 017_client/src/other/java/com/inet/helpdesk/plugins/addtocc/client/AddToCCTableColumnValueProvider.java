/*
 * Turns the JSON kept in customization field 4 into display text for ticket tables, through two
 * lookups: one by table column index and one by a DAO key. Both parse the string into an
 * AddRecipientFieldValueModel with RPCUtils and build the text with ModelDisplayer and the data
 * provider.
 */
package com.inet.helpdesk.plugins.addtocc.client;

import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.lib.json.JsonException;

/**
 * Provides the value to be rendered in a table column for the content of a ticket.
 */
public class AddToCCTableColumnValueProvider implements TableColumnValueProvider
{

    private HelpdeskDataProvider dataProvider;

    private static final int INQUIRYLIST_FREE4_COLUMN = 17;

    @Inject
    public AddToCCTableColumnValueProvider( HelpdeskProvider provider )
    {
        this.dataProvider = provider.getDataProvider();
    }

    public boolean isProviderFor( int column )
    {
        // Only column index 21 is claimed by this provider.
        return (column == 21); //ColumnIndex in tabellentemplate
    }

    public Object getValueAt( TicketViewModel ticket, int column )
    {
        // The ticket's customization field 4 holds the model as a JSON string.
        String value = ticket.getData().getCustomizationField4();
        if( value != null )
        {
            AddRecipientFieldValueModel model = null;
            try
            {
                model = (AddRecipientFieldValueModel)RPCUtils.fromJson( value, AddRecipientFieldValueModel.class );
            }
            catch( JsonException exc )
            {
                // Text that does not parse as the model shows as an empty cell instead of the raw
                // stored value.
                return ""; // just return an empty string            
            }

            if( model != null )
            {
                return ModelDisplayer.getDisplayStringWith( model, dataProvider );
            }
        }
        // Reached when the field is null or parsing yielded a null model.
        return null; // use default
    }

    public Object getValueAt( Object origValue, int daoKey )
    {
        // Any other DAO key falls through and returns origValue unchanged.
        if( daoKey == INQUIRYLIST_FREE4_COLUMN )
        {
            String value = ((String)origValue);
            if( value == null )
            {
                // A null value is passed back without parsing.
                return value;
            }

            AddRecipientFieldValueModel model = null;
            try
            {
                model = (AddRecipientFieldValueModel)RPCUtils.fromJson( value, AddRecipientFieldValueModel.class );
            }
            catch( JsonException exc )
            {
                return ""; // just return an empty string            
            }
            if( model != null )
            {
                return ModelDisplayer.getDisplayStringWith( model, dataProvider );
            }
        }
        return origValue;
    }

}
