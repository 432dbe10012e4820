/*
 * Opens a chosen stored report in the ad hoc designer dialog. actionPerformedOnReport records the
 * report as the recent layout, then loads it. If the previous recent layout was of STORED type, it
 * first sends an init request and loads the report only from that request's callback. Otherwise it
 * loads the report directly. loadReport asks the wizard for the Report page with the report id,
 * then updates the wizard page and shows the dialog.
 */
package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClient;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.RequestFactory;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * Open a report in the ad hoc dialog.
 */
public class OpenLayoutAction extends BaseAdhocAction {

  /**
   * Creates a new instance of OpenLayoutAction.
   */
  @Inject
  public OpenLayoutAction( CustomizableTab chooser, PluginDataUpdatable dataUpdater, JsonRpcClient rpc, HelpdeskComponentProvider provider, Locale userLocale ) {
    super( chooser, dataUpdater, rpc, provider, userLocale );
  }

  /**
   * Opens an ad hoc report designer window with the selected report opened.
   *
   * @param reportID identify of selected report.
   */
  @Override
  public void actionPerformedOnReport( final Integer reportID ) {
    final AHClient client = createClient();
    // The old value must be read before setRecentLayout overwrites it, because the branch below
    // depends on it.
    int prev = getRecentLayout();
    setRecentLayout( reportID );
    if( AHConstants.LayoutType.getType( prev ) == AHConstants.LayoutType.STORED ) {
      IRequest request = new RequestFactory().createInitRequest( Locale.getDefault() );
      // When this request completes, the report is loaded on the freshly initialized wizard.
      client.getWizard().executeRequest( request, new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          loadReport( reportID, client );
        }
      }, PageType.Report.name() );
    } else {
      loadReport( reportID, client );
    }
    stopLastRenderData( client );
  }

  /**
   * The report id is wrapped in a NumberVO as the page value of the Report page request.
   */
  private void loadReport( final Integer reportID, final AHClient client ) {
    // and go to report page
    IRequest request = new RequestFactory().createPageRequest( PageType.Report, PageType.Next, new NumberVO( reportID ), false );
    client.getWizard().executeRequest( request, new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // The wizard's page listener gets the response event before the dialog is shown.
        client.getWizard().getUpdatePageListener().actionPerformed( e );
        displayAdHocDialog( client );
      }
    }, PageType.Report.name() );
  }

  /**
   * Returns true, so this action works on the id of a chosen report.
   */
  @Override
  boolean requiresLayoutID() {
    return true;
  }
}
