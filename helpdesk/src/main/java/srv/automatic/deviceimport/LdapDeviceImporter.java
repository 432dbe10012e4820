/*
 * Imports device records from an LDAP directory into the asset store and maps directory entries to
 * helpdesk user ids. The constructor opens a directory context that is kept in ctxLDAP.
 * replaceOwnKey and doImport each fill an LdapSearchOptions holder and pass it to a private
 * worker, which runs a paged search in each configured search context. If an
 * OperationNotSupportedException occurs before any search has returned, the worker is run once
 * more on a fresh context without the paged-results control. Each entry is identified by its full
 * DN, which also serves as the lookup key for assets created by earlier runs. Both public methods
 * may replace ctxLDAP, and cleanup closes it and sets it to null.
 */
package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import srv.automatic.GeraeteImporter;
import srv.automatic.LdapFormatHandler;
import srv.automatic.LdapUtilities;

/**
 * LDAP Data Importer.
 * In the configuration you define a search path in a LDAP directory. The LDAP Importer will
 * search all elements located under this specific part of the tree. For each element, the Importer will
 * transform the values into a format, supported by the Gerätestammdaten.
 * Each element in a LDAP directory is unique in the directory, we use this information to create the uniqueness key.
 * This class is NOT thread safe!
 */
public class LdapDeviceImporter extends AbstractDeviceImporter
{
  // size of a ldap result page
  // comparable to the 'fetch size' in database queries
  private static final int PAGE_SIZE = 500;

  /**
   * Shared directory context used by every search. It is replaced by a fresh context when a search
   * falls back to unpaged mode, and cleanup sets it to null.
   */
  private InitialLdapContext ctxLDAP = null;

  /**
   * Connection settings are kept so that the unpaged fallback can open a new context with the same
   * parameters.
   */
  private LdapConnectionInfo ldapConn;

