package com.inet.helpdesk.macos;

import com.inet.helpdesk.Startup;
import com.inet.helpdesk.StartupLogger;

import java.net.URI;

import javax.swing.SwingUtilities;

/**
 * A runnable which can be added to the swing queue.
 *
 */
public class OpenLater implements Runnable {

   private final URI           uri;

   private StartupLogger logger;

   /**
    * Set to true while an URI from the helpdesk schema handler is waiting to be opened.
    */
   public static boolean handlerWillFire = false;


   public OpenLater( URI uri, StartupLogger logger ) {
      this.uri = uri;
      this.logger = logger;
      handlerWillFire = true;

   }

   @Override
   public void run() {
      if( Startup.STARTUP != null ) {
         logger.debug( "Opening: " + uri );
         try {
            String query = uri.getQuery();
            String site = uri.toString();
            if( site.startsWith( "helpdesk" ) ) {
               site = "http" + site.substring( "helpdesk".length() );
            }
            if( site.indexOf( "?" ) > 0 ) {
               site = site.substring( 0, site.indexOf( "?" ) );
            }
            if( query != null && !query.isEmpty() ) {
               Startup.STARTUP.setArguments( query.split( "&" ) );
            }
            handlerWillFire = false; // reset the property
            Startup.STARTUP.connect( site, false );
         } catch( Exception e ) {
            logger.error( e );
         } finally {
            handlerWillFire = false;
         }
      } else {
         SwingUtilities.invokeLater( this );
      }
   }

}
