package srv.automatic;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

/**
 * Utility-Klasse zur Vereinfachung und Bündelung von LDAP-Operationen.
 */
public class LdapUtilities
{
    static final String ACCOUNT_CONTROL = "userAccountControl";

    /**
     * The flag bit inside userAccountControl that marks a disabled account.
     */
    static final int ACCOUNT_DISABLED = 2;
    
    public static final String HIDE_FROM_ADDRESSLISTS = "msExchHideFromAddressLists";
    
    public static final String OPENLDAP_IMAGE_ATTRIBUTE = "jpegPhoto";

    public static final String ACTIVE_DIRECTORY_IMAGE_ATTRIBUTE = "thumbnailPhoto";

    private final static Logger logger = LogManager.getLogger( "Data Import" );

    /**
     * Liefert einen SearchControls mit Setting für SUBTREE_SCOPE
     *
     * @param attr Zu liefernde Eigenschaften
     * @return searchControls.
     */
    public static SearchControls getSearchControls( String[] attr )
    {
        SearchControls sc = new SearchControls();
        sc.setSearchScope( SearchControls.SUBTREE_SCOPE );
        // With null, the returning attributes keep the JNDI default, which returns all of them.
        if( attr != null )
        {
            sc.setReturningAttributes( attr );
        }
        return sc;
    }

    /**
     * Stellt die Verbindung zum LDAP-Server her und liefert einen Kontext
     * in dem dann Anfaragen gestellt werden können.
     *
     * @param ldapConn Informationen über den LDAP-Server
     * @return der Kontext
     * @throws NamingException wenn etwas schief geht
     */
    public static InitialLdapContext getDirContext( LdapConnectionInfo ldapConn ) throws
            NamingException
    {
        String host = ldapConn.getHost();
        String user = ldapConn.getUser();
        int port = ldapConn.getPort();
        String pwd = ldapConn.getDecodedPassword(); //Dekriptieren des Passwortes
        String domaene = ldapConn.getDomaene();
        boolean useSsl = ldapConn.isSsl();

        InitialLdapContext ctx = null;
        Properties envLdap = ConfigurationManager.getInstance().getCurrent().getProperties();

        envLdap.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        envLdap.put( Context.PROVIDER_URL, "ldap://" + host + ":" + port );
        envLdap.put( Context.SECURITY_AUTHENTICATION, "simple" );

        if( domaene != null && domaene.length() != 0 && !user.startsWith("cn=") )
        {
            user = domaene + "\\" + user;
        }
        envLdap.put( Context.SECURITY_PRINCIPAL, user );
        envLdap.put( Context.SECURITY_CREDENTIALS, pwd );

        // Timeout of 5 seconds should be enought
        envLdap.put("com.sun.jndi.ldap.read.timeout", "5000");

        if( useSsl )
        {
            envLdap.put( "java.naming.security.protocol", "ssl" );
        }
        try
        {
            // Any failure of the first bind, not only a rejected login, leads to exactly one retry
            // with the user rewritten as a cn= name. A failure there goes to the caller.
            ctx = new InitialLdapContext( envLdap, null );
        }
        catch( Throwable e )
        {
            // user may already carry the domain prefix here, e.g. CORP\jdoe becomes
            // cn=jdoe,cn=CORP.
            envLdap.put( Context.SECURITY_PRINCIPAL, convertToLdapName( "cn", user ) );
            ctx = new InitialLdapContext( envLdap, null );
        }
        return ctx;
    }

    /**
     * Durchsucht die Root eines DSA nach den Knoten, die von LDAP als ContextName,
     * also Einstiegs-Kontext für Suchen, benutzt werden können soll. Die gefundenen
     * Namen können direkt oder als Relative Distinguished Names in Suchoperationen
     * benutzt werden.
     *
     * @param ctx Verbindungs-Kontext
     * @param defaultSearchContext Optionaler Default-Name
     * @return ContextNamen
     * @throws NamingException bei Fehlern
     */
    public static String[] getSearchContext( DirContext ctx, String defaultSearchContext ) throws NamingException
    {
        // With no default and no matching root attribute, one empty entry is returned.
        String[] result = { "" };
        if( defaultSearchContext != null && defaultSearchContext.length() > 0 )
        {
            // Several defaults are separated by ';'. Inner empty pieces are kept, trailing ones
            // are dropped by split, and each piece is trimmed below.
            result = defaultSearchContext.split( ";" );
        }
        else
        {
            logger.debug( "Generelle Attribute:" );
            // The empty name reads the root entry of the server.
            Attributes gAttrs = ctx.getAttributes( "" );
            NamingEnumeration<String> gEnum = gAttrs.getIDs();
            while( enumerationHasMore(gEnum) )
            {
                String attrName = gEnum.next();
                logger.debug( attrName );
                if( attrName.equalsIgnoreCase( "defaultNamingContext" ) ||
                    attrName.equalsIgnoreCase( "dn" ) ||
                    attrName.equalsIgnoreCase( "distinguishedName" ) )
                {
                    // Only the first value of the attribute is used. If several of these
                    // attributes exist, a later one in enumeration order overwrites the first
                    // entry.
                    String attrValue = ctx.getAttributes( "" ).get( attrName ).get().toString();
                    if( attrValue.indexOf( ';' ) > -1 )
                    {
                        result = attrValue.split( ";" );
                    }
                    else
                    {
                        result[ 0 ] = attrValue;
                    }
                }
            }
            gEnum.close();
        }
        for( int i = 0; i < result.length; i++ )
        {
            result[ i ] = result[ i ].trim();
            logger.debug( (i + 1) + ". SearchContext: " + result[ i ] );
        }
        return result;
    }

