/*
 * Turns the stored JSON recipient value into readable text for ticket tables. One overload reads
 * customization field 4 of a TicketViewModel for column 21. The other converts a raw value passed
 * with DAO key 17 and passes every other key through unchanged. Both parse the value as an
 * AddRecipientFieldValueModel and let ModelDisplayer join the names of the users that can be found
 * with ";". Text that cannot be parsed is shown as an empty string, so raw JSON is never
 * displayed.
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
 * Transform {@link AddRecipientFieldValueModel} to Table visible
 */
public class AddToCCTableColumnValueProvider implements TableColumnValueProvider
{
    private HelpdeskDataProvider dataProvider;

    /**
     * Constructor
     *
     * @param provider
     */
    @Inject
    public AddToCCTableColumnValueProvider( HelpdeskProvider provider )
    {
        this.dataProvider = provider.getDataProvider();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isProviderFor( int column )
    {
        // Only column 21 is handled by this provider.
        return column == 21;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt( TicketViewModel ticket, int column )
    {
        String value = ticket.getData().getCustomizationField4();
        // A missing field gives null. Any parse failure, since Throwable is caught here, gives an
        // empty string instead.
        if( value != null )
        {
            AddRecipientFieldValueModel model = null;
            try
            {
                model = RPCUtils.fromJson( value, AddRecipientFieldValueModel.class );
            }
            catch( Throwable exc )
            {
                return "";
            }
            if( model != null )
            {
                return ModelDisplayer.getDisplayStringWith( model, dataProvider );
            }
        }
        return null;
    }

    /**
     * Column id in inquiryList/Tickets table
     */
    private static final int INQUIRYLIST_FREE4_COLUMN = 17;

    public Object getValueAt( Object origValue, int daoKey )
    {
        // For key 17 the value must be a String. Only JsonException is caught here, so other parse
        // errors propagate to the caller.
        if( daoKey == INQUIRYLIST_FREE4_COLUMN )
        {
            final String value = (String)origValue;
            if( value == null )
                return value;
            AddRecipientFieldValueModel model = null;
            try
            {
                model = RPCUtils.fromJson( value, AddRecipientFieldValueModel.class );
            }
            catch( JsonException exc )
            {
                return "";
            }
            if( model != null )
            {
                return ModelDisplayer.getDisplayStringWith( model, dataProvider );
            }
        }
        return origValue;
    }
}
