/*
 * Reads help desk configuration from the "HDS" database through the JJServer connector and turns
 * it into model objects: dialog field settings, actions, device types and billing data for an
 * action and a user. It also builds display names and maximum lengths of fields for a language,
 * combining the built-in Field values with plugin-supplied AdditionalFieldSetting entries that
 * init loads. Default user view settings live inside the shared Config column of tblOptionen under
 * a key prefix, so reading strips the prefix and saving merges prefixed keys back among the other
 * options. Database methods open their own connection and release everything through closeAll in a
 * finally block.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import srv.ServerUtilities;

/**
 * Server implementation of the ServerDataConnector.
 */
public class ServerDataConnectorImpl implements ServerDataConnector {

    /**
     * Same query that getBilling writes out as a literal.
     */
    private static final String SQL_GET_ACTION_FOR_AKTID = "SELECT * FROM tblAktionen WHERE AktID=?";

    /**
     * Looks the user up by the numeric UsrID, whereas getBilling selects from tblUser by UserUUID.
     */
    private static final String SQL_GET_USERPROPERTIES =
        "SELECT Properties FROM tblUser WHERE UsrID=?";

    /**
     * Has no WHERE clause; the callers read only the first row it returns.
     */
    static final String SQL_GET_DEFAULTUSERVIEWPROPERTIES = "SELECT Config FROM tblOptionen";

    /**
     * Has no WHERE clause, so the new Config value is written to every row of tblOptionen.
     */
    static final String SQL_UPDATE_USERVIEWPROPERTIES = "UPDATE tblOptionen Set Config=?";

    /**
     * Marks which keys of the shared Config properties are user view defaults: saving writes
     * "QtView" as "USERVIEWCONFIG_QtView", and reading turns it back into "QtView".
     */
    static final String PREFIX_USERVIEWCONFIG = "USERVIEWCONFIG_";

    /**
     * Whitelist of case-sensitive keys that saveDefaultUserViewProperties copies from its input;
     * any other key is dropped and not stored.
     */
    private static HashSet<String> USERVIEWCONFIG_PROPNAMES = new HashSet<String>() {

        {
            /*
             * Properties which can be saved and loaded as
             * default for new users
             */
            add( "allAttCols" );
            add( "AuthView" );
            add( "EBViewOption" );
            add( "QtView" );
            add( "btool" );
            add( "dtool" );
            add( "etool" );
            add( "EListS" );
            add( "EPView" );
            add( "ETreeSel" );
            add( "Eown" );
            add( "PanelConfig" );
            add( "SUshowTyp" );

        }
    };

    /**
     * Stays empty until init runs, and until then getFieldInformation reports only the built-in
     * fields.
     */
    private List<AdditionalFieldSetting> additionalFieldSettings = new ArrayList<>();

    /**
     * Source of both the database connections and the named SQL commands used below.
     */
    private final JJServer hdServerConnector;

    /**
     * Constructs the ServerDataConnector
     * 
     * @param hdServerConnector used for data interface
     */
    public ServerDataConnectorImpl(JJServer hdServerConnector) {
        this.hdServerConnector = hdServerConnector;
    }

