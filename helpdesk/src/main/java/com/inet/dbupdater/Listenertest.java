/*
 * Shows an update's progress in a Swing window. The constructor builds the frame, opens two
 * connections, and runs an UpdaterCore that moves the first database to a target made from the
 * second connection plus an XML file. It then drops the second database. The object registers
 * itself as listener, so each UpdaterEvent reaches notifyDbUpdate, which updates the label and
 * progress bar. main only constructs the object, so all work runs inside the constructor.
 */
package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.BorderLayout;
import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Test for the Listener
 */
public class Listenertest implements UpdaterListener {

    private static final Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * The label and bar are assigned in the constructor before the listener is registered, so
     * notifyDbUpdate never sees them as null.
     */
    private JLabel lblprogress;

    private JProgressBar progress;

    /**
     * Constructor for progress tests
     */
    public Listenertest() {
        JFrame frame = new JFrame( "progress" );
        frame.setLayout( new BorderLayout() );
        lblprogress = new JLabel();
        frame.add( lblprogress, BorderLayout.CENTER );
        progress = new JProgressBar();
        // The bar stays indeterminate until the first event arrives.
        progress.setIndeterminate( true );
        frame.add( progress, BorderLayout.SOUTH );
        frame.setSize( 500, 100 );
        // Closing the window ends the whole JVM, including an update that is still running.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.setVisible( true );
        DBConnection dbcon = new DBConnection();
        dbcon.setJdbcDriverClass( "com.inet.tds.TdsDriver" );
        dbcon.setJdbcUser( "sa" );
        dbcon.setJdbcPassword( "<password>" );
        dbcon.setJdbcUrl( "jdbc:inetdae7:dbhost.example:1039" );
        dbcon.setDatabaseName( "BIGDB4" );
        dbcon.openConnection( null );

        DBConnection dbcon2 = new DBConnection();
        dbcon2.setJdbcDriverClass( "com.inet.tds.TdsDriver" );
        dbcon2.setJdbcUser( "sa" );
        dbcon2.setJdbcPassword( "<password>" );
        dbcon2.setJdbcUrl( "jdbc:inetdae7:dbhost.example:1039" );
        dbcon2.setDatabaseName( "BIGDB44" );
        dbcon2.openConnection( null );
        try {
            DatabaseInfos databaseInfos = DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( dbcon.getConnection() ), dbcon );
            StateDescription source = new StateDescription( databaseInfos );
            StateDescription target = new StateDescription( new File( "installHD71.xml" ), dbcon.getConnection().getMetaData().getDatabaseProductName() );
            UpdaterCore updaterCore = new UpdaterCore( source, target );
            // The second DatabaseInfos is derived from the type of dbcon2's connection, in the
            // same way as the first.
            DatabaseInfos databaseInfos2 = DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( dbcon2.getConnection() ), dbcon2 );
            source = new StateDescription( databaseInfos );
            // The target combines the second database's infos with the XML file.
            target = new StateDescription( databaseInfos2, new File( "installHD71.xml" ) );
            updaterCore = new UpdaterCore( source, target );
            // The listener is registered before prepare and execute, so any events they send reach
            // notifyDbUpdate.
            updaterCore.addUpdaterListener( this );
            progress.setIndeterminate( true );
            updaterCore.prepare();
            updaterCore.execute();
            // cleanup
            dbcon2.closeConnection();
            // dbcon2 is closed first, and the second database is then dropped through the first
            // connection, which is opened again for the statement.
            dbcon.openConnection( null );
            dbcon.execute( "DROP DATABASE BIGDB44;" );
        } catch( SQLException e ) {
            // An SQLException is only logged; the frame stays open.
            logger.error( e );
        }
    }

    @Override
    public void notifyDbUpdate( UpdaterEvent updateEvent ) {
        // The first event switches the bar to determinate mode.
        progress.setIndeterminate( false );
        // The label reads, for example, "Job 3/10: " followed by the localized job name. With a
        // maximum of 10 and a value of 3, the bar shows 30%.
        lblprogress.setText( "Job " + updateEvent.getCurrentJob() + "/" + updateEvent.getJobCount() + ": " + updateEvent.getCurrentJobName( Locale.getDefault() ) );
        progress.setMaximum( updateEvent.getJobCount() );
        progress.setValue( updateEvent.getCurrentJob() );
        try {
            // Sleeping blocks whichever thread delivered the event for 50 ms per event, which
            // slows the update by that much per step.
            Thread.sleep( 50 );
        } catch( InterruptedException e ) {
            logger.error( e );
        }
    }

    /**
     * Main method for testing
     * 
     * @param args
     *            command line arguments
     */
    public static void main( String[] args ) {
        new Listenertest();
    }
}
