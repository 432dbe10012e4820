package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicator;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.guilib.AsyncCallback;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.viewer.ReportView;
import com.inet.viewer.ReportViewer;
import com.inet.viewer.SwingReportViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * Render a report into the current ad hoc report viewer.
 */
public class RenderStoredAction extends BaseAdhocAction {

  /**
   * These two are created on the first render and reused for every later render by this action
   * instance.
   */
  private ReportView ahReportView;
  private AdHocRenderData adHocRenderData;
  private final ClientLogger logger;

  /**
   * Creates a new instance of RenderStoredAction.
   */
  @Inject
  public RenderStoredAction( CustomizableTab chooser, PluginDataUpdatable dataUpdater, JsonRpcClient rpc, HelpdeskComponentProvider provider, Locale userLocale, ClientLogger logger ) {
    super( chooser, dataUpdater, rpc, provider, userLocale );
    this.logger = logger;
  }

  /**
   * Opens an ad hoc report viewer with the selected report rendered into.
   *
   * @param reportID identify of selected report.
   */
  @Override
  public void actionPerformedOnReport( final Integer reportID ) {

    // activate the viewer tab, if not activated
    if( !( getChooser().getCurrentComponent() instanceof SwingReportViewer ) ) {
      // The viewer check is repeated below, because the default component need not be a
      // SwingReportViewer.
      getChooser().displayDefaultComponent();
    }

    final SwingReportViewer targetViewer;
    if( getChooser().getCurrentComponent() instanceof SwingReportViewer ) {
      targetViewer = (SwingReportViewer)getChooser().getCurrentComponent();
    } else {
      targetViewer = null;
    }

    if( targetViewer == null ) {
      logger.error( "Cannot render report, missing viewer to render to.", "RenderStoredAction" );
      return;
    }

    // The recent layout is recorded before either request is sent.
    setRecentLayout( reportID );

    // pre-render request before executing render page
    final IRequestFactory factory = new RequestFactory();
    IRequest request = factory.createPageRequest( PageType.Report, PageType.Next, new NumberVO( reportID ), false );
    // The first request is flagged for pre-rendering and runs under "ACTION_SHOW". The real render
    // request is a second, unflagged request for the same page, sent only from this request's
    // callback.
    request.getProperties().put( "KEY_PRE_RENDER", new XMLSerializableBoolean( true ) );

    executeRequest( request, new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        IRequest request =
            factory.createPageRequest( PageType.Report, PageType.Next, new NumberVO( reportID ), false );
        executeRequest( request, new RenderCallBack( targetViewer ), PageType.Report.name() );
      }
    }, "ACTION_SHOW" );
  }

  /**
   * Show the rendered viewer page.
   */
  private class RenderCallBack implements ActionListener {

    private final SwingReportViewer targetViewer;

    private RenderCallBack( SwingReportViewer targetViewer ) {
      this.targetViewer = targetViewer;
    }

    public void actionPerformed( ActionEvent e ) {

      // On the first render, the render data and view are created. If adding the view raised the
      // viewer's view count, the new view is in place and nothing else is done. Otherwise the
      // refresh path below runs.
      if( adHocRenderData == null || ahReportView == null ) {
        IRequestHandler rHandler = getAHConfig().getReqHandler();
        IRequestFactory rFactory = getAHConfig().getReqFactory();

        AdHocRenderDataCommunicator com =
            new AdHocRenderDataCommunicatorImpl( rHandler, rFactory );
        adHocRenderData = new AdHocRenderData( com );

        // check if the new view is added
        int countBefore = targetViewer.getReportViewCount();
        ahReportView = targetViewer.addNewReportView( adHocRenderData, true );
        ahReportView.setDrilldownEnabled( false );
        int countAfter = targetViewer.getReportViewCount();

        if( countAfter > countBefore ) {
          return;
        }
      }

      // Stopping, refreshing and waiting happen in call(). Attaching or activating the view
      // happens only in onSuccess.
      new AsyncCallback<Void, Void>() {
        @Override
        public Void call() throws Exception {
          adHocRenderData.stop();
          ahReportView.refresh();

          // wait until refresh of current viewer has finished
          while( ahReportView.getLoadingStatus() == 1 ) {
            Thread.sleep( 200 );
          }

          return null;
        }

        @Override
        public void onSuccess( Void t ) {
          // The view is added if the viewer does not hold it. Otherwise making it current updates
          // the shown layout.
          if( !containsView( targetViewer, ahReportView ) ) {
            // add the view to the viewer
            targetViewer.addReportView( ahReportView, true );
          } else {
            // if the ad hoc report view was already added to the viewer so call setCurrentReportView(),
            // because then the current layout in the viewer will be updated 
            targetViewer.setCurrentReportView( ahReportView );
          }
        }
      }.execute();
    }

    /**
     * Compares by identity, not equals().
     */
    private boolean containsView( ReportViewer viewer, ReportView view ) {
      for( int i = 0; i < viewer.getReportViewCount(); i++ ) {
        if( view == viewer.getReportView( i ) ) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  boolean requiresLayoutID() {
    return true;
  }
}