    /**
     * Database cleanup method.
     * 
     * @param con database connection
     * @param pst prepared statement object
     * @param rs result object
     */
    public static void closeAll(Connection con, Statement pst, ResultSet rs) {
        // Each close sits in its own try so that a failure, or a null argument that throws, still
        // lets the later ones run; callers rely on this by passing null for parts they lack or
        // have already closed.
        try {
            rs.close();
        } catch (Throwable e) {
            // ignore
        }
        try {
            pst.close();
        } catch (Throwable e) {
            // ignore
        }
        try {
            con.close();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Adds every Field value with its maximum length and, where HDFieldDisplayNameProvider knows
     * one, its label; then adds the fields of each additional field setting, whose labels come
     * from a Localization built for the given language. Any exception, including a missing plugin
     * instance, is wrapped in a ServerDataException.
     */
    @Override
    public FieldInformation getFieldInformation( String language ) throws ServerDataException {
        FieldInformation fieldInformation = new FieldInformation( language );
        try {
            LocalizationBundle localization =
                ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class );
            TranslationTextConnector conFactory = ServerPluginManager.getInstance()
                .getSingleInstance( TranslationTextConnector.class );
            Locale locale = new Locale( language );
            Localization instance = localization.getInstance( locale, conFactory );
            for( Field field : Field.values() ) {
                // A null label only skips the display name; the maximum length is still recorded.
                String labelText = HDFieldDisplayNameProvider.getDisplayNameForOldField( field );
                if( labelText != null ) {
                    fieldInformation.addFieldDisplayName( field.name(), labelText );
                }
                fieldInformation.addFieldMaxLength( field.name(), field.getMaxLength() );
            }
            for( AdditionalFieldSetting additionalFieldSetting : additionalFieldSettings ) {
                // A setting that returns null contributes no fields.
                List<AdditionalFieldSetting.FieldData> fieldData = additionalFieldSetting.getFieldData( instance );
                if( fieldData != null ) {
                    for( AdditionalFieldSetting.FieldData fd : fieldData ) {
                        String fieldName = fd.getName();
                        String labelText = fd.getDisplayName();
                        if( labelText != null ) {
                            fieldInformation.addFieldDisplayName( fieldName, labelText );
                        }
                        fieldInformation.addFieldMaxLength( fieldName, fd.getMaxLength() );
                    }
                }
            }
            return fieldInformation;
        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        }
    }

    /**
     * Runs the SQL stored under the command name "DialogSettings" and maps each row by the integer
     * id in column 1, reading columns 2, 4 and 5 and skipping column 3. A later row with the same
     * id replaces the earlier one in the map. A null statement or result yields an empty map.
     */
    @Override
    public Map<Integer, FieldSetting> getFieldSettings() throws ServerDataException {
        Connection connection = null;
        PreparedStatement stm = null;
        ResultSet result = null;
        Map<Integer, FieldSetting> settings = new HashMap<>();
        try {
            connection = hdServerConnector.getConnection( "HDS" );
            String command = ((String)hdServerConnector.getCommand( "DialogSettings" ));
            stm = connection.prepareStatement( command );
            if( stm == null ) {
                return settings;
            }
            result = stm.executeQuery();
            if( result == null ) {
                return settings;
            }
            while( result.next() ) {
                int id = result.getInt( 1 );
                settings.put( id, new FieldSetting( id, result.getString( 2 ), result.getInt( 4 ), result.getInt( 5 ) ) );
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        } finally {
            closeAll( connection, stm, result );
        }
        return settings;
    }

    /**
     * Runs the "AktionenAll" command and keeps the row order of the query. The flags intern and
     * geloescht become true for any non-zero value, while the system step flag is derived from the
     * id alone.
     */
    @Override
    public ArrayList<Action> getAllActions() throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        ArrayList<Action> result = new ArrayList<Action>();
        try {
            con = hdServerConnector.getConnection( "HDS" );
            pst = con.prepareStatement( (hdServerConnector.getCommand( "AktionenAll" )).toString() );
            rs = pst.executeQuery();
            while( rs.next() ) {
                int aktID = rs.getInt( "AktID" );
                String displayName = rs.getString( "AktBezeichnung" );
                int status = rs.getInt( "Status" );
                int intern = rs.getInt( "intern" );
                int deleted = rs.getInt( "geloescht" );
                int spezial = rs.getInt( "Spezial" );

                result.add( new Action( aktID, displayName, status, Action.isSystemStep( aktID ), intern != 0, deleted != 0, spezial ) );
            }
        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, pst, rs );
        }
        return result;
    }

