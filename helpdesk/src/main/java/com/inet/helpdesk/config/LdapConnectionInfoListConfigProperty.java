/*
 * Builds the configuration list of LDAP connections: getObjectListValue turns either the pending
 * edited rows or the stored JSON map into string maps for the UI, and checks each connection with
 * a background thread. convertToEntry and convertToHashmap translate between those maps and
 * LdapConnectionInfo objects and keep the two port fields in step with the ssl flag. convertToMap
 * turns edited rows back into a storable map. getRowAction describes the "add connection" dialog,
 * whose field names match the map keys used by the converters.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import srv.automatic.LdapUtilities;

/**
 * List property for the configuration of LDAP connections.
 */
@JsonData
public class LdapConnectionInfoListConfigProperty extends ItemListConfigProperty
{

  /**
   * Action to test a new connection
   */
  private static final String ACTION_TEST_LDAP_NEW = "helpdesk.db.testldap.new";

  /**
   * Port numbers shown only as placeholders in the two port fields of the new-connection dialog;
   * they are never written into an entry.
   */
  private static String DEFAULT_LDAP = "389";
  private static String DEFAULT_LDAPS = "636";

  /**
   * Build the property
   *  @param settings the current settings
   * @param translator the translator
   */
  public LdapConnectionInfoListConfigProperty(ConfigStructureSettings settings, Translator translator)
  {
    // The row action is built once per construction, so the dialog's preset ssl and port values
    // come from the settings at that moment.
    super( 0, HDConfigKeys.LDAP_CONNECTION_INFOS.getKey(), "LDAP_CONNECTION_INFOS", getObjectListValue( settings ),
           translator.translate( "ldapconfigs.add.new" ),
           new ConfigRowAction[]{getRowAction( settings, translator )} );
  }

  /**
   * Returns either the pending edited rows as a HashMap array or the stored connections as an
   * ArrayList of maps. Pending rows win over the stored value. Outside filter mode every row is
   * marked Invalid first and then connection checks are started, so a row keeps Invalid unless its
   * check succeeds within the shared time limit.
   */
  static Object getObjectListValue(ConfigStructureSettings settings)
  {
    HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS, HashMap[].class );
    List<Thread> checkingThreads = new ArrayList<>();

    if (changedValue != null)
    {
      for ( HashMap<String, String> account : changedValue )
      {
        setPortForDatabase( account );
        LdapConnectionInfo info = convertToEntry( account );
        account.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
        if( !settings.isFilter() )
        {
          createAndStartConnectionCheckingThreadAndAddItToTheList(account, info, checkingThreads) ;
        }
      }
      // Waiting only after all threads have started lets the checks run in parallel rather than
      // one after another.
      if( !settings.isFilter() )
      {
        waitForCheckingThreadsToBeDone(checkingThreads);
      }
      return changedValue;
    }

