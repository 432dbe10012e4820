package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.mail.api.SecurityUtils;

import java.util.HashMap;

/**
 * Access to the parameters of a LDAP connection.
 * The HashMap<String, String> is stored as JSON.
 */
@JsonData
public class LdapConnectionInfo extends HashMap<String, String>
{

  /**
   * JSON parsing creates instances through this constructor and then fills the map.
   */
  @SuppressWarnings("unused")
  private LdapConnectionInfo()
  {
    // used by JSON parsing
  }

  /**
   * Create new LDAP connection
   * @param name name of the connection
   */
  public LdapConnectionInfo( String name )
  {
    put( "name", name );
  }

  /**
   * Get the connection status
   * @return connection status
   */
  public DatabaseConfigInfo.Status getStatus()
  {
    if( get( "status" ) == null )
    {
      // Reading the status writes Unknown into the map, so a later JSON export includes it.
      put( "status", DatabaseConfigInfo.Status.Unknown.name() );
    }
    // A stored name that is not a Status constant throws IllegalArgumentException.
    return DatabaseConfigInfo.Status.valueOf( get( "status" ) );
  }

  /**
   * Set the connection status
   * @param status connection status
   */
  public void setStatus( DatabaseConfigInfo.Status status )
  {
    put( "status", status.name() );
  }

  /**
   * Get the name of the connection
   * @return name
   */
  public String getName()
  {
    return get( "name" );
  }

  /**
   * Get the host name
   * @return host name
   */
  public String getHost()
  {
    return get( "host" );
  }

  /**
   * Set the host name
   * @param host the host name
   */
  public void setHost( String host)
  {
    put( "host", host );
  }

  /**
   * Get the default user for the LDAP connection
   * @return  LDAP user
   */
  public String getUser()
  {
    return get( "user" );
  }

  /**
   * Set default user for LDAP connection
   * @param user LDAP user
   */
  public void setUser( String user)
  {
    put( "user", user );
  }

  /**
   * Get the encoded password
   * @return encoded password
   */
  public String getEncodedPassword()
  {
    return get( "password" );
  }

  /**
   * Set the encoded password
   * @param password the encoded password
   */
  public void setEncodedPassword( String password )
  {
    put( "password", password );
  }

  /**
   * Get the decoded password
   * @return decoded password
   */
  public String getDecodedPassword()
  {
    return SecurityUtils.decodePassword( getEncodedPassword() );
  }

  /**
   * Set the password as plain text
   * @param password the plain password
   */
  public void setDecodedPassword( String password )
  {
    // A null password throws NullPointerException; only the encoded form is stored.
    setEncodedPassword( SecurityUtils.encodePassword( password.toCharArray() ) );
  }

  /**
   * Get the default domain for the LDAP connection
   * @return  LDAP domain
   */
  public String getDomaene()
  {
    return get( "domaene" );
  }

  /**
   * Set default domain for LDAP connection
   * @param domaene LDAP domain
   */
  public void setDomaene( String domaene)
  {
    put( "domaene", domaene );
  }

  /**
   * Get the port of the LDAP connection
   * @return default port 0 or port value
   */
  public int getPort()
  {
    String port = get( "port" );
    if( port == null )
    {
      return 0;
    }
    // A missing port gives 0; a non-numeric value throws NumberFormatException.
    return Integer.valueOf( port );
  }

  /**
   * Set the port of the LDAP connection
   * @param port the port
   */
  public void setPort( int port )
  {
    // Stored as text because the map holds only strings.
    put( "port", "" + port );
  }

  /**
   * Flag to know if SSL should be used.
   */
  public boolean isSsl()
  {
    // Anything other than "true", ignoring case, reads as false.
    return Boolean.valueOf( getOrDefault( "ssl", "false" ) );
  }

  public void setSsl(boolean ssl)
  {
    put( "ssl", Boolean.toString( ssl ) );
  }

  public void setSearchContext(String searchContext)
  {
    put("searchContext", searchContext);
  }

  public String getSearchContext()
  {
    // An absent key gives "", but a key stored as null still returns null.
    return getOrDefault("searchContext", "");
  }
}
