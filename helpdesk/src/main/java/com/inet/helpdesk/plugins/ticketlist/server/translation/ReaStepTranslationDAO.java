/*
 * Reads, replaces and deletes translated texts of REA steps in tblReaStepTranslation, with at most
 * one row meant per step id and language. Each method obtains its own connection from the factory
 * and closes it through try-with-resources. Text is stored as UTF-8 bytes and the HTML flag as the
 * integer 1 or 0. Every SQLException is rethrown as a PersistenceException carrying
 * SQL_EXECUTION_ERROR.
 */
package com.inet.helpdesk.plugins.ticketlist.server.translation;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ReaStepTranslationDAO
{

  /**
   * Source of every connection used here; no connection is held between calls.
   */
  private final ConnectionFactory connectionFactory;

  ReaStepTranslationDAO( @Nonnull ConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  /**
   * Returns the translation for one step and language, or null when no row matches; only the first
   * row read is used.
   */
  @Nullable
  ReaStepTextVO get( int reaStepId, @Nonnull String language )
  {
    final String sql = "SELECT Content, IsHtml FROM tblReaStepTranslation WHERE ReaID = ? AND Language = ?";
    try(Connection connection = connectionFactory.getConnection();
        PreparedStatement statement = connection.prepareStatement( sql ))
    {
      statement.setInt( 1, reaStepId );
      statement.setString( 2, language );
      try( ResultSet result = statement.executeQuery() )
      {
        if( result.next() )
        {
          // Decoded as UTF-8 to mirror how save encodes the text.
          byte[] content = result.getBytes( 1 );
          // Any nonzero IsHtml counts as HTML, so 1 gives true and 0 gives false.
          return ReaStepTextVO.of( new String( content, StandardCharsets.UTF_8 ), result.getInt( 2 ) != 0 );
        }
        else
        {
          return null;
        }
      }
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Returns the step's languages sorted by the Language column, or an empty list, never null, when
   * the step has none.
   */
  @Nonnull
  List<String> getLanguages( int reaStepId )
  {
    final String sql = "SELECT Language FROM tblReaStepTranslation WHERE ReaID = ? ORDER BY Language";
    try(Connection connection = connectionFactory.getConnection();
        PreparedStatement statement = connection.prepareStatement( sql ))
    {
      statement.setInt( 1, reaStepId );
      try( ResultSet result = statement.executeQuery() )
      {
        List<String> languages = new ArrayList<>();
        while( result.next() )
        {
          languages.add( result.getString( 1 ) );
        }
        return languages;
      }
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  void save( int reaStepId, @Nonnull String language, @Nonnull ReaStepTextVO text )
  {
    try
    {
      // Delete and insert run inside one executeAsTransaction call on a shared connection, so
      // saving replaces the row as a unit.
      DatabaseTransactionUtils.executeAsTransaction( connectionFactory, connection -> {
        // Removing any existing row first keeps a repeated save for the same step and language
        // from adding a second row.
        delete( connection, reaStepId, language );
        final String sql = "INSERT INTO tblReaStepTranslation (ReaID, Language, Content, IsHtml) VALUES (?, ?, ?, ?)";
        try(PreparedStatement statement = connection.prepareStatement( sql ))
        {
          statement.setInt( 1, reaStepId );
          statement.setString( 2, language );
          statement.setBytes( 3, text.getText().getBytes( StandardCharsets.UTF_8 ) );
          statement.setInt( 4, text.hasHtmlContent() ? 1 : 0 );
          statement.executeUpdate();
        }
        // The callback must return a value, and nothing is needed from it.
        return null;
      } );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Opens its own connection outside any transaction; deleting a row that does not exist changes
   * nothing and raises no error.
   */
  void delete( int reaStepId, @Nonnull String language )
  {
    try( Connection connection = connectionFactory.getConnection() )
    {
      delete( connection, reaStepId, language );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Shared by save and the public delete; it leaves SQLException to the caller, which maps it.
   */
  private void delete( @Nonnull Connection connection, int reaStepId, @Nonnull String language ) throws SQLException
  {
    try(PreparedStatement statement = connection.prepareStatement( "DELETE FROM tblReaStepTranslation WHERE ReaID = ? AND Language = ?" ))
    {
      statement.setInt( 1, reaStepId );
      statement.setString( 2, language );
      statement.executeUpdate();
    }
  }
}
