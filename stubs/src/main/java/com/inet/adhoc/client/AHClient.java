// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JPanel;

import com.inet.viewer.SwingReportViewer;

/**
 * The ad hoc client: the wizard, and a viewer for the previews.
 */
public class AHClient extends JPanel {

    private static final long serialVersionUID = 1L;

    private final AHConfig config;

    private final AHWizard wizard;

    private final SwingReportViewer viewer = new SwingReportViewer();

    /**
     * @param config the settings
     */
    public AHClient( AHConfig config ) {
        super( new BorderLayout() );
        this.config = config;
        this.wizard = new AHWizard( config );
        add( wizard, BorderLayout.CENTER );
    }

    /**
     * Starts the wizard: sends the first request to the server.
     */
    public void connect() {
        wizard.executeRequest( config.getReqFactory().createInitRequest( Locale.getDefault() ), wizard.getUpdatePageListener() );
    }

    /**
     * @return the wizard
     */
    public AHWizard getWizard() {
        return wizard;
    }

    /**
     * @return the viewer of the previews
     */
    public SwingReportViewer getViewer() {
        return viewer;
    }
}
