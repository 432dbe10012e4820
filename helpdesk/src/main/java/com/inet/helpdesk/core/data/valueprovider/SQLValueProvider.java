/*
 * Supplies selectable entries for one field by reading a value column and a display column from a
 * database table. getData runs a plain SELECT over the configured columns and table on the
 * connection named by db. Each row becomes an Entry tagged with the id from notifyRegisteredId.
 * getDefaultValue reuses getData to find the row whose value matches defaultStringKey.
 */
package com.inet.helpdesk.core.data.valueprovider;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Get entries from an SQL Table.
 */
@InternalApi
public class SQLValueProvider implements ServerValuesConnector.ValueProvider {

   private final String db;

   private final String table;

   /**
    * Stamped on every Entry; as an int field it stays 0 until notifyRegisteredId is called.
    */
   protected int myId;

   private String valueColumn;

   private String displayColumn;

   private String refField;

   private boolean allowsEmptyValue;

   private String defaultStringKey;

   /**
    * Creates a provider that reads the given columns from the given table.
    */
   public SQLValueProvider( String db, String refField, String table, String valueColumn, String displayColumn, boolean allowsEmptyValue, String defaultStringKey ) {
      this.refField = refField;
      this.db = db;
      this.table = table;
      this.valueColumn = valueColumn;
      this.displayColumn = displayColumn;
      this.allowsEmptyValue = allowsEmptyValue;
      this.defaultStringKey = defaultStringKey;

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
      ConnectionFactory connector = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
      ArrayList<Entry> result = new ArrayList<>();
      // The blank entry is added only when the caller asks for it and the field permits an empty
      // value; it comes first, ahead of the table rows.
      if( emptyEntry && allowsEmptyValue ) {
         Entry res = new Entry( myId, "".hashCode(), "", "" );
         result.add( res );
      }
      try( Connection con = connector.getConnection( db ); ) {

         // Column and table names are joined straight into the SQL text and no parameters are
         // bound, so they must be valid identifiers for the target database.
         try( PreparedStatement pst = con.prepareStatement( "SELECT " + valueColumn + ", " + displayColumn + " FROM " + table ); ) {
            try (ResultSet rs = pst.executeQuery();) {
               while( rs.next() ) {
                  // String.valueOf turns a SQL NULL into the text "null", so such a row gets the
                  // key "null" rather than an empty key.
                  String value = String.valueOf( rs.getObject( valueColumn ) );
                  String display = String.valueOf( rs.getObject( displayColumn ) );
                  // The numeric id is the String hash of the value, so two distinct values whose
                  // hashes collide share an id while their string keys stay distinct.
                  Entry res = new Entry( myId, value.hashCode(), value, display);
                  result.add( res );
               }
            }
         }
      } catch( SQLException e ) {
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
      return true;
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
      ArrayList<Entry> list = getData( userAccount, false );
      // No blank entry is requested here, so the list holds table rows only; the first row whose
      // value text equals defaultStringKey wins.
      if( defaultStringKey != null && list != null && list.size() > 0 ) {
         for( Entry entry : list ) {
            if( defaultStringKey.equals( entry.getStringKey() ) ) {
               return entry;
            }
         }
      }
      // Fallback when no default key is set or no row matches.
      return new Entry( myId, "".hashCode(), "", "" );
   }

}
