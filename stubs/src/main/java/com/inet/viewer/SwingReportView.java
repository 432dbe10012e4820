// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The Swing view of one report. No reporting engine is part of this build, so loading ends with the status
 * {@link #FAILED} and the view says that the report can't be shown.
 */
public class SwingReportView extends JPanel implements ReportView {

    private static final long serialVersionUID = 1L;

    static final String NO_ENGINE = "The reporting engine is not available; the report can't be shown.";

    private final RenderData data;

    private int loadingStatus = NOT_LOADED;

    private boolean drilldownEnabled = true;

    /**
     * @param data where the report comes from
     */
    public SwingReportView( RenderData data ) {
        super( new BorderLayout() );
        this.data = data;
        setName( data.getReportLocation() );
        add( new JLabel( NO_ENGINE, SwingConstants.CENTER ), BorderLayout.CENTER );
    }

    @Override
    public int getLoadingStatus() {
        return loadingStatus;
    }

    @Override
    public RenderData getReportData() {
        return data;
    }

    @Override
    public void refresh() {
        setLoadingStatus( LOADING );
        SwingUtilities.invokeLater( () -> setLoadingStatus( FAILED ) );
    }

    private void setLoadingStatus( int status ) {
        int old = loadingStatus;
        loadingStatus = status;
        firePropertyChange( "LoadingStatus", Integer.valueOf( old ), Integer.valueOf( status ) );
    }

    @Override
    public void setDrilldownEnabled( boolean enabled ) {
        this.drilldownEnabled = enabled;
    }

    @Override
    public Progress print( int fromPage, int toPage, boolean showPrintDialog ) throws ViewerException {
        throw new ViewerException( NO_ENGINE );
    }
}
