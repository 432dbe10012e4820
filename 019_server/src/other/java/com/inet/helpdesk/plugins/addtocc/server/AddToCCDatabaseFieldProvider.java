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

/**
 * Turns the JSON list of user IDs stored in column BunFeld4 into user display names or email
 * addresses.
 */
public class AddToCCDatabaseFieldProvider implements TableColumnDatabaseFieldModificationProvider {

    private UserDataConnector provider;

    /**
     * @param provider the provider to set
     */
    public void setUserDataConnector(UserDataConnector provider) {
        this.provider = provider;
    }

    /**
     * Returns true if this provider is responsible for
     * converting the specified column.
     *
     * @param tableName table name.
     * @param columnName name of the column.
     * @return <code>true</code> if this is responsible; <code>false</code>
     * otherwise.
     */
    @Override
    public boolean providesFor(String tableName, String columnName) {
        // Only the column name is checked; the table name is ignored, so a BunFeld4 column in any
        // table is handled here.
        return "BunFeld4".equals(columnName);
    }

    /**
     * With adresses set, collects the first email of each user, separated by ";". For example,
     * users 3 and 7 with first addresses A and B give "A;B". Any exception yields an empty string,
     * never a partial result.
     */
    private String handleAddRecipientsToCc(AddRecipientFieldValueModel model, UserDataConnector provider, boolean adresses) {
        try {
            int[] ids = model.getUserIds();
            StringBuilder result = new StringBuilder();
            // IDs without an account and users without an email are skipped, so no separator is
            // added for them.
            for (int id : ids) {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount(id);
                if (userAccount != null) {
                    //we use the HD User implementation to display the values
                    User user = UserModelConverter.convertUserAccount(userAccount);
                    if (adresses) {
                        String[] emails = user.getValue(Field.USERDATA_EMAIL, String[].class);
                        if (emails != null && emails.length > 0) {
                            if (result.length() > 0) {
                                result.append(";");
                            }
                            result.append(emails[0]);
                        }
                    } else {
                        // The factory appends to result itself and handles any separators.
                        UserDisplayStringFactory.getDisplayString(result, user);
                    }
                }
            }

            return result.toString();
        } catch (Exception exc) {
            HDLogger.error(exc);
            return "";
        }
    }

    /**
     * Returns the display names of the users stored in the given JSON value.
     *
     * @param value the object.
     * @return Return the display string for the given value.
     */
    @Override
    public String getDisplayStringFor(Object value) {
        if (value instanceof String) {
            try {
                // Strings that are not valid JSON are returned unchanged. Non-string values,
                // including null, give an empty string.
                AddRecipientFieldValueModel model = RPCUtils.fromJson(((String)value), AddRecipientFieldValueModel.class);
                return handleAddRecipientsToCc(model, provider, false);
            } catch (JsonException exc) {
                return value.toString();
            }
        }
        return "";
    }

    /**
     * Returns the display names, or the email addresses if the format is
     * "addresses", of the users stored in the given JSON value.
     *
     * @param value the object.
     * @param format the output format.
     * @return Return the display string for the given value.
     */
    @Override
    public String getDisplayStringFor(Object value, String format) {
        if (value instanceof String) {
            try {
                AddRecipientFieldValueModel model = RPCUtils.fromJson(((String)value), AddRecipientFieldValueModel.class);
                // Only the exact format "addresses" yields email addresses; any other format,
                // including null, yields display names.
                return handleAddRecipientsToCc(model, provider, "addresses".equals(format));
            } catch (JsonException exc) {
                return value.toString();
            }
        }
        return "";
    }
}