  /**
   * Message bundle that supplies the error text for a missing user reference in replaceOwnKey.
   */
  private static final I18nMessages I18N = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources",
      DbDeviceImporter.class);

  /**
   * Connects right away, so a failing directory surfaces here as a NamingException rather than on
   * the first search.
   */
  public LdapDeviceImporter( LdapConnectionInfo ldapConn ) throws NamingException
  {
    this.ldapConn = ldapConn;
    this.ctxLDAP = this.getDirContextInternal( this.ldapConn );
  }

  /**
   * Only the constructor uses this public hook; the fallback paths call
   * LdapUtilities.getDirContext directly.
   */
  public InitialLdapContext getDirContextInternal( LdapConnectionInfo ldapConn ) throws NamingException
  {
    return LdapUtilities.getDirContext( ldapConn );
  }

  /**
   * Builds a map from a foreign key to a user id for each entry of class objKlasse whose
   * normalized userNameAttr value is a key in userHm. The foreign key is the entry's full DN when
   * keyAttr is "dnX", and otherwise each value of keyAttr. Any exception is wrapped in a
   * DeviceImportingException.
   */
  @Override
  public HashMap<String, Integer> replaceOwnKey( HashMap<String, Integer> userHm, String objKlasse, String keyAttr,
                                                 String userNameAttr, String filter ) throws DeviceImportingException
  {
    try
    {
      // All three attribute names must be non-empty. The exception is raised inside the try block,
      // so the outer catch wraps it once more.
      if( keyAttr == null || objKlasse == null || userNameAttr == null || keyAttr.isEmpty() || objKlasse.isEmpty()
          || userNameAttr.isEmpty() )
      {
        throw new DeviceImportingException(
            new IllegalArgumentException( I18N.getMsg( "dataImport.userImport.noUserReference" ) ) );
      }

      // hashmap for the result
      HashMap<String, Integer> newHm = new HashMap<>();
      LdapSearchOptions lso = new LdapSearchOptions();
      lso.ctx = this.ctxLDAP;
      lso.searchContextValues = LdapUtilities.getSearchContext( lso.ctx, filter );
      String[] atts;
      // "dnX" stands for the entry's DN rather than a real attribute. In that case only the user
      // name attribute is requested, and spezDN makes the worker use the DN as the key.
      if( keyAttr.equals( "dnX" ) )
      {
        lso.spezDN = true;
        atts = new String[1];
      }
      else
        atts = new String[2];

      atts[0] = userNameAttr;
      if( !lso.spezDN )
        atts[1] = keyAttr;
      // The search controls limit each returned entry to the attributes in atts.
      lso.sc = LdapUtilities.getSearchControls( atts );
      try
      {
        executeReplaceOwnKey( userHm, newHm, objKlasse, keyAttr, userNameAttr, lso );
      }
      catch( OperationNotSupportedException onse )
      {
        logger.error( onse );
        // A retry is only safe while no search has returned, because newHm may already hold
        // mappings after that. The new context is also stored in ctxLDAP so that later calls and
        // cleanup use it.
        if( lso.searchExecutions == 0 )
        {
          try
          {
            lso.ctx.close();
          }
          catch( Throwable thr )
          {
            // ignore this at this point
          }
          lso.pagedSearch = false;
          lso.ctx = this.ctxLDAP = LdapUtilities.getDirContext( this.ldapConn );
          executeReplaceOwnKey( userHm, newHm, objKlasse, keyAttr, userNameAttr, lso );
        }
        else
          throw onse;
      }

      return newHm;
    }
    catch( Exception exc )
    {
      throw new DeviceImportingException( exc );
    }
  }

  /**
   * Runs the object-class search once for each search context. It page-loops with the server
   * cookie while pagedSearch is set, and adds the mappings to newHm.
   */
  @SuppressFBWarnings( value = "LDAP_INJECTION", justification = "custom ldap query is expected" )
  private void executeReplaceOwnKey( HashMap<String, Integer> userHm, HashMap<String, Integer> newHm, String objKlasse,
                                     String keyAttr, String userNameAttr, LdapSearchOptions lso )
      throws NamingException, IOException
  {
    Attributes attrs = null;
    NamingEnumeration<SearchResult> enumeration = null;
    String userName;
    String fremdKey;
    Attribute attr;
    String addString = null;
    for( String searchContext : lso.searchContextValues )
    {
      // getName() is relative to the search base, so the base is appended to form the full DN,
      // e.g. "cn=PC1" + ",ou=Devices,dc=ex" gives "cn=PC1,ou=Devices,dc=ex". An empty context
      // appends nothing.
      searchContext = removeBlanks( searchContext );
      // Search contexts without text are searched as given, and their entry names get no suffix.
      if( searchContext.length() > 0 )
        addString = "," + searchContext;
      else
        addString = null;
      byte[] cookie = null;
      // The first page request carries no cookie. Later pages reuse the cookie taken from the
      // previous response.
      if( lso.pagedSearch )
        lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, true ) } );
      do
      {
        // search all elements
        enumeration = lso.ctx.search( searchContext, "objectClass=" + objKlasse, lso.sc );
        // The counter rises only after search returns without error. The caller checks it to
        // decide whether the unpaged retry is allowed.
        lso.searchExecutions++;
        // result-objects returned
        // loop over the result
        while( LdapUtilities.enumerationHasMore( enumeration ) )
        {
          fremdKey = null;
          userName = null;
          SearchResult sr = enumeration.nextElement();
          attrs = sr.getAttributes();
          attr = attrs.get( userNameAttr );
          // A name attribute that is missing or has several values leaves userName null before
          // normalization.
          if( attr != null && attr.size() == 1 )
            userName = attr.get().toString();
          userName = GeraeteImporter.normalizeName( userName );
          Integer realUserId;
          // Only entries whose normalized name is a key in userHm produce a mapping. All other
          // entries are skipped silently.
          if( userName != null && (realUserId = userHm.get( userName )) != null )
          {
            // user found - now determine the foreign key
            if( lso.spezDN )
            {
              // Builds the full DN in the same way as executeDoImport does, so that keys match the
              // identifiers of imported assets.
              fremdKey = sr.getName();
              if( addString != null )
                fremdKey += addString;
              if( logger.isDebug() )
              {
                logger.debug(
                    "User mapping: '" + userName + "' -> '" + realUserId + "' ref '" + fremdKey + "'" );
              }
              putKontrolle( newHm, fremdKey, realUserId );
            }
            else
            {
              attr = attrs.get( keyAttr );
              if( attr != null )
              {
                // Every value of a multi-valued key attribute maps to the same user, so one entry
                // can add several keys.
                for( int i = 0; i < attr.size(); i++ )
                {
                  if( logger.isDebug() )
                  {
                    logger.debug( "User mapping: '" + userName + "' -> '" + realUserId + "' ref '"
                                  + attr.get( i ).toString() + "'" );
                  }
                  putKontrolle( newHm, attr.get( i ).toString(), realUserId );
                }
              }
            }
          }
        }
        // A failure while closing the enumeration is ignored so that paging can go on.
        try
        {
          enumeration.close();
        }
        catch( Exception exc )
        {
          // ignore this at this point
        }
        // The loop repeats while a response cookie is present. In unpaged mode the cookie stays
        // null, so each context is searched exactly once.
        if( lso.pagedSearch )
        {
          // get cookie
          Control[] controls = lso.ctx.getResponseControls();
          if( controls != null )
          {
            for( Control control : controls )
            {
              if( control instanceof PagedResultsResponseControl prrc )
              {
                cookie = prrc.getCookie();
              }
            }
          }

          // pass currentCookie to next search
          lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
        }
      }
      while( cookie != null );
    }
  }

  /**
   * Requests nameRef first, unless users are ignored, and then each mapped source column once,
   * without duplicates and without "dnX". The work and the unpaged fallback follow the same
   * pattern as replaceOwnKey.
   */
  @Override
  public List<Map<String, String>> doImport( DataImportJob dataImportJob, HashMap<String, Integer> userHm,
                                             DeviceImportConfigInfo importConfig, String name, String filter,
                                             int newVersID, int gerTyp, MappingHandler mappingHandler, String nameRef, boolean indirekt, RowAddedListener listener ) throws Exception
  {
    ArrayList<MappingHandler.MappedColumn> requiredAttributes = mappingHandler.getListOfColumnsToSelect( new String[0] );
    List<String> attributeNames = new ArrayList<>();
    if( !importConfig.isIgnoreUser() )
    {
      // first handle the user
      attributeNames.add( nameRef );
    }
    for( MappingHandler.MappedColumn attribute : requiredAttributes )
    {
      String colName = attribute.getSourceColumnName();
      // "dnX" is not requested from the server, because its value is taken from the entry's DN.
      if( !attributeNames.contains( colName ) && !"dnX".equals( colName ) )
        attributeNames.add( colName );
    }
    LdapSearchOptions lso = new LdapSearchOptions();
    lso.sc = LdapUtilities.getSearchControls( attributeNames.toArray( new String[attributeNames.size()] ) );
    lso.ctx = this.ctxLDAP;
    lso.searchContextValues = LdapUtilities.getSearchContext( lso.ctx, filter );
    lso.indirekt = indirekt;
    // list for the results
    List<Map<String, String>> result = null;
    try
    {
      result = executeDoImport( dataImportJob, userHm, importConfig, nameRef, lso, requiredAttributes, listener, name,
                                newVersID, importConfig.isIgnoreUser() );
    }
    catch( OperationNotSupportedException onse )
    {
      logger.error( onse );
      // The fallback is allowed only before any search has returned, so that no asset is created
      // or counted twice.
      if( lso.searchExecutions == 0 )
      {
        try
        {
          lso.ctx.close();
        }
        catch( Throwable thr )
        {
          // ignore this at this point
        }
        lso.pagedSearch = false;
        lso.ctx = this.ctxLDAP = LdapUtilities.getDirContext( this.ldapConn );
        result = executeDoImport( dataImportJob, userHm, importConfig, nameRef, lso, requiredAttributes,
                                  listener, name, newVersID, importConfig.isIgnoreUser() );
      }
      else
        throw onse;
    }
    return result;
  }

  /**
   * For each entry it resolves the DN and the owning user, maps the required attributes into a
   * field map, and then either creates or updates the matching asset or, in preview mode, collects
   * the map. It returns the preview rows, or null after a real import.
   */
  @SuppressFBWarnings( value = { "SQL_INJECTION_JDBC", "LDAP_INJECTION" },
                       justification = "internally created statement, custom ldap query is expected" )
  private List<Map<String, String>> executeDoImport( DataImportJob dataImportJob, HashMap<String, Integer> userHm,
                                                     DeviceImportConfigInfo importConfig, String nameRef,
                                                     LdapSearchOptions lso, ArrayList<MappingHandler.MappedColumn> requiredAttributes, RowAddedListener listener, String importName, int newVersID, boolean ignoreUser )
          throws Exception
  {
    String addString = null;
    byte[] cookie;
    Attribute nameAttr;
    Attributes attrs = null;
    NamingEnumeration<SearchResult> enumeration = null;
    List<Integer> userIds = new ArrayList<>();
    int datensatzCount;

    String test;

    String importSourceClass = importConfig.getImportSource();
    int gerType = importConfig.getGerTyp();
    for( String searchContext : lso.searchContextValues )
    {
      searchContext = removeBlanks( searchContext );
      if( searchContext.length() > 0 )
        addString = "," + searchContext;
      else
        addString = null;


      logger.info(  "searchContext: '" + searchContext + "' objectClass '" + importSourceClass + "' Username-Attribut '"
                + nameRef + "'" );

      cookie = null;
      if( lso.pagedSearch )
        lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, true ) } );
      do
      {
        // search all elements
        enumeration = lso.ctx.search( searchContext, "objectClass=" + importSourceClass,
                                      lso.sc );
        lso.searchExecutions++;
        List<Map<String, String>> exampleBuffer = new ArrayList<Map<String, String>>();
        // Preview mode is chosen by passing a listener. It writes nothing to the asset store and
        // suppresses the error log lines.
        boolean isPreviewMode = listener != null;
        // loop over the result
        while( LdapUtilities.enumerationHasMore( enumeration ) )
        {
          // Every entry returned is counted before validation, including entries that are later
          // rejected.
          available++;
          dataImportJob.incrementDataCount();
          SearchResult sr = enumeration.nextElement();
          attrs = sr.getAttributes();

          String dnString = sr.getName();
          if( addString != null )
            dnString = dnString + addString;
          // do not rely on the name to be unique!
          // instead, the entry is identified by the dn compiled from getName() and addString
          nameAttr = ignoreUser ?  null : attrs.get( nameRef );
          // The DN is cut to 250 characters. The cut value is both stored and searched, so it
          // keeps matching the asset from an earlier run.
          if( dnString.length() > 250 )
            dnString = dnString.substring( 0, 250 );
          // When users are ignored, nameAttr is null, so the loop below runs once with a null
          // name.
          datensatzCount = (nameAttr == null) ? 1 : nameAttr.size();
          // An entry is rejected when the name attribute is absent and users are not ignored, or
          // when it has no values.
          if( (ignoreUser ? false : nameAttr == null) || datensatzCount <= 0 )
          {
            if( !isPreviewMode )
              logger.error( "import '" + importName + "': Kein Eintrag für Attribut '" + nameRef + "' in '"
                            + dnString + "'" );
            dataImportJob.incrementErrorsCount();
            continue;
          }
          userIds.clear();
          for( int j = 0; j < datensatzCount; j++ )
          {
            // Indirect imports look up the raw value. Otherwise the value is normalized first, in
            // the same way the keys of userHm were built.
            test = ignoreUser ? null :nameAttr.get( j ).toString();
            if( !lso.indirekt )
              test = GeraeteImporter.normalizeName( test );
            Integer uId = userHm.get( test );
            if( uId != null )
              userIds.add( uId );
          }
          // Each entry must resolve to at least one known user unless users are ignored.
          if( userIds.size() <= 0 && !ignoreUser )
          {
            if( !isPreviewMode )
              logger.error( "import '" + importName + "': Keine User für '" + dnString + "' gefunden" );
            dataImportJob.incrementErrorsCount();
            continue;
          }

          // When several values match users, only the first resolved user id is assigned to the
          // asset.
          Integer userId = ignoreUser ? null : userIds.get( 0 );
          Map<String, String> assetKeyToValue  = new HashMap<>();
          for( int attrIndex = 0; attrIndex < requiredAttributes.size(); attrIndex++ )
          {
            String attrName = requiredAttributes.get( attrIndex ).getSourceColumnName();
            String attrKey = requiredAttributes.get( attrIndex ).getInternalColumnName();
            try
            {
              Attribute someAttr;
              // A "dnX" mapping receives the possibly shortened DN instead of an attribute value.
              if( "dnX".equals( attrName ) )
              {
                assetKeyToValue.put( attrKey , dnString );
              }
              else if( ( someAttr = attrs.get( attrName ) ) != null )
              {
                // can the value contain multiple rows?
                if( !requiredAttributes.get( attrIndex ).allowsMultiRows() || someAttr.size() == 1 )
                {
                  // insert only first entry of attribute
                  assetKeyToValue.put( attrKey, LdapFormatHandler.handleLdapFormatWithDateAsLong( attrName, someAttr.get().toString() ) );
                }
                else
                {
                  // concat multiple attributes as multiline string
                  int countMemo = someAttr.size();
                  // Each value is followed by a newline, so the values "a" and "b" give "a\nb\n".
                  // Single values go through LdapFormatHandler instead.
                  StringBuffer buf = new StringBuffer();
                  for( int n = 0; n < countMemo; n++ )
                  {
                    buf.append( someAttr.get( n ) ).append( '\n' );
                  }
                  assetKeyToValue.put( attrKey, buf.toString() );
                }
              }

              // reduce value to max allowed size
              String value = assetKeyToValue.get( attrKey );
              if( value != null )
              {
                // Values are cut to the column limit. With a limit of 100, a 130-character value
                // keeps its first 100 characters, and a 250-character DN mapped through "dnX" is
                // cut to 100 as well.
                if( value.length() > requiredAttributes.get( attrIndex ).getMaxValueLength() )
                {
                  assetKeyToValue.put( attrKey, value.substring( 0, requiredAttributes.get( attrIndex ).getMaxValueLength() ) );
                }
              }
            }
            catch( Throwable thr )
            {
              // A failure on one attribute is logged, and the remaining attributes of the entry
              // are still mapped.
              logger.error( thr );
            }
          }

          // Entries without the asset name field are counted as missing references instead of
          // errors.
          String name = assetKeyToValue.get( AssetFields.FIELD_NAME.getKey() );
          if( name == null )
          {
            if( !isPreviewMode )
              logger.error( "import '" + importName + "': Daten inkonsistent für '" + dnString + "' - kein username" );
            dataImportJob.incrementMissingReferenceCount();
            continue;
          }

          // in preview mode we need no database access
          if( !isPreviewMode )
          {
            // actually import the values
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
              // The existing asset is found by the pair of import name and DN, which makes
              // repeated imports update the asset instead of duplicating it.
              AssetManager manager = AssetManager.getInstance();
              IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
              AndSearchExpression and = new AndSearchExpression();
              and.add( new SearchCondition( AssetFields.FIELD_IMPORT_NAME.getKey(),SearchCondition.SearchTermOperator.Equals, importName ) );
              and.add( new SearchCondition( AssetFields.FIELD_IMPORTED_FROM_COLUMN.getEntrySearchKey() , SearchCondition.SearchTermOperator.Equals, dnString ) );
              SearchCommand command = new SearchCommand( new SearchExpression[]{ and } );
              Set<GUID> results = searchEngine.simpleSearch( command );
              if( results.isEmpty() )
              {
                // no asset found, create new one
                try
                {
                  MutableAssetData dataToSet = createAssetDataFromData( importName, gerType, assetKeyToValue, dnString, userId, newVersID);
                  // The asset is created, and the row counted as added, only if it carries more
                  // than one field.
                  if( dataToSet.getIncludedFields().size() > 1 )
                  {
                    // The asset is created and counted in both the inherited newImports counter
                    // and the job's added count.
                    manager.createAsset( dataToSet, Collections.emptyList(), true );
                    newImports++;
                    dataImportJob.incrementAddedCount();
                  }
                }catch( Exception exc )
                {
                  HDLogger.error( exc );
                  dataImportJob.incrementErrorsCount();
                }
              }
              else if ( results.size() == 1 )
              {
                try
                {
                  GUID g = results.stream().findFirst().get();
                  // found one, update this one
                  MutableAssetData dataToSet = createAssetDataFromData( importName, gerType, assetKeyToValue, dnString, userId, newVersID );
                  // An archived match is restored before it is updated, so that a re-imported
                  // device becomes active again.
                  if ( manager.getAsset( g ).isArchived() )
                  {
                    // unarchive previously archived asset
                    manager.unarchiveAsset( g );
                  }
                  manager.updateAsset( g, dataToSet, Collections.emptyList(), true );
                  dataImportJob.incrementUpdatedCount();
                  updates++;
                }catch( Exception exc )
                {
                  HDLogger.error( exc );
                  dataImportJob.incrementErrorsCount();
                }
              }
              else if( !isPreviewMode )
              {
                // When the import name and DN match several assets, only a log line is written and
                // none of the counters change.
                HDLogger.error( "more than one device found for unique id: " + dnString );
              }
            }
          }
          else
          {
            // we are in preview mode - collect the data
            exampleBuffer.add( assetKeyToValue );
            // The listener decides when enough preview rows have been collected. Breaking out
            // skips the rest of the page, and the close and return below still run.
            if( listener.finishedWithRowCount( exampleBuffer.size() ) )
            {
              // collected enough elements we should stop processing
              break;
            }
          }
        }
        try
        {
          enumeration.close();
        }
        catch( Exception exc )
        {
          // ignore this at this point
        }
        if( isPreviewMode )
        {
          // Preview returns after the first page and never requests a further page cookie.
          return createEntrys( exampleBuffer, requiredAttributes );
        }
        if( lso.pagedSearch )
        {
          // get cookie
          Control[] controls = lso.ctx.getResponseControls();
          if( controls != null )
          {
            for( Control control : controls )
            {
              if( control instanceof PagedResultsResponseControl prrc )
              {
                cookie = prrc.getCookie();
              }
            }
          }

          // pass currentCookie to next search
          lso.ctx.setRequestControls( new Control[]{ new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
        }
      }
      while( cookie != null );
    }
    // entries are only returned in preview mode
    return null;
  }

  /**
   * Closes the shared context and ignores any failure while doing so. ctxLDAP is null afterwards.
   */
  @Override
  public void cleanup()
  {
    try
    {
      this.ctxLDAP.close();
    }
    catch( Throwable thr )
    {
      // ignore this at this point
    }
    this.ctxLDAP = null;
  }

  /**
   * Holds the search options value to avoid to long parameter list
   */
  private class LdapSearchOptions
  {
    /**
     * Number of searches that returned normally. While it is zero, the unpaged retry is still
     * allowed.
     */
    private int searchExecutions = 0;

    /**
     * Set to false only for the retry, which then sends no paged-results control and searches each
     * context once.
     */
    private boolean pagedSearch = true;

    /**
     * Read only by executeDoImport. When true, user names are looked up without normalization.
     */
    private boolean indirekt = false;

    /**
     * Only used for replaceOwnKey.
     * If {@code true} we do not use a name attribute, but the spezial value "dnX".
     **/
    private boolean spezDN = false;

    /**
     * Context used by the search loops. For the retry it is set to the new context.
     */
    private InitialLdapContext ctx;

    /**
     * Search controls that restrict which attributes the server returns.
     */
    private SearchControls sc;

    /**
     * Search bases derived from the import filter. Each one is searched separately, and its text
     * forms the DN suffix for its entries.
     */
    private String[] searchContextValues;

  }
}
