package com.inet.helpdesk.plugins.eurooffice.server.handler;

import com.inet.helpdesk.plugins.eurooffice.server.EditSession;
import com.inet.helpdesk.plugins.eurooffice.server.EditorServices;
import com.inet.helpdesk.plugins.eurooffice.server.data.OpenDocumentRequest;
import com.inet.helpdesk.plugins.eurooffice.server.data.OpenDocumentResponse;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentInfo;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Creates editor sessions for a requested source document.
 */
public class DocumentOpenMethod extends ServiceMethod<OpenDocumentRequest, OpenDocumentResponse>
{

  private final @Nonnull EditorServices editorService;

  /**
   * Creates a document open method.
   *
   * @param editorService the editor services
   */
  public DocumentOpenMethod( @Nonnull EditorServices editorService )
  {
    this.editorService = editorService;
  }

  /**
   * Resolves the requested source document and opens a new editor session for it.
   *
   * @param request the current request
   * @param response the current response
   * @param docRequest the requested source identifier
   * @return the editor URL and the session token
   * @throws IOException if the request payload is missing
   */
  public OpenDocumentResponse startDocumentSession( @Nonnull HttpServletRequest request,
                                                    @Nonnull HttpServletResponse response,
                                                    OpenDocumentRequest docRequest ) throws IOException
  {
    // The current user is required before the payload is examined.
    UserAccount account = editorService.requireCurrentUser();
    if( docRequest == null )
    {
      throw new IOException( "Missing document payload." );
    }
    DocumentInfo source = editorService.getSource( docRequest.getSourceType() ).describeDocument( docRequest );
    // Read-only can only narrow access: a source that is not editable stays read-only whatever the
    // request says.
    if( docRequest.isReadOnly() && source.isEditable() )
    {
      source = source.withEditable( false );
    }
    // The HTTP session is created if absent, so the edit session can record its id.
    HttpSession httpSession = request.getSession( true );
    // The owner id is the account id converted to a string, and the display name is stored with
    // it.
    EditSession session = editorService.getSessions().createSession( account.getID().toString(), account.getDisplayName(),
                                                              source, httpSession.getId() );
    // The document key is URL-encoded inside the editor URL but returned raw as the session token.
    return new OpenDocumentResponse( editorService.getSettings().buildRequestServerUrl( request ) +
                                         "/office-editor/?session=" +
                                         URLEncoder.encode( session.getDocumentKey(), StandardCharsets.UTF_8 ),
                                     session.getDocumentKey() );
  }

  @Override
  public String getMethodName()
  {
    return "eurooffice.session.start";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public OpenDocumentResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      OpenDocumentRequest docRequest ) throws IOException
  {
    return startDocumentSession( request, response, docRequest );
  }

}
