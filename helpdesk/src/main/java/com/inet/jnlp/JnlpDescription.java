/*
 * Collects the parts of a JNLP launch file and serialises them into one XML string. A caller sets
 * the title, codebase, texts, icons, permissions, resources and an application. It can then let
 * prepareDefaultSettings fill in the session suffix, request URL, jnlp.* properties and
 * application arguments from an HTTP request, and finally calls generateJnlpContent. Resources and
 * properties render themselves through JnlpResource with the shared session string. Generating the
 * content empties the property list and the application's argument list, so a second call without
 * refilling them omits both.
 */
package com.inet.jnlp;

import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Generates jnlp contents for a serverside applet definition.
 */
public class JnlpDescription {

    /**
     * Written into each information block; nothing in this class changes it.
     */
    private String vendor = "Example Vendor";

    private final String title;

    private String codebase;
    /**
     * Rendered in insertion order inside the resources element; Property entries are kept in
     * properties and are written after these.
     */
    private List<JnlpResource> resources = new ArrayList<JnlpResource>();
    private List<Property> properties = new ArrayList<Property>();
    private List<String> permissions = new ArrayList<String>();
    private JnlpApplication application;
    /**
     * Maps an OS name, or null for any OS, to a normalised absolute icon URL. Each entry produces
     * its own information block, and a second icon for the same OS replaces the first.
     */
    private Map<String, String> icons = new HashMap<String, String>();
    /**
     * Suffix such as ";jsessionid=..." handed to every resource when it renders its tag; it is
     * null until set.
     */
    private String sessionString;
    private String description;

    private String description_short;
    /**
     * Query parameter keys that prepareDefaultSettings never turns into application arguments.
     */
    private static final String[] PROXY_PARAMS = { "http_server_port", "http_server", "application_context", "context" };
    private static final String[] RUNTIME_PARAMS = { "instance", "timestamp" };

    private boolean offlineAllowed;
    /**
     * Used only for the optional href attribute, together with queryString, which is held already
     * XML-encoded.
     */
    private String requestUrl;
    private String queryString;

    /**
     * When false, the generated jnlp element has no href attribute.
     */
    private boolean requireJnlpUpdated = false;

    /**
     * New JNLP Descriptor.
     * @param title title 
     */
    public JnlpDescription( String title ) {
        this.title = title;
    }

    /**
     * Set the codebase for this jnlp description.
     * 
     * @param codebase codebase
     */
    public void setCodebase( String codebase ) {
        // Guarantees the trailing slash that setIcon relies on when it concatenates relative icon
        // paths; a null codebase fails here with a NullPointerException.
        if( !codebase.endsWith( "/" ) ) {
            codebase += "/";
        }
        this.codebase = codebase;
    }

    /**
     * The current session string to add to generated URLs.
     * 
     * @param sessionString sessionString
     */
    public void setSessionString( String sessionString ) {
        this.sessionString = sessionString;
    }

    /**
     * The description of the application.
     * 
     * @param description description
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * The short description of the application.
     * 
     * @param description_short description_short
     */
    public void setDescriptionShort( String description_short ) {
        this.description_short = description_short;
    }
    
    /**
     * Allow running application without jnlp server.
     * 
     * @param offlineAllowed offlineAllowed
     */
    public void setOfflineAllowed( boolean offlineAllowed ) {
        this.offlineAllowed = offlineAllowed;
    }

    /**
     * An icon for the application.
     * 
     * @param os operating system to use this Icon on. Null is generic.
     * @param icon Path to icon, relative to codebase.
     * @throws MalformedURLException the problem
     */
    public void setIcon( String os, String icon ) throws MalformedURLException {
        URL url = new URL( codebase + icon );
        try {
            url = url.toURI().normalize().toURL();
        } catch( URISyntaxException ex ) {
            // Wraps the URI problem so callers handle a single exception type, keeping the
            // original as its cause.
            throw (MalformedURLException)new MalformedURLException( ex.getMessage() ).initCause( ex );
        }
        icons.put( os, url.toString() );
    }

    /**
     * Set a security privilege
     * 
     * @param tag tag
     */
    public void addPermission( String tag ) {
        permissions.add( tag );
    }

    protected void addResource( JnlpResource res ) {
        resources.add( res );
    }

    public void addProperty( Property property ) {
        properties.add( property );
    }

    public void setApplication( JnlpApplication application ) {
        this.application = application;
    }

    public JnlpApplication getApplication() {
        return application;
    }