    /**
     * Runs the "GerTypen" command and builds one DeviceType per row from id, name and symbol, in
     * query order.
     */
    @Override
    public ArrayList<DeviceType> getDeviceTypes() throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        ArrayList<DeviceType> result = new ArrayList<DeviceType>();
        try {
            con = hdServerConnector.getConnection( "HDS" );
            pst = con.prepareStatement( (hdServerConnector.getCommand( "GerTypen" )).toString() );
            rs = pst.executeQuery();
            while( rs.next() ) {
                String displayName = rs.getString( "Bezeichnung" );
                String image = rs.getString( "Symbol" );
                int id = rs.getInt( "GTyID" );
                result.add( new DeviceType( id, displayName, image ) );
            }
        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, pst, rs );
        }
        return result;
    }

    /**
     * Returns null when no row has this id; if several match, only the first row is used.
     */
    @Override
    public Action getAction( int aktID ) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = hdServerConnector.getConnection( "HDS" );
            pst = con.prepareStatement( SQL_GET_ACTION_FOR_AKTID );
            pst.setInt( 1, aktID );
            rs = pst.executeQuery();
            if( !rs.next() ) {
                return null;
            }
            String displayName = rs.getString( "AktBezeichnung" );
            int status = rs.getInt( "Status" );
            int intern = rs.getInt( "intern" );
            int deleted = rs.getInt( "geloescht" );
            int spezial = rs.getInt( "Spezial" );
            return new Action( aktID, displayName, status, Action.isSystemStep( aktID ), intern != 0, deleted != 0, spezial );
        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, pst, rs );
        }
    }

    /**
     * Chooses the lump sum by two action columns. PauschAdd 0 means no lump sum. Otherwise
     * PauschSelekt 0 takes the action's AktPauschale, -1 gives no lump sum, and any other n reads
     * the user's column "Pauschale" + n, falling back to AktPauschale when the user row is
     * missing. Without an action row the BillingInformation is returned as constructed.
     */
    @Override
    public BillingInformation getBilling( Action action, UserAccount user ) throws ServerDataException {
        BillingInformation billing = new BillingInformation();
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = hdServerConnector.getConnection( "HDS" );
            pst = con.prepareStatement( "SELECT * FROM tblAktionen WHERE AktID=?" );
            pst.setInt( 1, action.getId() );
            rs = pst.executeQuery();

            if( rs.next() ) {
                int billingType = rs.getInt( "PauschAdd" );
                if( billingType == 0 ) {
                    billing.setLumpSum( null );
                } else {
                    int lumpSumType = rs.getInt( "PauschSelekt" );
                    BigDecimal actionLumpSum = rs.getBigDecimal( "AktPauschale" );
                    if( lumpSumType == 0 ) { // fixed lump sum
                        billing.setLumpSum( actionLumpSum );
                    } else if( lumpSumType != -1 ) { // user specific lump sum
                        // Passing null keeps the connection open for the second query, and
                        // releasing the first statement here lets the finally block close the
                        // second one.
                        closeAll( null, pst, rs ); // close previous statement
                        pst =
                            con.prepareStatement( "SELECT Pauschale1, Pauschale2, Pauschale3 FROM tblUser WHERE UserUUID = ?" );
                        pst.setString( 1, user.getID().toString() );
                        rs = pst.executeQuery();
                        if( rs.next() ) { // fetch correct lump sum of user
                            // Only n from 1 to 3 names a selected column; e.g. PauschSelekt 2
                            // reads Pauschale2, while any other value makes getBigDecimal throw,
                            // which ends up wrapped.
                            actionLumpSum = rs.getBigDecimal( "Pauschale" + lumpSumType );
                        }
                        billing.setLumpSum( actionLumpSum );
                    } else {
                        billing.setLumpSum( null );
                    }
                }
                // Hourly billing applies unless PauschAdd is exactly 1: 0 bills hourly only, 1
                // bills the lump sum only, and e.g. 2 bills both.
                billing.setHourlyRated( billingType != 1 );
            }
        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, pst, rs );
        }
        return billing;
    }

    @Override
    public void checkForInvalidatedSessions() {
        // Delegates to the server-wide static conti instance.
        ServerUtilities.conti.checkForInvalidatedSessions();
    }

    /**
     * Parses the first Config row and keeps only prefixed keys with the prefix stripped, so
     * "USERVIEWCONFIG_btool=x" comes back as "btool=x". The result is never null: no row, a null
     * or empty Config or an unparsable one all give empty Properties.
     */
    @Override
    public Properties getDefaultUserViewProperties() throws ServerDataException {
        Connection con = null;
        Statement pst = null;
        ResultSet rs = null;
        Properties properties = null;
        try {
            con = hdServerConnector.getConnection( "HDS" );
            pst = con.createStatement();
            rs = pst.executeQuery( SQL_GET_DEFAULTUSERVIEWPROPERTIES );

            if( rs.next() ) {

                String configString = rs.getString( "Config" );
                if( configString != null ) {
                    // Converts with the platform default charset, matching the conversion used
                    // when saving.
                    byte[] bytes = configString.getBytes();
                    if( bytes != null && bytes.length > 0 ) {
                        Properties configProperties = UtilityFunctions.loadConfigProperties( bytes );
                        if( configProperties != null ) {
                            properties = new Properties();
                            Enumeration<?> propertyNames = configProperties.propertyNames();
                            while( propertyNames.hasMoreElements() ) {
                                String key = (String)propertyNames.nextElement();
                                if( key != null && key.startsWith( PREFIX_USERVIEWCONFIG ) ) {
                                    String value = configProperties.getProperty( key );
                                    if( value != null ) {
                                        properties.setProperty( key.substring( PREFIX_USERVIEWCONFIG.length() ), value );
                                    }
                                }
                            }
                        }
                    }
                }

            }

        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, pst, rs );
        }
        return (properties == null ? new Properties() : properties);
    }

    /**
     * Rebuilds the whole Config value: it keeps every non-prefixed key already stored, drops all
     * previously stored prefixed keys, and adds only the whitelisted keys of the input under the
     * prefix. A null input therefore clears all stored view defaults while leaving other options
     * intact.
     */
    @Override
    public void saveDefaultUserViewProperties( Properties properties ) throws ServerDataException {
        PreparedStatement stm = null;
        Statement st = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            if( properties == null ) {
                properties = new Properties();
            }
            Properties targetProperties = new Properties();
            con = hdServerConnector.getConnection( "HDS" );
            st = con.createStatement();
            rs = st.executeQuery( SQL_GET_DEFAULTUSERVIEWPROPERTIES );
            if( rs.next() ) {
                String stringValue = rs.getString( "Config" );
                byte[] configProperties = null;
                if( stringValue != null ) {
                    configProperties = stringValue.getBytes();
                }
                if( configProperties != null && configProperties.length > 0 ) {
                    Properties props = UtilityFunctions.loadConfigProperties( configProperties );
                    if( props != null ) {
                        Enumeration<?> propertyNames = props.propertyNames();
                        while( propertyNames.hasMoreElements() ) {
                            String key = (String)propertyNames.nextElement();
                            if( !key.startsWith( PREFIX_USERVIEWCONFIG ) ) {
                                String value = props.getProperty( key );
                                targetProperties.setProperty( key, value );
                            }
                        }
                    }
                }
            }
            // Releases the read statement before the update is prepared; the connection stays open
            // and is closed in the finally block.
            closeAll( null, st, rs );
            Enumeration<?> propertyNames = properties.propertyNames();
            while( propertyNames.hasMoreElements() ) {
                String key = (String)propertyNames.nextElement();
                if( USERVIEWCONFIG_PROPNAMES.contains( key ) ) {
                    String value = properties.getProperty( key );
                    if( value != null ) {
                        targetProperties.setProperty( PREFIX_USERVIEWCONFIG + key, value );
                    }
                }
            }

            stm = con.prepareStatement( SQL_UPDATE_USERVIEWPROPERTIES );
            // The encoded bytes are turned into a String with the platform default charset before
            // being written.
            stm.setString( 1, new String( UtilityFunctions.getEncodedBytesFromProperties( targetProperties ) ) );
            stm.execute();
        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, stm, null );
        }
    }

    /**
     * Reads the user's Properties bytes by UsrID and saves them as the new defaults once this
     * connection is closed, since saveDefaultUserViewProperties opens its own. If no user row
     * exists the properties stay null, which clears the stored defaults.
     */
    @Override
    public void saveUserPropertiesAsDefault( int userID ) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        Properties properties = null;
        try {
            con = hdServerConnector.getConnection( "HDS" );
            pst = con.prepareStatement( SQL_GET_USERPROPERTIES );
            pst.setInt( 1, userID );
            rs = pst.executeQuery();
            if( rs.next() ) {
                properties = UtilityFunctions.loadConfigProperties( rs.getBytes( "Properties" ) );
            }

        } catch( Exception ex ) {
            throw new ServerDataException( ex );
        } finally {
            closeAll( con, pst, rs );
        }
        saveDefaultUserViewProperties( properties );
    }

    /**
     * Must run before getFieldInformation to include plugin fields; each call appends the current
     * plugin instances to the list.
     */
    public void init() {
        additionalFieldSettings.addAll( ServerPluginManager.getInstance().get( AdditionalFieldSetting.class ) );
    }

}
