/*
 * Turns values stored in the BunFeld4 column into text. A value that is a JSON string is parsed
 * into an AddRecipientFieldValueModel, and each user id in it is looked up as an account.
 * Depending on the format, each user then adds either their first email address or a display
 * string. The format "addresses" gives emails joined by ";", and any other format gives display
 * strings. Text that cannot be parsed is returned as it is, and a value that is not a String gives
 * an empty string.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.model.ticket.TableColumnDatabaseFieldModificationProvider;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.plugins.addtocc.shared.UserDisplayStringFactory;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.lib.json.JsonException;
import com.inet.usersandgroups.api.user.UserAccount;

public class AddToCCDatabaseFieldProvider implements TableColumnDatabaseFieldModificationProvider {

    /**
     * Set from the plugin's init through the setter.
     */
    private UserDataConnector provider;


    public void setUserDataConnector( UserDataConnector provider ) {
        this.provider = provider;
    }


    @Override
    public boolean providesFor( String tableName, String columnName ) {
        // Only the column name is checked, so a BunFeld4 column in any table matches.
        return "BunFeld4".equals(columnName);
    }


    /**
     * Example: ids [3, 7], where user 3 has emails ["a@x", "b@x"] and user 7 has none, gives "a@x"
     * when adresses is true. Ids that have no account are skipped. Any exception discards the
     * partial result and returns "".
     */
    private String handleAddRecipientsToCc(AddRecipientFieldValueModel model,
                                          UserDataConnector provider, boolean adresses)
    {
        try {
            int[] ids = model.getUserIds();
            StringBuilder result = new StringBuilder();
            for( int id : ids ) {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( id );
                if( userAccount != null ) {
                    User user = UserModelConverter.convertUserAccount( userAccount );
                    if (adresses) {
                        String[] emails = user.getValue(Field.USERDATA_EMAIL, String[].class);
                        if (emails != null && emails.length > 0) {
                            // The separator goes in only between entries, so the result never
                            // starts with ";".
                            if (result.length() > 0) {
                                result.append(";"); //$NON-NLS-1$
                            }
                            result.append(emails[0]);
                        }


                    } else {
                        // The factory writes the user's display text straight into the shared
                        // builder.
                        UserDisplayStringFactory.getDisplayString( result, user);
                    }
                }
            }
            return result.toString();
        } catch( Exception exc ) {
            HDLogger.error(exc);
            return "";
        }
    }


    @Override
    public String getDisplayStringFor( Object value ) {

        if( value instanceof String )
        {
            try
            {
                AddRecipientFieldValueModel model = RPCUtils.fromJson(((String) value), AddRecipientFieldValueModel.class);
                return handleAddRecipientsToCc(model, provider, false);
            }
            catch( JsonException | ClassCastException exc )
            {
                // The value is not valid JSON for the model, so the raw stored text is shown.
                return value.toString();
            }
        }
        // A null or non-String value gives an empty string.
        return "";
    }


    @Override
    public String getDisplayStringFor( Object value, String format ) {
        if( value instanceof String ) {
            try {
                AddRecipientFieldValueModel model = RPCUtils.fromJson((String)value, AddRecipientFieldValueModel.class);
                // For example, format "addresses" gives emails, while null or any other text gives
                // display names.
                return handleAddRecipientsToCc(model, provider, "addresses".equals(format));
            } catch (JsonException | ClassCastException exc) {
                return value.toString();
            }
        }
        return "";
    }

}