    /**
     * Generate the jnlp file contents.
     * 
     * @return the jnlp file contents as String.
     */
    public String generateJnlpContent() {
        StringBuilder b = new StringBuilder();
        b.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
        b.append( "<jnlp codebase=\"" );
        if( codebase != null ) {
            b.append( codebase );
        } 
        
        // href attribute is optional for JNLP format. It is only written if an updated JNLP file is required.
        if (requireJnlpUpdated) {
            b.append( "\" href=\"" );
            if( requestUrl != null) {
                // The request URL is XML-encoded here, while queryString was encoded when it was
                // captured and is therefore appended unchanged.
                b.append( StringFunctions.encodeXML( requestUrl ) );
                
                // append the escaped query string of the request
                if( queryString != null && queryString.length() > 0) {
                    b.append("?").append(queryString);
                }
            }
        } 
        
        b.append("\">\n");
                                
        // Without icons, a single information block without an os attribute is written.
        if( icons == null || icons.size() == 0 ) {
            b.append( "\t<information>\n" );
            writeDefaultInformation( b );
            b.append( "\t</information>\n" );

        } else {

            // each information block contains the basic info and at most one icon
            for( Map.Entry<String, String> entry : icons.entrySet() ) {
                b.append( "\t<information" );
                // A null key, meaning any OS, produces an information element without an os
                // attribute.
                if( entry.getKey() != null ) {
                    b.append( " os=\"" );
                    b.append( entry.getKey() );
                    b.append( "\"" );
                }
                b.append( ">\n" );
                writeDefaultInformation( b );
                if( entry.getValue() != null ) {
                    b.append( "\t\t<icon " ).append( "href=\"" ).append( entry.getValue() ).append( "\" " ).append( "/>\n" );
                }
                b.append( "\t</information>\n" );
            }

        }
        if( permissions.size() > 0 ) {
            b.append( "\t<security>\n" );
            for( String perm : permissions ) {
                // Each permission string is inserted verbatim as markup, for example
                // "<all-permissions/>".
                b.append( "\t\t" ).append( perm ).append( "\n" );
            }
            b.append( "\t</security>\n" );
        }

        // The resources element is left out entirely when there are neither resources nor
        // properties.
        if( resources.size() > 0 || (properties != null && properties.size() > 0) ) {
            b.append( "\t<resources>\n" );

            if( resources.size() > 0 ) {
                for( JnlpResource res : resources ) {
                    b.append( "\t\t" ).append( res.renderResourceTag( sessionString ) ).append( "\n" );
                }
            }

            if( properties != null && properties.size() > 0) {
                // Property must implement JnlpResource, so properties render through the same
                // method and follow the plain resources.
                for( JnlpResource prop : properties ) {
                    b.append( "\t\t" ).append( prop.renderResourceTag( sessionString ) ).append( "\n" );
                }
            }

            b.append( "\t</resources>\n" );
        }

        if( application != null ) {
            b.append( "\t<application-desc main-class=\"" ).append( application.getMainclass() ).append( "\">\n" );
            List<String> arguments = application.getArguments();
            if( arguments.size() > 0 ) {
                for( String arg : arguments ) {
                    // Blank arguments are dropped; the rest are XML-encoded inside argument
                    // elements.
                    if( arg.trim().length() > 0 ) {
                        b.append( "\t\t<argument>" ).append( StringFunctions.encodeXML( arg ) ).append( "</argument>\n" );
                    }
                }
            }
            // Clearing here lets prepareDefaultSettings refill the list for the next request
            // without repeating earlier arguments.
            application.getArguments().clear();
            b.append( "\t</application-desc>\n" );
        } else {
            // With no application set, the file describes a component-only descriptor.
            b.append( "\t<component-desc/>\n" );
        }
        b.append( "</jnlp>\n" );
        properties.clear();
        return b.toString();
    }

    /**
     * Write all default Information Blocks. Are the same for each Information
     * Block except icon(s).
     * 
     * @param b builder
     */
    private void writeDefaultInformation( StringBuilder b ) {
        // Each element is written only when its value is non-null, and the texts are appended as
        // given.
        if( title != null ) {
            b.append( "\t\t<title>" ).append( title ).append( "</title>\n" );
        }
        if( vendor != null ) {
            b.append( "\t\t<vendor>" ).append( vendor ).append( "</vendor>\n" );
        }
        if( description != null ) {
            b.append( "\t\t<description>" ).append( description ).append( "</description>\n" );
        }
        if( description_short != null ) {
            b.append( "\t\t<description kind=\"short\">" ).append( description_short ).append( "</description>\n" );
        }

        if( offlineAllowed ) {
            b.append( "\t\t<offline-allowed/>\n" );
        }
    }

