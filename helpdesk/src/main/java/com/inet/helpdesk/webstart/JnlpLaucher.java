/*
 * Reads a JNLP XML descriptor over HTTP and launches the application it describes inside the
 * current JVM. parse fetches the document through openStream, picks the base URL, collects jar
 * URLs, applies property entries as system properties, and then records the main class and the
 * argument texts. start must follow parse: it builds a class loader over the collected jars and
 * invokes the static main method with those arguments. Each parse call appends to the jar and
 * argument lists instead of replacing them.
 */
package com.inet.helpdesk.webstart;

import com.inet.lib.util.StringFunctions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JnlpLaucher {

   private URL          baseUrl;

   private List<URL>    jarUrls     = new ArrayList<>();

   /**
    * If start runs before parse, this text is what it tries to load as a class name.
    */
   private String       mainClass   = "No main-class was set in JNLP file.";

   private List<String> arguments   = new ArrayList<>();

   /**
    * Parse the JNLP data from the given URL and collect all required information to launch an application that
    * is described in JNLP.
    *
    * @param url the URL from which the JNLP should be read
    * @throws Exception if something went wrong
    */
   public void parse( @Nonnull URL url ) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory
            .newInstance( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null );

      // Any DOCTYPE declaration makes parsing fail, so the descriptor can never pull in external
      // entities.
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      factory.setIgnoringComments( true );

      DocumentBuilder builder = factory.newDocumentBuilder();

      Document document = builder.parse( new BufferedInputStream( openStream( url, 5000 ) ) );

      Element jnlpElement = document.getDocumentElement();

      baseUrl = url;
      String codeBase = jnlpElement.getAttribute( "codebase" );
      if( !StringFunctions.isEmpty( codeBase ) ) {
         baseUrl = new URL( codeBase );
      }

      // Only the first resources element is read, and only its direct child elements; with no
      // resources element, item(0) is null and the next line throws.
      Node resourcesElement = jnlpElement.getElementsByTagName( "resources" ).item( 0 );
      NodeList resources = resourcesElement.getChildNodes();
      for( int r = 0; r < resources.getLength(); r++ ) {
         Node node = resources.item( r );
         if( node instanceof Element ) {
            Element res = (Element)node;
            switch( node.getNodeName() ) {
               case "jar":
                  String href = res.getAttribute( "href" );
                  if( !StringFunctions.isEmpty( href ) ) {
                     jarUrls.add( new URL( baseUrl, href ) );
                  }
                  break;
               case "property":
                  String key = res.getAttribute( "name" );
                  String value = res.getAttribute( "value" );
                  if( !StringFunctions.isEmpty( key ) ) {
                     // Properties take effect JVM-wide while parsing, before start runs; a missing
                     // value attribute gives an empty string.
                     System.setProperty( key, value );
                  }
                  break;
               default:
                  break;
            }
         }
      }

      Element applicationDescriptorElement = (Element)jnlpElement.getElementsByTagName( "application-desc" ).item( 0 );
      mainClass = applicationDescriptorElement.getAttribute( "main-class" );

      // get all arguments
      NodeList arguments = applicationDescriptorElement.getChildNodes();
      for( int r = 0; r < arguments.getLength(); r++ ) {
         Node node = arguments.item( r );
         if( node instanceof Element ) {
            switch( node.getNodeName() ) {
               case "argument":
                  // An argument's value is the text of its first child node, so an empty argument
                  // element contributes "".
                  node = node.getFirstChild();
                  this.arguments.add( node != null ? node.getNodeValue() : "" );
                  break;
            }
         }
      }
   }

   /**
    * Open an stream to the given url.
    *
    * @param url the url
    * @param timeout to open a connection
    * @return the streams
    * @throws IOException if something went wrong
    */
   @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "URL is opened on client side" )
   private static InputStream openStream( @Nonnull URL url, int timeout ) throws IOException {
      HttpURLConnection con = (HttpURLConnection)url.openConnection();
      int iRedirects = 0;
      for( ;; ) {
         con.setConnectTimeout( timeout );
         con.setReadTimeout( timeout );
         con.setInstanceFollowRedirects( true );

         con.connect();
         int iResponseCode = con.getResponseCode();
         // Codes up to 300, 304, and 400 and above end the loop, so only the other 3xx codes are
         // followed via Location; after five hops the last response is used as it is.
         if( iResponseCode <= 300 || iResponseCode >= 400 || iResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED
               || iRedirects >= 5 ) {
            break;
         }
         String newUrl = con.getHeaderField( "Location" );
         con = (HttpURLConnection)new URL( newUrl ).openConnection();
         iRedirects++;
      }
      // For 4xx and 5xx responses this call throws an IOException.
      return con.getInputStream();
   }

   /**
    * Starts the application by invoking the main method of its main class.
    *
    * @throws Exception when any error occurred.
    */
   public void start() throws Exception {
      // The loader is never closed, so the launched application can keep loading classes from the
      // jars after main returns.
      URLClassLoader classLoader = new URLClassLoader( jarUrls.toArray( new URL[jarUrls.size()] ) );

      Class<?> cls = classLoader.loadClass( mainClass );
      final Method main = cls.getMethod( "main", new Class[]{ String[].class } );

      String[] argumentArray = arguments.toArray( new String[arguments.size()] );
      // The receiver is null because main is static, and the array is wrapped in Object[] so it
      // arrives as the single String[] parameter.
      main.invoke( null, new Object[]{ argumentArray } );
   }
}
