/*
 * Stores translated texts for each plugin in two tables: tblTranslations maps a plugin ID and text
 * key to a numeric translation ID, and tblTranslationTexts holds one text per language for that
 * ID. Reads go through an in-memory cache keyed by plugin ID and text key, and a miss is filled
 * from one query. Writes run their database steps in one transaction and then update or drop the
 * cache entry. A read-write lock lets reads run side by side while saves and deletes run alone.
 */
package com.inet.helpdesk.data;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TranslationTextConnectorImpl implements TranslationTextConnector {

  /**
   * Writers hold the write lock across both the transaction and the cache update, so no reader can
   * see the cache between the two. Readers may fill the same missing entry at the same time, but
   * they load the same rows.
   */
  private final ReadWriteLock lock     = new ReentrantReadWriteLock();
  private final Lock          readLock = lock.readLock();
  private final Lock          writeLock = lock.writeLock();

  private final ConnectionFactory                              connectionFactory;
  /**
   * Maps language ID to text. Maps are copied on the way into the cache and on the way out, so
   * callers never hold a cached map.
   */
  private final MemoryStoreMap<CacheEntryKey, Map<String, String>> cache;

  /**
   * @param connectionFactory Connection factory is required for database interaction
   */
  public TranslationTextConnectorImpl( ConnectionFactory connectionFactory ) {
    if ( connectionFactory == null ) {
      throw new IllegalArgumentException( "connection factory must not be null" );
    }
    this.connectionFactory = connectionFactory;

    this.cache = new MemoryStoreMap<>();
    // Expired entries are reloaded from the database on the next getTranslationTexts miss.
    this.cache.setTimeout( 15 * 60, true );
  }

  @Override
  public void saveTranslationTexts( String pluginID, String textKey, Map<String, String> texts ) throws SQLException {

    try {
      writeLock.lock();

      // If the transaction throws, the cache put below is skipped, so the cache keeps the earlier
      // value.
      DatabaseTransactionUtils.executeAsTransaction( connectionFactory, con -> {
        int translationID = getTranslationID( con, pluginID, textKey );
        if ( translationID < 0 ){
          translationID = createTranslation( con, pluginID, textKey );
        } else {
          // Replaces the whole set: any language missing from texts is dropped. For example,
          // stored {de, en} saved as {en} leaves only en.
          deleteAllTextsReferencedByTranslation( con, translationID );
        }
        insertTranslationTexts( con, translationID, texts );
        return null;
      } );

      // Copied so that later changes to the caller's map do not reach the cache.
      cache.put( CacheEntryKey.of( pluginID, textKey ), new HashMap<>( texts ) );
    } finally {
      writeLock.unlock();
    }

  }

  @Override
  public void saveTranslationText( String pluginID, String textKey, String lang, String value ) throws SQLException {

    try {
      writeLock.lock();

      DatabaseTransactionUtils.executeAsTransaction( connectionFactory, con -> {
        int translationID = getTranslationID( con, pluginID, textKey );
        if ( translationID < 0 ) {
          translationID = createTranslation( con, pluginID, textKey );
        } else {
          // Removes only this language's row; the other languages stay stored.
          deleteTranslationText( con, translationID, lang );
        }
        Map<String, String> texts = new HashMap<>();
        texts.put( lang, value );
        insertTranslationTexts( con, translationID, texts );
        return null;
      } );

      CacheEntryKey cacheKey = CacheEntryKey.of( pluginID, textKey );
      // With no cached entry there is nothing to patch, and the next read loads the new text from
      // the database. A cached map is changed in place while the write lock is held.
      Map<String, String> map = cache.get( cacheKey );
      if ( map != null ) {
        map.put( lang, value );
      }
    } finally {
      writeLock.unlock();
    }

  }

  @Override
  public String getTranslationText( String pluginID, String textKey, String languageID ) throws SQLException {
    return getTranslationTexts( pluginID, textKey ).get( languageID ); // NOSONAR
  }

  @Override
  public Map<String, String> getTranslationTexts( String pluginID, String textKey ) throws SQLException {

    try {
      readLock.lock();

      CacheEntryKey cacheEntryKey = CacheEntryKey.of( pluginID, textKey );
      Map<String, String> cacheEntry = cache.get( cacheEntryKey );
      if ( cacheEntry != null ) {
        // Returns a copy, so the caller can change it without touching the cache.
        return new HashMap<>( cacheEntry );
      }

      // If no translation row matches, the subquery yields nothing and the map stays empty. That
      // empty map is cached too, so an unknown key is not queried again until the entry expires or
      // is saved.
      String sql = "SELECT LanguageID,Text FROM tblTranslationTexts WHERE TranslationID = "//
                   + "(SELECT TranslationID FROM tblTranslations WHERE PluginID = ? AND TextKey = ?)";

      Map<String, String> texts = new HashMap<>();

      // With an invalid connection nothing is cached and the caller gets an SQLException.
      if (connectionFactory.isHelpDeskDatabaseConnectionValid()) {
        try (Connection con = connectionFactory.getConnection();//
             PreparedStatement pstm = con.prepareStatement( sql )) {
          pstm.setString( 1, pluginID );
          pstm.setString( 2, textKey );
          try (ResultSet rs = pstm.executeQuery()) {
            while ( rs.next() ) {
              String languageID = rs.getString( 1 );
              String text = rs.getString( 2 );
              texts.put( languageID, text );
            }
          }
        }
      } else {
        throw new SQLException("No valid Connection");
      }

      cache.put( cacheEntryKey, texts );

      return new HashMap<>( texts );
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public void deleteTranslationTexts( String pluginID, String textKey ) throws SQLException {

    try {
      writeLock.lock();

      // The entry is removed before the database work and under the write lock. If the transaction
      // fails, the next read reloads whatever the database still holds.
      cache.remove( CacheEntryKey.of( pluginID, textKey ) );

      DatabaseTransactionUtils.executeAsTransaction( connectionFactory, con -> {
        int translationID = getTranslationID( con, pluginID, textKey );
        // An unknown key is a no-op.
        if ( translationID >= 0 ){
          // Texts that reference the ID are deleted before the translation row itself.
          deleteAllTextsReferencedByTranslation( con, translationID );
          deleteTranslation( con, translationID );
        }
        return null;
      } );
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Returns -1 when no row matches, and callers test for a negative value. Only the first matching
   * row is read.
   */
  private int getTranslationID( Connection con, String pluginID, String textKey ) throws SQLException {
    String sql = "SELECT TranslationID FROM tblTranslations WHERE PluginID = ? AND TextKey = ?";

    try( PreparedStatement pstm = con.prepareStatement( sql ) ) {
      pstm.setString( 1, pluginID );
      pstm.setString( 2, textKey );

      try( ResultSet rs = pstm.executeQuery() ) {
        if (rs.next()) {
          return rs.getInt( 1 );
        } else {
          return -1;
        }
      }
    }
  }

  private int createTranslation( Connection con, String pluginID, String textKey ) throws SQLException {
    // The condition 1 = 0 yields an empty updatable result set, used only for its insert row.
    // Column 1 (the ID) is left unset, and the method returns column 1 of the row that last()
    // reaches after insertRow.
    String sql = "SELECT TranslationID,PluginID,TextKey FROM tblTranslations WHERE 1 = 0";

    try( Statement stm = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) ) {
      try( ResultSet rs = stm.executeQuery( sql ) ) {
        rs.moveToInsertRow();
        rs.updateString( 2, pluginID );
        rs.updateString( 3, textKey );
        rs.insertRow();
        rs.last();
        return rs.getInt( 1 );
      }
    }
  }

  /**
   * One statement is reused, with one executeUpdate per map entry. An empty map inserts nothing,
   * so saveTranslationTexts with an empty map leaves a translation row with no texts.
   */
  private void insertTranslationTexts( Connection con, int translationID, Map<String, String> texts ) throws SQLException {

    String insertTextSql = "INSERT INTO tblTranslationTexts (TranslationID,LanguageID,Text) VALUES (?,?,?)";

    try( PreparedStatement pstm = con.prepareStatement( insertTextSql ) ){
      for( Map.Entry<String, String> entry : texts.entrySet() ) {
        pstm.setInt( 1, translationID );
        pstm.setString( 2, entry.getKey() );
        pstm.setString( 3, entry.getValue() );
        pstm.executeUpdate();
      }
    }
  }

  private void deleteAllTextsReferencedByTranslation( Connection con, int translationID ) throws SQLException {

    String sql = "DELETE FROM tblTranslationTexts WHERE TranslationID = ?";

    try( PreparedStatement pstm = con.prepareStatement( sql ) ){
      pstm.setInt( 1, translationID );
      pstm.executeUpdate();
    }
  }

  private void deleteTranslationText( Connection con, int translationID, String lang ) throws SQLException {

    String sql = "DELETE FROM tblTranslationTexts WHERE TranslationID = ? and LanguageID = ?";

    try( PreparedStatement pstm = con.prepareStatement( sql ) ){
      pstm.setInt( 1, translationID );
      pstm.setString( 2, lang );
      pstm.executeUpdate();
    }
  }

  private void deleteTranslation( Connection con, int translationID) throws SQLException {

    String sql = "DELETE FROM tblTranslations WHERE TranslationID = ?";

    try( PreparedStatement pstm = con.prepareStatement( sql ) ){
      pstm.setInt( 1, translationID );
      pstm.executeUpdate();
    }

  }

  /**
   * Value key for the cache. Equality covers both fields, and two nulls count as equal, so a fresh
   * instance per lookup finds the entry.
   */
  private static class CacheEntryKey {

    private final String pluginID;
    private final String textKey;

    private CacheEntryKey( String pluginID, String textKey ) {
      this.pluginID = pluginID;
      this.textKey = textKey;
    }

    public static CacheEntryKey of( String pluginID, String textKey ) {
      return new CacheEntryKey( pluginID, textKey );
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // For example, both fields null gives 31 * (31 * 1 + 0) + 0 = 961.
      result = prime * result + ((pluginID == null) ? 0 : pluginID.hashCode());
      result = prime * result + ((textKey == null) ? 0 : textKey.hashCode());
      return result;
    }

    @Override
    public boolean equals( Object obj ) {
      if ( this == obj )
        return true;
      if ( obj == null )
        return false;
      if ( getClass() != obj.getClass() )
        return false;
      CacheEntryKey other = (CacheEntryKey)obj;
      if ( pluginID == null ) {
        if ( other.pluginID != null )
          return false;
      } else if ( !pluginID.equals( other.pluginID ) )
        return false;
      if ( textKey == null ) {
        if ( other.textKey != null )
          return false;
      } else if ( !textKey.equals( other.textKey ) )
        return false;
      return true;
    }

  }

  @Override
  public List<String> getLanguages() throws SQLException {

    // Opens its own connection without the lock, the cache or the validity check. It returns the
    // SprID values in result order.
    try ( Connection conn = connectionFactory.getConnection(); //
          Statement stm = conn.createStatement(); //
          ResultSet rs = stm.executeQuery( "select SprID from tblSprachen" ) ) {

      List<String> langKeys = new ArrayList<>();
      while( rs.next() ) {
        langKeys.add( rs.getString( 1 ) );
      }
      return langKeys;

    }
  }
}
