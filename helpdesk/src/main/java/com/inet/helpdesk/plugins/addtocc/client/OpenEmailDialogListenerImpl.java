/*
 * Extends the recipients of an email dialog that is about to open. It reads the JSON recipient
 * value for BunFeld4 from the ticket properties and, only when its add-to-CC flag is set, appends
 * the email address of each listed user to the CC list. The to and bcc lists are never touched.
 */
package com.inet.helpdesk.plugins.addtocc.client;

import com.inet.helpdesk.core.OpenEmailDialogListener;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.lib.json.JsonException;

import java.util.ArrayList;
import java.util.Properties;

public class OpenEmailDialogListenerImpl implements OpenEmailDialogListener
{

    private HelpdeskDataProvider dataProvider;

    @Inject
    public OpenEmailDialogListenerImpl( HelpdeskProvider provider )
    {
        dataProvider = provider.getDataProvider();
    }

    public void openingEmailDialog( ArrayList<String> an, ArrayList<String> cc, ArrayList<String> bcc,
                                    Properties props )
    {
        // Without this property the lists stay as they are.
        String value = props.getProperty( "tblBuendel.BunFeld4" );
        if( value == null )
            return;
        try
        {
            AddRecipientFieldValueModel model = RPCUtils.fromJson( value,
                                                                                                AddRecipientFieldValueModel.class );
            // A null model or an unticked flag adds nothing.
            if( model == null || !model.isAddToCC() )
                return;
            int[] ids = model.getUserIds();
            // Ids are handled in order. Ids without a user and users with a null or empty address
            // are skipped, and a repeated id adds its address again because cc is only appended
            // to.
            for( int id : ids )
            {
                User user = dataProvider.getUser( id );
                if( user != null )
                {
                    String email = user.getEmail();
                    if( email != null && email.length() > 0 )
                    {
                        cc.add( email );
                    }
                }
            }
        }
        catch( JsonException exc )
        {
            // Parsing happens before any address is added, so a value that is not valid JSON
            // leaves cc unchanged.
            return;
        }
    }

}
