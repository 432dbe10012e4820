/*
 * Asks the server to remove the stored settings of one report, then refreshes the report tree when
 * the reply is valid. The request carries a Report page holding the id, with an empty property
 * map. RemoveCallBack reads the reply and, when it is valid, has the data updater reload the tree
 * extension's "adhoc.tree.stored" data.
 */
package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;

/**
 * Remove the stored information from the server side.
 */
public class RemoveStoredAction extends BaseAdhocAction {

  /**
   * Creates a new instance of RemoveStoredAction.
   */
  @Inject
  public RemoveStoredAction( CustomizableTab chooser, PluginDataUpdatable dataUpdater, JsonRpcClient rpc, HelpdeskComponentProvider provider, Locale userLocale ) {
    super( chooser, dataUpdater, rpc, provider, userLocale );
  }

  /**
   * @param id identify of selected report.
   */
  @Override
  public void actionPerformedOnReport( final Integer id ) {
    // The third page argument is null here; only the page type and the report id are sent.
    Page echoPage = new Page( PageType.Report, new NumberVO( id ), null );
    IRequest request = new Request( AHCommand.RemoveSettings, echoPage, new HashMap<>() );
    executeRequest( request, new RemoveCallBack(), PageType.Report.name() );
  }

  /**
   * Inform the tree about changed settings, so that the user sees the removed information.
   */
  private final class RemoveCallBack implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
      // The callback relies on the event source being the server's IResponse to this request.
      IResponse ir = (IResponse)e.getSource();
      // If the response is invalid, nothing is refreshed and the tree keeps its old entries.
      if( ir.isValidResponse() ) {
        getDataUpdater().updatePluginData( ReportTreeNodeExtension.class, "adhoc.tree.stored" );
      }
    }
  }

  /**
   * Returns true, because removal needs the id of a chosen report.
   */
  @Override
  boolean requiresLayoutID() {
    return true;
  }
}
