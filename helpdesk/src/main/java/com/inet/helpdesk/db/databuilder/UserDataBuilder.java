package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.Logging;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides a Builder for the data of the Users
 */
public class UserDataBuilder extends AbstractDataBuilder {
    private static final String USER_QUERY = "UsersSelect";
    private static final String USER_CAPTION = "Username";
    private static final String SURNAME = "Nachname";
    private static final String FIRSTNAME = "Vorname";

    private CachedDataDisposer cache;
    private TypespecificIntMap<UserModel> users;

    /**
     * Provides a new instance
     * 
     * @param data the map of the users
     * @param commandHandler the command handler
     * @param logger the client used for logging
     * @param cache the data cache
     */
    public UserDataBuilder(TypespecificIntMap<UserModel> data, CommandHandler commandHandler, HelpDeskClient logger,
            CachedDataDisposer cache) {
        super(USER_QUERY, true, commandHandler, logger);
        users = data;
        this.cache = cache;
    }

    /** {@inheritDoc} */
    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        int usrId = rs.getInt("UsrID");
        // users.get may return null, in which case getUserData looks the user up in the cache or
        // creates one. Only the short column set is read, so the deleted flag is reset to false.
        // Returns null because users have no data object.
        getUserData(rs, users.get(usrId), cache, false);
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected DataObject getDataObject(int key, String name, int oldObjectAccount) {
        // users have no data object
        return null;
    }

    /**
     * Fills the user with all columns of the {@link ResultSet}.
     * @param rsUserData the data
     * @param user the user to fill or null
     * @param dataCache the data cache
     * @return the user object or null
     * @throws SQLException if result isn't correct
     */
    public static UserModel getUserData(ResultSet rsUserData, UserModel user, CachedDataDisposer dataCache)
            throws SQLException {
        // Reads the full column set, including the deleted flag.
        return getUserData(rsUserData, user, dataCache, true);
    }
    
    /**
     * Fills the {@link UserModel} with the data stored in the {@link ResultSet},
     * assigns customer and usergroup from the cache also.
     * @param rsUserData the data
     * @param user the user to fill; if null it is taken from the cache or created
     * @param dataCache the data cache
     * @param allcolumns whether all columns are read
     * @return the user object or null if there is no data
     * @throws SQLException if result isn't correct
     */
    public static UserModel getUserData(ResultSet rsUserData, UserModel user, CachedDataDisposer dataCache,
        boolean allcolumns) throws SQLException {
        // A null result set or a cursor past the last row yields null, and the user is left
        // untouched.
        if (rsUserData != null && !rsUserData.isAfterLast()) {
            if (user == null) {
                int usrID = rsUserData.getInt("UsrID");
                // A newly created user is added to the cache, so later rows with the same id reuse
                // it.
                user = dataCache.getUser(usrID);
                if (user == null) {
                    user = new UserModel(usrID);
                    dataCache.addUser(user);
                }
            }
            user.setUsername(rsUserData.getString("Username"));
            user.setSurname(rsUserData.getString("Nachname"));
            user.setFirstname(rsUserData.getString("Vorname"));
            user.setEmail(rsUserData.getString("Email"));
            // Whatever the cache returns must be a CustomerModel, or this cast throws
            // ClassCastException.
            user.setCustomer((CustomerModel)dataCache.getCustomer(rsUserData.getInt("GebID")));
            user.setUsergroup(dataCache.getUsergroup(rsUserData.getInt("BgrID")));
            // The deleted flag comes from the column only with all columns. Otherwise it is forced
            // to false, which clears an earlier deleted mark.
            if (allcolumns) {
                user.setDeleted(rsUserData.getInt("geloescht") != 0);
                user.setComputername(rsUserData.getString("Computername"));
                user.setTelefon(rsUserData.getString("Telefon"));
                user.setLanguageKey(rsUserData.getString("SprID"));
                user.setRoom(rsUserData.getString("Zimmer"));
                user.setDepartment(rsUserData.getString("Abteilung"));
                user.setCostcenter(rsUserData.getString("Kostenstelle"));
                user.setCustomizationField1(rsUserData.getString("Frei1"));
                user.setCustomizationField2(rsUserData.getString("Frei2"));
                user.setCustomizationField3(rsUserData.getString("Frei3"));
                user.setCustomizationField4(rsUserData.getString("Frei4"));
                user.setCustomizationField5(rsUserData.getString("Frei5"));
                user.setCustomizationField6(rsUserData.getString("Frei6"));
            } else {
                user.setDeleted(false);
            }
            return user;
        }
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void finalDataValidation() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void readData(ResultSet rs, HelpDeskClient client) {
        try {
            // Errors are logged and the row is skipped. Columns already set before the error stay
            // set.
            getUserData(rs, users.get(rs.getInt("UsrID")), cache, false);
        } catch (Exception ex) {
            Logging.getStatic().error(ex, "UserDataBuilder");
        }
    }
}
