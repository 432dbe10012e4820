// Stand-in for the platform's report viewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A Swing viewer of reports: a tool bar and a tab for each report view, which shows the pages that the server
 * renders at its report's URL (see {@link SwingReportView}).
 */
public class SwingReportViewer extends JPanel implements ReportViewer {

    private static final long serialVersionUID = 1L;

    private final SwingToolBar toolBar = new SwingToolBar();

    private final JTabbedPane tabs = new JTabbedPane();

    private final List<ReportView> views = new ArrayList<>();

    private final ActionPool actionPool = new ActionPool();

    private final Map<String, CustomPromptEditor> promptEditors = new HashMap<>();

    /**
     * Creates an empty viewer.
     */
    public SwingReportViewer() {
        super( new BorderLayout() );
        add( toolBar, BorderLayout.NORTH );
        add( tabs, BorderLayout.CENTER );
    }

    /**
     * @return the version of the viewer
     */
    public static String getVersion() {
        return "stand-in";
    }

    /**
     * @return the tool bar
     */
    public SwingToolBar getToolBar() {
        return toolBar;
    }

    /**
     * @return the actions of the viewer
     */
    public ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * @param promptName the name of a prompt of the reports
     * @param valueType the type of the prompt's value
     * @param editor the editor of the prompt
     */
    public void setCustomPromptEditor( String promptName, int valueType, CustomPromptEditor editor ) {
        promptEditors.put( promptName + '/' + valueType, editor );
    }

    /**
     * @param data where the report comes from
     * @return a new view, not yet added
     */
    public ReportView createReportView( RenderData data ) {
        return new SwingReportView( data );
    }

    /**
     * @param data where the report comes from
     * @return the new view, added and selected
     */
    public ReportView addNewReportView( RenderData data ) {
        return addNewReportView( data, true );
    }

    /**
     * @param data where the report comes from
     * @param closable true if the user can close the view
     * @return the new view, added and selected
     */
    public ReportView addNewReportView( RenderData data, boolean closable ) {
        ReportView view = createReportView( data );
        addReportView( view, closable );
        return view;
    }

    /**
     * @param view a view to add and select
     */
    public void addReportView( ReportView view ) {
        addReportView( view, true );
    }

    /**
     * @param view a view to add and select
     * @param closable true if the user can close the view
     */
    public void addReportView( ReportView view, boolean closable ) {
        views.add( view );
        Component comp = (Component)view;
        tabs.addTab( comp.getName(), comp );
        tabs.setSelectedComponent( comp );
        view.refresh();
    }

    @Override
    public int getReportViewCount() {
        return views.size();
    }

    @Override
    public ReportView getReportView( int index ) {
        return views.get( index );
    }

    /**
     * @param view the view to select
     */
    public void setCurrentReportView( ReportView view ) {
        if( views.contains( view ) ) {
            tabs.setSelectedComponent( (Component)view );
        }
    }

    /**
     * @param view the view to close
     */
    public void closeReportView( ReportView view ) {
        if( views.remove( view ) ) {
            view.getReportData().stop();
            tabs.remove( (Component)view );
        }
    }

    /**
     * @param index the index of the view to close
     */
    public void closeReportView( int index ) {
        closeReportView( views.get( index ) );
    }

    /**
     * Closes all views.
     */
    public void closeAllReportViews() {
        for( ReportView view : new ArrayList<>( views ) ) {
            closeReportView( view );
        }
    }
}