    /**
     * Optional: Prepare some default settings found in most request objects.
     * 
     * @param req The HTTPServletRequest to use these settings from.
     * @param handler The extension for the jnlp pages to parse dynamic
     *            configuration parts
     */
    public void prepareDefaultSettings( HttpServletRequest req, JnlpParameterHandler handler ) {
        // Called with no arguments, getSession returns the current session or creates a new one,
        // so the jsessionid suffix comes from that session.
        HttpSession session = req.getSession();
        if( session != null ) {
            setSessionString( ";jsessionid=" + session.getId() );
        }

        requestUrl = getRequestUrl( req );
        this.queryString = getQueryString( req );
        // This local raw query string, not the encoded field, is what gets parsed below.
        String queryString = req.getQueryString();
        if( queryString != null ) {
            // For jnlp.a=1&foo=bar&instance=7&flag, the result is property jnlp.a=1 and arguments
            // foo=bar and flag, if the handler declines them. The key instance is skipped here but
            // used below for the cookie.
            String[] para = queryString.split( "&" );
            for( String par : para ) {

                // Splitting at the first '=' only keeps '=' inside values, so a=b=c gives key a
                // and value b=c; a bare flag gives an empty value.
                String[] split = par.split( "=", 2 );
                String key = ( split.length >= 1 ? EncodingFunctions.decodeUrlParameter( split[0] ) : "" );
                String value = ( split.length > 1 ? EncodingFunctions.decodeUrlParameter( split[1] ) : "" );
                // jnlp.* parameters become properties rather than arguments.
                if( key.startsWith( "jnlp." ) ) {
                    this.addProperty( new Property( key, value ) );
                } else {
                    // Parameters the handler claims are consumed; the others become application
                    // arguments unless their key is a proxy or runtime key.
                    if( !handler.handleRequestParameter( key, value ) ) {
                        boolean isProxyParam = false;
                        for( String proxyParam : PROXY_PARAMS ) {
                            if( key.equals( proxyParam ) ) {
                                isProxyParam = true;
                                break;
                            }
                        }
                        boolean isRuntimeParam = false;
                        for( String runtimeParam : RUNTIME_PARAMS ) {
                            if( key.equals( runtimeParam ) ) {
                                isRuntimeParam = true;
                                break;
                            }
                        }
                        // Rebuilds the decoded pair, dropping the '=' for empty values, so flag
                        // stays flag and x=1 stays x=1. The application must already be set before
                        // this point.
                        par = key + ( value.length() > 0 ? "=" : "" ) + value;
                        if( !isProxyParam && !isRuntimeParam && par.trim().length() > 0 ) {
                            application.addArgument( par );
                        }
                    }
                }
            }
        }

        // add session information
        String cookieHeader = req.getParameter( "instance" );
        // Falls back to the client cookie of the servlet session only when no instance parameter
        // was given and a current user account ID exists.
        if( StringFunctions.isEmpty( cookieHeader ) && UserManager.getInstance().getCurrentUserAccountID() != null ) {
            cookieHeader = ServletUtils.getSessionClientCookie( req );
        }
        if( !StringFunctions.isEmpty( cookieHeader ) ) {
            // Like the other arguments, this needs the application to be set.
            application.addArgument( "Cookie=" + cookieHeader );
        }
    }

    private String getRequestUrl( HttpServletRequest req ) {
        String url = req.getRequestURL().toString();
        if( url.indexOf( '?' ) > 0 ) {
            // cut off any request parameters if required.
            url = url.substring( 0, url.indexOf( '?' ) );
        }
        if( !url.endsWith( "/" ) ) {
            url += '/';
        }
        return url;
    }

    private String getQueryString( HttpServletRequest req ) {
        String originalQueryString = req.getQueryString();
        if (originalQueryString != null) {
            // Drops a single leading '&' and XML-encodes the rest; a missing query string becomes
            // "", which generateJnlpContent treats as no query.
            if( originalQueryString.startsWith( "&" ) ) {
                originalQueryString = originalQueryString.substring( 1 );
            }
            return StringFunctions.encodeXML( originalQueryString );
        } else {
            return "";
        }        
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl( String requestUrl ) {
        this.requestUrl = requestUrl;
    }

    public boolean isRequireJnlpUpdated() {
        return requireJnlpUpdated;
    }

    /**
     * Enables the href attribute that points back at the captured request URL and query.
     */
    public void setRequireJnlpUpdated( boolean requireJnlpUpdated ) {
        this.requireJnlpUpdated = requireJnlpUpdated;
    }
}
