package com.inet.helpdesk.dialogs.reports;

import com.inet.helpdesk.dialogs.reports.i18n.Msg;
import com.inet.helpdesk.dialogs.reports.prompt.KategoriePromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.KundenBlocker;
import com.inet.helpdesk.dialogs.reports.prompt.OrtKundePromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.ResourceIdPromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.UserSelectionBlocker;
import com.inet.helpdesk.dialogs.reports.prompt.UsrIdPromptEditor;
import com.inet.viewer.ReportView;
import com.inet.viewer.SwingReportView;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.SwingToolBar;
import com.inet.viewer.URLRenderData;

import inet.HelpDeskClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Wraps a SwingReportViewer, registers the helpdesk prompt editors, and closes report views whose
 * loading fails.
 */
public class ReportsViewer
{

    private HelpDeskClient hdClient;

    private SwingReportViewer viewer = new SwingReportViewer();

    private Msg msg;

    /**
     * Creates a viewer for the reports.
     * 
     * @param hdClient The actual helpDeskClient.
     * @param msg The messages to translate the Messages.
     */
    public ReportsViewer( HelpDeskClient hdClient, Msg msg )
    {
        this.hdClient = hdClient;
        this.msg = msg;

        // One editor instance is shared by the three user-related prompt names.
        UsrIdPromptEditor upe = new UsrIdPromptEditor( hdClient );
        viewer.setCustomPromptEditor( "Benutzer", 6, upe );
        viewer.setCustomPromptEditor( "Mitarbeiter", 6, upe );
        viewer.setCustomPromptEditor( "UsrID", 6, upe );
        viewer.setCustomPromptEditor( "Kategorie", 11, new KategoriePromptEditor( hdClient ) );
        viewer.setCustomPromptEditor( "GebID", 6, new OrtKundePromptEditor( hdClient, false ) );
        viewer.setCustomPromptEditor( "Ort", 11, new OrtKundePromptEditor( hdClient, true ) );
        viewer.setCustomPromptEditor( "selfUsrID", 6, new UserSelectionBlocker( hdClient ) );
        viewer.setCustomPromptEditor( "selfGebID", 6, new KundenBlocker( hdClient ) );
        viewer.setCustomPromptEditor( "ResID", 6, new ResourceIdPromptEditor( hdClient ) );
        viewer.getActionPool().getViewerAction( 17 ).setEnabled( false );
    }

    /**
     * The listener will cause the report viewer to close if the report could not be loaded successfully.
     * 
     */
    private final PropertyChangeListener reportViewListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
            // Only a LoadingStatus of -1 closes the view; all other values are ignored. The close
            // runs later on the Swing event thread rather than inside this event callback.
            if( evt.getPropertyName().equals( "LoadingStatus" ) )
            {
                if( ( (Number)evt.getNewValue() ).intValue() == -1 )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ReportView view = (ReportView)evt.getSource();
                            // The view is closed only if it is still registered with this viewer.
                            // A view already closed in the meantime is skipped.
                            for( int i = 0; i < viewer.getReportViewCount(); i++ )
                            {
                                if( viewer.getReportView( i ) == view )
                                {
                                    viewer.closeReportView( view );
                                }
                            }
                        }
                    } );
                }
            }
        }
    };

    /**
     * Installs the viewer into the componentPanel of the dialog.
     * 
     * @param centerSplitPane the split pane where to install the viewer.
     */
    public void install( JSplitPane centerSplitPane )
    {
        centerSplitPane.setRightComponent( viewer );
    }

    /**
     * Returns the toolbar of the reportsViewer.
     * 
     * @return the toolbar of the reportViewer.
     */
    public SwingToolBar getToolbar()
    {
        return viewer.getToolBar();
    }

    /**
     * Shows the report with the reportFile.
     * 
     * @param reportFile the file of the report.
     */
    public void showReport( String reportFile )
    {
        String report = buildReportUrl( reportFile, hdClient );

        // check for enouth free memory
        if( viewer.getReportViewCount() > 3 && ( Runtime.getRuntime().maxMemory() < 68000000L ) )
        {
            JOptionPane.showMessageDialog( viewer, msg.getMsg( "maxReportMsg" ), "Information", //$NON-NLS-1$$NON-NLS-2$
                JOptionPane.INFORMATION_MESSAGE );
        }
        else
        {
            SwingReportView view = (SwingReportView)viewer.createReportView( new URLRenderData( report ) );
            // The listener is attached before the view is added, so load status changes are seen
            // from the start.
            view.addPropertyChangeListener( reportViewListener );
            viewer.addReportView( view, true );
        }
    }

    /**
     * Returns the url to the report with the reportFile.
     * 
     * @param reportFile the file of the report.
     * @param hdClient the helpdesk client.
     * @return the reurl to the report with this files.
     */
    public static String buildReportUrl( String reportFile, HelpDeskClient hdClient )
    {
        // reportFile is appended unencoded, followed by the locale and promptonrefresh parameters
        // joined with '&'. The prefix is therefore expected to already open the query string.
        return hdClient.getReportPrefix() + reportFile + "&locale=" + HelpDeskClient.getTranslation( "Locale" ) // $NON-NLS-$
            + "&promptonrefresh=true"; // $NON-NLS-$
    }

}
