package com.inet.helpdesk.core.data.valueprovider;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * {@link ServerValuesConnector.ValueProvider} for values from a simple query
 * returning one key-column and one value-column
 */
@InternalApi
public class KeyValueQueryValueProvider implements ServerValuesConnector.ValueProvider {

   /**
    * Name of the connection requested from ConnectionFactory.getConnection.
    */
   private final String db;

   /**
    * A key resolved through ConnectionFactory.getCommand, not SQL text itself. Only a String
    * result is used as the statement.
    */
   private final String command;

   /**
    * Stays at Java's default of 0 until notifyRegisteredId is called. Entries built before that
    * carry id 0.
    */
   private int myId;

   private String valueColumn;

   private String displayColumn;

   private String refField;

   private boolean allowsEmptyValue;

   /**
    * Compared with each entry's string key in getDefaultValue. Null means there is no default, so
    * an empty entry is returned.
    */
   private String defaultStringKey;

   /**
    * Creates a provider for the given query command and columns.
    */
   public KeyValueQueryValueProvider( String db, String referenceField, String command, String valueColumn, String displayColumn, boolean allowsEmptyValue, String defaultStringKey ) {
      this.refField = referenceField;
      this.db = db;
      this.command = command;
      this.valueColumn = valueColumn;
      this.displayColumn = displayColumn;
      this.allowsEmptyValue = allowsEmptyValue;
      this.defaultStringKey = defaultStringKey;

   }

   /**
    * only the field keys handled in the switch below are supported
    *
    * @param db the db, where the data are located
    * @param refField only the field keys handled in the switch below are supported
    */
   public KeyValueQueryValueProvider( String db, Field refField ) {
      // The enum name is stored so that getFieldKey returns the same key format as the other
      // constructor.
      this.refField = refField.name();
      this.db = db;

      // Any field other than USERDATA_LANGUAGE throws, so no instance exists with its command and
      // columns left unset.
      switch( refField ) {
         case USERDATA_LANGUAGE:
            command = "Sprachen";
            valueColumn = "SprID";
            displayColumn = "Sprache";
            allowsEmptyValue = false;
            defaultStringKey = "xx";
            break;
         default:
            throw new IllegalArgumentException( "KeyValueQueryValueProvider not implemented for field " + refField );
      }
   }

   @Override
   public String getFieldKey() {
      return refField;
   }

   @Override
   public void notifyRegisteredId( int yourId ) {
      myId = yourId;
   }

   @Override
   public ArrayList<Entry> getData( UserAccount user, boolean emptyEntry ) throws ServerDataException {
      // The factory is looked up on every call instead of being cached in a field.
      ConnectionFactory connector = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
      ArrayList<Entry> result = new ArrayList<>();
      // The empty entry is added only when the caller asks for it and this provider allows it. It
      // is always the first element.
      if( emptyEntry && allowsEmptyValue ) {
         Entry res = new Entry( myId, EMPYT_VALUE_ID, "", "" );
         result.add( res );
      }
      // try-with-resources closes the result set, statement and connection in reverse order, also
      // when an exception is thrown.
      try( Connection con = connector.getConnection( db ); ) {
         Object commandObject = connector.getCommand( command );
         // When the command is not a String, the result is null instead of a list, which also
         // drops any empty entry already added. getDefaultValue checks for this.
         if (!(commandObject instanceof String)) {
            return null;
         }
         try (PreparedStatement pst = con.prepareStatement( commandObject.toString() ); ) {
            try (ResultSet rs = pst.executeQuery();) {
               while( rs.next() ) {
                  // String.valueOf turns a SQL NULL into the text "null", so such a row gets the
                  // key "null" rather than a null key.
                  String value = String.valueOf( rs.getObject( valueColumn ) );
                  String display = String.valueOf( rs.getObject( displayColumn ) );
                  // The id is the String hash of the value, so the same value gets the same id on
                  // every read. Different values can still share a hash, so the string key is what
                  // identifies a row.
                  Entry res = new Entry( myId, value.hashCode(), value, display);
                  result.add( res );
               }
            }
         }
      } catch( SQLException e ) {
         // Every SQLException, from opening the connection to reading rows, is wrapped so callers
         // only handle ServerDataException.
         throw new ServerDataException( e );
      }
      return result;
   }

   /**
    * Only one Value
    */
   @Override
   public boolean allowMultipleValues() {
      return false;
   }

   /**
    * Only one Value
    */
   @Override
   public boolean allowCustomValues() {
      return false;
   }

   @Override
   public boolean hasData( UserAccount user ) throws ServerDataException {
      return true; // could also check database for values...
   }

   /**
    * Get the default selected value. This is not necessary the first in a list.
    * 
    * @param userAccount the current user
    * @return the value or an empty entry, if there is no default value.
    * @throws ServerDataException if the value can not be read
    */
   @Override
   public Entry getDefaultValue( UserAccount userAccount ) throws ServerDataException {
      // Reads without the empty entry, so only real database values can match the default key.
      ArrayList<Entry> list = getData( userAccount, false );
      // The list can be null when the command could not be resolved to a String.
      if( defaultStringKey != null && list != null ) {
         for( Entry entry : list ) {
            if( defaultStringKey.equals( entry.getStringKey() ) ) {
               return entry;
            }
         }
      }
      // Fallback with the same id and empty keys as the optional empty entry in getData.
      return new Entry( myId, EMPYT_VALUE_ID, "", "" );
   }

}