    /**
     * hilfsmethode, damit hasMore nicht mehr 3 NamingExceptions verwalten muss
     *
     * @param enumeration der zu prüfende Naming Enumeration
     * @return true, wenn daten vorhanden sind
     */
    public static boolean enumerationHasMore( NamingEnumeration enumeration )
    {
        try
        {
            // An error while advancing counts as the end of the data, so callers silently get
            // fewer results.
            return enumeration.hasMore();
        }
        catch( NamingException ex )
        {
            return false;
        }
    }

    /**
     * Hilfsmethode, um einen Pfad oder einen Domänennamen in einen LDAP-Namen zu
     * überführen, welcher als RDN in Suchoperationen benutzt werden kann.
     *
     * @param attribut frei wählbarer Namensstil
     * @param name der Rohstring
     * @return Formierter String, z.B. "cn=abc,cn=xyz".
     */
    private static String convertToLdapName( String attribut, String name )
    {
        //DNS-Format wird durch Punkte getrennt
        //Pfade durch Backslashes
        if( name == null )
        {
            // A null name yields just the attribute and '=' with no value.
            name = "";
        }
        int idx1 = 0;
        // Dotted names keep their order: a.b.c becomes cn=a,cn=b,cn=c. Dots take precedence, so a
        // name with both dots and backslashes is split only on the dots.
        int idx2 = name.indexOf( '.', idx1 );
        if( idx2 >= 0 )
        {
            //DNS-Format
            StringBuffer sb = new StringBuffer();
            do
            {
                sb.append( attribut ).append( '=' ).append(
                        name.substring( idx1, idx2 ) ).append( ',' );
                idx1 = idx2 + 1;
                idx2 = name.indexOf( '.', idx1 );
            }
            while( idx2 >= 0 );
            sb.append( attribut ).append( '=' ).append(
                    name.substring( idx1 ) );
            return sb.toString();
        }
        else
        {
            //Pfadnamensformat
            idx1 = name.length();
            // Backslash paths are reversed, last segment first: A\B\C becomes cn=C,cn=B,cn=A.
            idx2 = name.lastIndexOf( '\\', idx1 - 1 );
            if( idx2 >= 0 )
            {
                StringBuffer sb = new StringBuffer();
                do
                {
                    sb.append( attribut ).append( '=' ).append(
                            name.substring( idx2 + 1, idx1 ) ).append( ',' );
                    idx1 = idx2;
                    idx2 = name.lastIndexOf( '\\', idx1 - 1 );
                }
                while( idx2 >= 0 );
                sb.append( attribut ).append( '=' ).append(
                        name.substring( 0, idx1 ) );
                return sb.toString();
            }
            else
            {
                //Kein Pfad? Dann wohl nur einfacher Relativer Namen
                return attribut + "=" + name;
            }
        }
    }


    /**
     * Initialisiere StringHashMap mit Namen, die ausgelesen werden sollen
     *
     * @param ht Hashtable
     */
    protected static void initLDAPmainAttributes( StringIntHashMap ht )
    {
        // Keys name the attributes to read. Each is registered with 0, both image attributes
        // included.
        ht.put( "uid", 0 );
        ht.put( "sAMAccountName", 0 );
        ht.put( "cn", 0 );
        ht.put( "sn", 0 );
        ht.put( "givenName", 0 );
        ht.put( "l", 0 );
        ht.put( "dn", 0 );
        ht.put( "distinguishedName", 0 );
        ht.put( "ou", 0 );
        ht.put( "personalTitle", 0 );
        ht.put( "manager", 0 );
        ht.put( "telephoneNumber", 0 );
        ht.put( "office", 0 );
        ht.put( "physicalDeliveryOfficeName", 0 );
        ht.put( "department", 0 );
        ht.put( "mail", 0 );
        ht.put( ACCOUNT_CONTROL, 0 );
        ht.put(HIDE_FROM_ADDRESSLISTS, 0);
        ht.put( OPENLDAP_IMAGE_ATTRIBUTE, 0 );
        ht.put( ACTIVE_DIRECTORY_IMAGE_ATTRIBUTE, 0 );
    }
}
