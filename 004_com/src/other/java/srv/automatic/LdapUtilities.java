/*
 * Connects to an LDAP server through JNDI and prepares searches for the data import. getDirContext
 * turns a stored connection record into an InitialLdapContext with simple bind, optionally over
 * SSL, and retries once with a cn= form of the principal if the first bind throws.
 * getSearchContext yields the base names to search under. getSearchControls and enumerationHasMore
 * support the searches and the loops over their results.
 */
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

public class LdapUtilities
{
	private static final Logger logger = LogManager.getLogger("Data Import");

    /**
     * Subtree scope searches the base entry and everything beneath it. With null attrs the
     * returning attributes stay unset, so the JNDI default of returning all attributes applies.
     */
    public static SearchControls getSearchControls(String[] attrs)
    {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        if (attrs != null)
        {
            sc.setReturningAttributes(attrs);
        }
        return sc;
    }

    public static InitialLdapContext getDirContext(LdapConnectionInfo ldapConn)
    throws NamingException
    {
        String host = ldapConn.getHost();
        String user = ldapConn.getUser();
        int port = ldapConn.getPort();
        String pwd = ldapConn.getDecodedPassword();
        String domaene = ldapConn.getDomaene();
        boolean useSsl =  ldapConn.isSsl();
        InitialLdapContext ctx = null;
        // The LDAP keys below are put into the properties of the current configuration, which then
        // serve as the context environment.
        Properties envLdap = ConfigurationManager.getInstance().getCurrent().getProperties();
        
        envLdap.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        envLdap.put(Context.PROVIDER_URL, "ldap://" + host + ':' + port);
        envLdap.put(Context.SECURITY_AUTHENTICATION, "simple");
        // With a domain set, the user becomes DOM\admin. A cn= user is first stripped of its
        // prefix and then rewritten by convertToLdapName, so domain DOM and user cn=admin give
        // cn=admin,cn=DOM.
        if (domaene.length() != 0)
        {
            if (user.startsWith("cn="))
            {
                user = user.substring(3);
                user = domaene + '\\' + user;
                user = convertToLdapName("cn", user);
            }
            else
            {
                user = domaene + '\\' + user;
            }
        }
        envLdap.put(Context.SECURITY_PRINCIPAL, user);
        envLdap.put(Context.SECURITY_CREDENTIALS, pwd);
        // Read timeout in milliseconds, so a server that accepts the connection but never answers
        // does not block the caller forever.
        envLdap.put("com.sun.jndi.ldap.read.timeout", "5000");
        if (useSsl) 
        {
            envLdap.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        try
        {
            ctx = new InitialLdapContext(envLdap, null);
        }
        catch (Throwable e)
        {
            envLdap.put(Context.SECURITY_PRINCIPAL, convertToLdapName("cn", user));
            ctx = new InitialLdapContext(envLdap, null);
        }
        return ctx;
    }
    
    
    
    public static String[] getSearchContext(DirContext ctx, String filter)
    throws NamingException
    {
    	String[] result = { "" };
    	// A filter such as "dc=a,dc=b; ou=x" splits at semicolons and, after the trim below, gives
    	// two base names.
    	if (filter != null && filter.length() > 0) {
    		result = filter.split(";");
    	} 
    	else
    	{
    		logger.debug("Generelle Attribute:");
    		Attributes gAttrs = ctx.getAttributes("");
    		NamingEnumeration<String> gEnum = gAttrs.getIDs();
    		// Scans the context's own attributes (empty name). If several of defaultNamingContext,
    		// dn and distinguishedName are present, the last one seen sets the result, and a value
    		// without a semicolon replaces only the first element. If none is found, the result
    		// stays one empty base name.
    		while (enumerationHasMore(gEnum))
    		{
    			String str = gEnum.next();
    			logger.debug(str);
    			if (str.equalsIgnoreCase("defaultNamingContext")
    					|| str.equalsIgnoreCase("dn")
    					|| str.equalsIgnoreCase("distinguishedName"))
    			{
    				String attrValue = ctx.getAttributes("").get(str).get().toString();
    				if (attrValue.indexOf(';') > (-1))
    				{
    					result = attrValue.split(";");
    				}
    				else
    				{
    					result[0] = attrValue;
    				}
    			}
    		}
    		gEnum.close();
    	}
    	for (int i = 0; i < result.length; i++)
    	{
    		result[i] = result[i].trim();
    		logger.debug((i+1) + ". SearchContext: " + result[i]);
    	}
    	return result;
    }
    
    /**
     * Treats a NamingException from hasMore as the end of the enumeration, so callers can loop
     * without handling it.
     */
    public static boolean enumerationHasMore(NamingEnumeration enumeration)
    {
        try
        {
            return enumeration.hasMore();
        }
        catch (NamingException ex)
        {
            return false;
        }
    }

    /**
     * Splits a name into attribute=value parts joined by commas. Dots take precedence and keep
     * their order, so "a.b.c" gives cn=a,cn=b,cn=c. Only a name without any dot is split at
     * backslashes, right to left, so "DOM\admin" gives cn=admin,cn=DOM. Null counts as empty and
     * yields just "cn=".
     */
    @SuppressWarnings({ "javadoc", "nls" })
    private static String convertToLdapName(String attribut, String name)
    {
        if (name == null)
        {
        	name = "";
        }
        int idx1 = 0;
        int idx2 = name.indexOf('.', idx1);
        if (idx2 >= 0)
        {
	        StringBuffer sb = new StringBuffer();
	
	        do {
	            sb.append(attribut).append('=').append(name.substring(idx1, idx2)).append(',');
	            idx1 = idx2 + 1;
	            idx2 = name.indexOf('.', idx1);
	        } while (idx2 >= 0);
	        sb.append(attribut).append('=').append(name.substring(idx1));
	        return sb.toString();
        }
        else 
        {
            idx1 = name.length();
        	idx2 = name.lastIndexOf('\\', idx1-1);
            if (idx2 >= 0)
            {
                StringBuffer sb = new StringBuffer();
                do {
                    sb.append(attribut).append('=').append(name.substring(idx2+1, idx1)).append(',');
                    idx1 = idx2;
                    idx2 = name.lastIndexOf('\\', idx1-1);
                } while (idx2 >= 0);
                sb.append(attribut).append('=').append(name.substring(0, idx1));
                return sb.toString();
            }
            else
            {
            	return attribut +'='+ name;
            }
        }
 
    }
}