    String valueStr = settings.getValue( HDConfigKeys.LDAP_CONNECTION_INFOS );
    // The stored value is a JSON object of connection infos keyed by id; the keys are dropped here
    // and only the values become rows.
    LdapConnectionInfoMap ldapConnList = new Json().fromJson( valueStr, LdapConnectionInfoMap.class );
    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    List<LdapConnectionInfo> list = ldapConnList.entrySet().stream().map( e -> e.getValue() ).collect( Collectors.toList() );
    for( LdapConnectionInfo info : list )
    {
      HashMap<String, String> entry = convertToHashmap(info);
      // Unlike the edited-rows branch, the status key is only added to stored rows when not
      // filtering.
      if( !settings.isFilter() )
      {
        entry.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
        createAndStartConnectionCheckingThreadAndAddItToTheList(entry, info, checkingThreads) ;
      }
      result.add( entry );
    }
    if( !settings.isFilter() )
    {
      waitForCheckingThreadsToBeDone(checkingThreads);
    }
    return result;
  }

  /**
   * Shares one 3000 ms budget across all threads instead of 3 s per thread. Example: if the first
   * join returns after 1200 ms, the next join may wait at most about 1800 ms. Once the budget is
   * used up, the remaining threads are only interrupted.
   */
  private static void waitForCheckingThreadsToBeDone(List<Thread> checkingThreads)
  {
    // wait at most 3 seconds in total for all checks
    long restZeit = 3000;
    long startingToWaitTime = System.currentTimeMillis();
    for (Thread t : checkingThreads)
    {
      long now = System.currentTimeMillis();
      restZeit -= now - startingToWaitTime;
      startingToWaitTime = now;
      if( restZeit <= 0 )
      {
        t.interrupt();
      }
      else
      {
        try
        {
          t.join( restZeit );
          // Interrupting a connection attempt may not stop a blocking naming call, so the thread
          // can keep running after this returns.
          if( t.isAlive() )
          {
            t.interrupt();
          }
        }
        catch (InterruptedException e)
        {
          HDLogger.error( e );
        }
      }
    }
    // Clearing under the same lock the checker threads use means a late thread no longer finds
    // itself in the list and cannot write a status into a map the caller already holds.
    synchronized( checkingThreads )
    {
      checkingThreads.clear();
    }
  }

  private static void createAndStartConnectionCheckingThreadAndAddItToTheList(HashMap<String, String> account, LdapConnectionInfo info, List<Thread> checkingThreads)
  {
    // The check counts as successful only if a directory context can be opened and the root
    // attributes read; any NamingException gives Invalid.
    Thread checkingThread = new Thread( () -> {
      String status;
      try
      {
        // try to connect
        LdapUtilities.getDirContext( info ).getAttributes( "" );
        status = DatabaseConfigInfo.Status.Valid.name();
      }
      catch( NamingException exc )
      {
        HDLogger.debug( exc );
        status = DatabaseConfigInfo.Status.Invalid.name();
      }
      synchronized( checkingThreads )
      {
        // A status is only written while the waiting method still tracks this thread, which is
        // what stops late results from appearing after the wait.
        if( checkingThreads.contains( Thread.currentThread() ) )
        {
          account.put( "status", status );
        }
      }
    }, "connectionChecker" + (checkingThreads.size()+1) );
    // Daemon threads that outlive the wait do not keep the JVM from exiting.
    checkingThread.setDaemon( true );
    synchronized( checkingThreads )
    {
      checkingThreads.add(checkingThread);
    }
    checkingThread.start();
  }

  /**
   * Copies all stored keys, then replaces the port with two UI fields: only the field matching the
   * ssl mode gets the port, and only when it is positive. Example: ssl true with port 636 gives
   * portldap "" and portldaps "636". The password is put as the decoded value. isNewlyCreated
   * "false" keeps the name field disabled through the dialog condition.
   */
  private static HashMap<String, String> convertToHashmap( LdapConnectionInfo info )
  {
    HashMap<String, String> result = new HashMap<>();
    result.putAll( info );
    result.put( "portldap", "" );
    result.put( "portldaps", "" );
    if( info.getPort() > 0 )
    {
      result.put( portFieldForDatabase( info.isSsl() ), "" + info.getPort() );
    }
    result.put( "password", info.getDecodedPassword() );
    result.put( "isNewlyCreated", "false" );
    return result;
  }

  /**
   * Each call creates new random UUID keys, so keys do not stay the same from one save to the
   * next.
   */
  public static LdapConnectionInfoMap convertToMap( HashMap<String, String>[] result)
  {
    LdapConnectionInfoMap map = new LdapConnectionInfoMap();
    for ( HashMap<String, String> ldapEntry : result )
    {
      LdapConnectionInfo info = convertToEntry( ldapEntry );
      map.put( UUID.randomUUID().toString(), info );
    }
    return map;
  }

  /**
   * Missing keys become empty strings. A user such as CORP\jdoe with an empty domaene is split
   * into domaene CORP and user jdoe, and both parts are written back into the map as well. Only
   * the port field matching the ssl flag is read. Both fields are then blanked and the active one
   * is refilled only with a positive integer. Example: ssl false, portldap "10389" gives port
   * "10389" and portldap "10389"; portldap "0" or "abc" leaves both fields empty and the info port
   * unset.
   */
  static LdapConnectionInfo convertToEntry( HashMap<String, String> ldapEntry )
  {
    LdapConnectionInfo info = new LdapConnectionInfo( ldapEntry.get( "name" ) == null ? "" : ldapEntry.get( "name" ) );
    info.setUser( ldapEntry.get( "user" ) == null ? "" : ldapEntry.get( "user" ) );
    info.setHost( ldapEntry.get( "host" ) == null ? "" : ldapEntry.get( "host" ) );
    boolean ssl = isSsl( ldapEntry );
    info.setSsl( ssl );
    info.setDomaene( ldapEntry.get( "domaene" ) == null ? "" : ldapEntry.get( "domaene" ) );
    if( (info.getDomaene() == null || info.getDomaene().isEmpty()) && info.getUser() != null && info.getUser().contains( "\\" ) )
    {
      String domaene = info.getUser().substring( 0, info.getUser().indexOf( '\\' ) );
      String user = info.getUser().substring( info.getUser().indexOf( '\\' ) + 1 );
      info.setDomaene( domaene );
      info.setUser( user );
      ldapEntry.put( "user", user );
      ldapEntry.put( "domaene", domaene );
    }
    String password = ldapEntry.get( "password" ) == null ? "" : ldapEntry.get( "password" );
    info.setDecodedPassword( password );

    String p = ldapEntry.get( portFieldForDatabase( ssl ) );
    p = (p == null ? "" : p);
    ldapEntry.put( "portldap", "" );
    ldapEntry.put( "portldaps", "" );
    // Treats the literal text "null" like an empty value, since it is what a null port can turn
    // into once converted to text.
    if( p != null && !p.equals( "null" ) && !p.trim().isEmpty() )
    {
      try
      {
        int portInt = Integer.valueOf( p );
        if( portInt > 0 )
        {
          ldapEntry.put( "port", p );
          ldapEntry.put( portFieldForDatabase( ssl ), p );
          info.setPort( portInt );
        }
      }
      catch( NumberFormatException e )
      {
        // invalid port, keep the default
      }
    }
    // A status is only parsed when the map carries the key, and it must then be a Status constant
    // name.
    info.setSearchContext( ldapEntry.getOrDefault( "searchContext", "" ) );
    if (ldapEntry.containsKey( "status" ))
    {
      info.setStatus( DatabaseConfigInfo.Status.valueOf( ldapEntry.get( "status" ) == null ? "" : ldapEntry.get( "status" ) ) );
    }
    return info;
  }

  /**
   * Copies the port of the active field into "port" when ssl is present and the field holds
   * something other than null or the text "null". Example: ssl "true", portldaps "636" sets port
   * "636". Rows without an ssl key stay unchanged.
   */
  static void setPortForDatabase(HashMap<String, String> account)
  {
    if( account.get( "ssl" ) != null )
    {
      String portField = portFieldForDatabase( isSsl( account ) );
      if( portField != null )
      {
        if( account.get( portField ) != null )
        {
          String portString = account.get( portField );
          if( !"null".equals( portString.trim() ) )
          {
            account.put( "port", portString );
          }
        }
      }
    }
  }

  /**
   * Missing ssl means plain LDAP; any value other than a case-insensitive "true" is also false.
   */
  private static boolean isSsl(HashMap<String, String> account)
  {
    return Boolean.valueOf( account.getOrDefault( "ssl", "false" ) );
  }

  private static String portFieldForDatabase(boolean ssl)
  {
    if( ssl )
    {
      return "portldaps";
    }
    else
    {
      return "portldap";
    }
  }

  /**
   * Describes the add-connection dialog: one group with a test-connection action, name editable
   * only while isNewlyCreated is "true", and exactly one port field visible depending on ssl. The
   * property list is filled after the row action is created; the row action still sees the entries
   * because the map holds the same list object.
   */
  private static ConfigRowAction getRowAction(ConfigStructureSettings settings, Translator translator)
  {
    ConfigAction action = new ConfigAction( "ldapconfig.new", translator.translate( "AddLdapConnection" ) );
    ConfigCategory category = new ConfigCategory( 0, "ldapconfig.new", translator.translate( "LDAPverbindung" ), "new-ldapconfig" );

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "ldapconfig.new.group", "",
                                                 new ConfigAction( ACTION_TEST_LDAP_NEW,
                                                                   translator.translate( ACTION_TEST_LDAP_NEW ) ) ) );

    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put( "ldapconfig.new.group", propertyList );

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConditionGenerator g = new ConditionGenerator();
    conditions.add( g.enableActionFor( g.createCondition().property( "isNewlyCreated" ).equals().value( "true" ), "name" ) );

    ConfigCondition isLdap = g.createCondition().property( "ssl" ).equals().value( "false" );
    ConfigCondition isLdaps = g.createCondition().property( "ssl" ).equals().value( "true" );

    conditions.add( g.visibleActionFor( isLdap, "portldap" ) );
    conditions.add( g.visibleActionFor( isLdaps, "portldaps" ) );

    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );

    propertyList.add( propWith( "SimpleText", translator.translate( "DBName" ), "name", "" ) );

    // The ldap type select stores "false" or "true", which match the ssl values the visibility
    // conditions compare against.
    propertyList.add( new SelectConfigProperty( 123, "ssl", "SimpleText", translator.translate( "ldapType" ), String.valueOf(settings.getValue("ssl")), null, new ArrayList<LocalizedKey>(){{
      add( new LocalizedKey( "false", "LDAP" ) );
      add( new LocalizedKey( "true", "LDAPS (SSL)" ) );
    }} ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "LdapHost" ), "host", "" ) );
    propertyList.add( propWith( "FixNumber", translator.translate( "Port" ), "portldap", settings.getValue("portldap"), DEFAULT_LDAP ) );
    propertyList.add( propWith( "FixNumber", translator.translate( "Port" ), "portldaps", settings.getValue("portldaps"), DEFAULT_LDAPS ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "Benutzername" ), "user", "" ) );
    propertyList.add( propWith( "Password", translator.translate( "Passwort" ), "password", "" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "Domaene" ), "domaene", "" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "ldap.searchContext" ), "searchContext", "", translator.translate( "ldap.searchContext.example" ) ) );
    // New rows carry isNewlyCreated "true", which keeps their name editable until convertToHashmap
    // reloads them as "false".
    propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );
    return rowAction;
  }

  /**
   * Without a placeholder.
   */
  private static ConfigProperty propWith(String type, String label, String keyName, String value)
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }

  /**
   * The placeholder is shown in an empty field, for example the default ports.
   */
  private static ConfigProperty propWith(String type, String label, String keyName, String value, String placeholder)
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, placeholder );
  }
}
