package srv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.jj.srv.JavaCommand;
import com.inet.usersandgroups.api.UserField;

/**
 * Answers the labels of the fields ("SprachLabels": TextKey and Text of a language; "DialogLabels": LanguageID and
 * Text of a translation key): the rows of its statement, with the labels of the ticket, user and asset field settings laid
 * over them.
 */
public class LabelsCommand extends JavaCommand {

    /**
     * The asset fields of the standard device fields by the keys of their translation keys ("DF_plantnumber" is the asset
     * field "assetnumber").
     */
    private static final Map<String, String> STANDARD_DEVICE_FIELDS = Map.ofEntries( Map.entry( "displayname", AssetFields.FIELD_NAME.getKey() ),
                    Map.entry( "devicetype", AssetFields.FIELD_TYPE.getKey() ), Map.entry( "plantnumber", AssetFields.FIELD_ASSET_NUMBER.getKey() ),
                    Map.entry( "licenseid", AssetFields.FIELD_LICENSE.getKey() ), Map.entry( "costcenter", AssetFields.FIELD_COSTCENTER.getKey() ),
                    Map.entry( "room", AssetFields.FIELD_ROOM.getKey() ), Map.entry( "computername", AssetFields.FIELD_COMPUTERNAME.getKey() ),
                    Map.entry( "serialnumber", AssetFields.FIELD_SERIAL_NUMBER.getKey() ),
                    Map.entry( "invoicenumber", AssetFields.FIELD_INVOICE_NUMBER.getKey() ),
                    Map.entry( "purchasedate", AssetFields.FIELD_PURCHASE_DATE.getKey() ),
                    Map.entry( "warranty", AssetFields.FIELD_WARRANTY.getKey() ), Map.entry( "price", AssetFields.FIELD_PRICE.getKey() ) );

    private final Connection con;

    private final String sql;

    private final String[] columns;

    private String param;

    /**
     * @param con the connection the command runs on
     * @param sql the statement of the installation's labels, with one parameter
     * @param columns the column names of its answer
     */
    public LabelsCommand( Connection con, String sql, String[] columns ) {
        this.con = con;
        this.sql = sql;
        this.columns = columns;
    }

    @Override
    public void setString( int index, String x ) throws SQLException {
        this.param = x;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        Map<String, String> texts = new LinkedHashMap<>();
        try( PreparedStatement pst = con.prepareStatement( sql ) ) {
            pst.setString( 1, param );
            try( ResultSet rs = pst.executeQuery() ) {
                while( rs.next() ) {
                    texts.put( rs.getString( 1 ), rs.getString( 2 ) );
                }
            }
        }
        if( "TextKey".equals( columns[0] ) ) {
            // the label of the asked language, else the default label, else the installation's
            texts.replaceAll( ( key, text ) -> {
                Map<String, String> labels = getLabels( key );
                return labels.getOrDefault( param, labels.getOrDefault( "default", text ) );
            } );
        } else {
            getLabels( param ).forEach( ( language, text ) -> texts.put( "default".equals( language ) ? "en" : language, text ) );
        }
        ArrayList<Object[]> rows = new ArrayList<>();
        texts.forEach( ( key, text ) -> rows.add( new Object[] { key, text } ) );
        ListResultSet theRS = new ListResultSet();
        theRS.setColumns( columns );
        theRS.setColumnTypes( new int[] { Types.VARCHAR, Types.VARCHAR } );
        theRS.setValues( rows );
        return theRS;
    }

    /**
     * @param translationKey the translation key of a field
     * @return the labels by language of the ticket, user or device field with this key ("default" for the fallback); empty if none
     */
    private static Map<String, String> getLabels( String translationKey ) {
        String assetKey = getAssetFieldKey( translationKey );
        if( assetKey != null ) {
            // a device field's labels stand in the settings of its asset field in the inventory
            return AssetFieldSettingsManager.getInstance().getLabels( assetKey );
        }
        GenericFieldSetting setting = getTicketFieldSetting( translationKey );
        if( setting == null ) {
            // a user field's key is "__" and its set id; its labels stand in its field settings, where a label that only
            // repeats the field's key is the name of a field without a translation, not a label
            UserField<?> field = translationKey != null && translationKey.matches( "__\\d+" )
                            ? HDFieldLocator.getUserFieldForSetID( Integer.parseInt( translationKey.substring( 2 ) ) ) : null;
            Map<String, String> labels = field == null ? new HashMap<>() : new HashMap<>( UserFieldSettingsManager.getInstance().getLabels( field.getKey() ) );
            labels.values().removeIf( label -> label.equals( field.getKey() ) );
            return labels;
        }
        return TicketFieldSettingsManager.getInstance().getLabels( setting.getKey() );
    }

    /**
     * @param translationKey the translation key of a field
     * @return the key of the asset field of a device field (Device Field 1-9: "DF_custom1" is the asset field "custom1"; the
     *         standard device fields: {@link #STANDARD_DEVICE_FIELDS}), null if it is no such field's
     */
    public static String getAssetFieldKey( String translationKey ) {
        if( translationKey == null || !translationKey.startsWith( "DF_" ) ) {
            return null;
        }
        String key = translationKey.substring( 3 );
        return AssetFields.isOpenField( key ) ? key : STANDARD_DEVICE_FIELDS.get( key );
    }

    /**
     * @param translationKey the translation key of a field
     * @return the settings of the ticket field with this key, null if no ticket field has it
     */
    public static GenericFieldSetting getTicketFieldSetting( String translationKey ) {
        for( GenericFieldSetting setting : TicketFieldSettingsManager.getInstance().getSettings() ) {
            TicketField<?> field = Tickets.getFieldByKey( setting.getKey() );
            Field old = field == null ? null : HDFieldLocator.getOldDbFieldForNewField( field );
            if( old != null && translationKey != null && translationKey.equals( HDFieldLocator.getTranslationKeyForOldField( old ) ) ) {
                return setting;
            }
        }
        return null;
    }
}
