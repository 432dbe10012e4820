/*
 * Returns the auto text blocks for the requested context and action type, with attachment links
 * rewritten from server-absolute to client-relative paths. A null or empty action type leaves the
 * list null. When the blocks add up to exactly one text, the list is sent back empty instead.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.plugins.ticketlist.server.data.AutoTextRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.AutoTextResponseData;
import com.inet.helpdesk.shared.model.AutoText;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * AutoText service: reads the auto text blocks
 */
public class AutoTextHandler extends AbstractTicketListHandler<AutoTextRequestData, AutoTextResponseData>
{

  private static final String COMMAND = "web_autotext";
  
  @Override
  public String getMethodName()
  {
    return COMMAND;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AutoTextResponseData handleRequest( HttpServletRequest request,
                                                HttpServletResponse response,
                                                final AutoTextRequestData info,
                                                UserAccount currentUser ) throws ClientMessageException, ServerDataException
  {
    ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );

    ArrayList<AutoText> autoTexts = null;
    // An action type name that ActionType does not define makes valueOf throw
    // IllegalArgumentException.
    if( info.getActionType() != null && !info.getActionType().isEmpty() )
    {
      ActionType actionType = ActionType.valueOf( info.getActionType() );
      autoTexts = serverValuesConnector.getAutoTexts( info.getContextType(), actionType, currentUser );
      
      patchAttachmentPath(autoTexts);
      
      // A group counts as the size of its direct children and never counts itself, while a plain
      // text counts as one. For example, one group with two children plus one plain text gives 3,
      // and a single group holding one child gives 1.
      int aTCount = 0;
      for( AutoText at : autoTexts )
      {
        if( at.isGroup() )
        {
          aTCount += at.getChildren().size();
        }
        else
        {
          aTCount++;
        }
      }
      // A total of exactly one clears the list, so the client receives an empty list rather than a
      // single choice.
      if( aTCount == 1 )
      {
        autoTexts.clear();
      }
    }
    return new AutoTextResponseData( autoTexts );
  }
  
  /**
   * This reverses the rewrite done in ApplyTicketActionHandler, turning "/Attachments/ into
   * "../Attachments/, and recurses into the children of each entry at any depth.
   */
  private void patchAttachmentPath( ArrayList<AutoText> autoTexts )
  {
    for(AutoText at : autoTexts)
    {
      String htmlContent = at.getHtmlContent();
      if(htmlContent != null)
      {
        htmlContent = htmlContent.replace("\"/Attachments/", "\"../Attachments/");
        htmlContent = htmlContent.replace("\"/Attachments_", "\"../Attachments_");
        at.setHtmlContent(htmlContent);
      }
      ArrayList<AutoText> children = at.getChildren();
      if( children != null )
      {
        patchAttachmentPath(children);
      }
    }
  }

}
