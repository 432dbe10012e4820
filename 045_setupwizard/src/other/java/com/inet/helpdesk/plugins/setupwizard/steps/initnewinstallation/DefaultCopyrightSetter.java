package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * Setup the default copyright value.
 */
public class DefaultCopyrightSetter
{

  private DatabaseConnectionFactory connectionFactory;

  /**
   * @param connectionFactory the factory for the database connection
   */
  public DefaultCopyrightSetter( DatabaseConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  /**
   * Default copyright value will be taken from the {@link LicenseInfo#getLicensee()}
   * @throws StepExecutionException when there is a problem to update the default copyright value
   */
  public void setDefaultCopyright() throws StepExecutionException
  {
    // The empty-string default means a missing license key still reaches the parser instead of a
    // null.
    String licenseConfig = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LICENSEKEY.getKey(), "" );

    String copyright = null;
    for( LicenseInfo license : (List<LicenseInfo>)(List)new ConfigKeyParser().validate( licenseConfig ) )
    {
      if( license.isValid() )
      {
        copyright = license.getLicensee();
        // The first valid license wins, so with two valid licenses the licensee of the one listed
        // first is used.
        break;
      }
    }
    if( copyright == null )
      copyright = "Firma";

    SetupLogger.LOGGER.info( String.format( "[Copyright] Set the default copyright value to %s", copyright ) );

    // The UPDATE has no WHERE clause, so every row of tblOptionen gets the same value; connection
    // and statement are both closed by the try-with-resources.
    try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration( );
         PreparedStatement statement = connection.prepareStatement( "UPDATE tblOptionen SET Copyright = ?" ) )
    {
      statement.setString( 1, copyright );
      statement.execute( );
    }
    catch( Exception e )
    {
      // Any exception, including one from opening the connection, is reported as a step failure.
      throw new StepExecutionException( "Cannot update tblOptionen", e );
    }
  }
}
