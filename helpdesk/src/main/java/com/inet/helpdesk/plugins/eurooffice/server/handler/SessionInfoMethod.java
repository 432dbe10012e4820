/*
 * Turns an editor session token into the configuration map that the browser-side editor is started
 * with. buildSessionResponse authorizes the token through EditorServices and derives content and
 * callback URLs from the URL-encoded document key. It nests document, permission, user and editor
 * maps and picks the editor document type from the file type. When a secret is configured, the
 * finished map is signed with JwtCodec and the signature is stored in it under "token".
 */
package com.inet.helpdesk.plugins.eurooffice.server.handler;

import com.inet.helpdesk.plugins.eurooffice.server.EditSession;
import com.inet.helpdesk.plugins.eurooffice.server.EditorServices;
import com.inet.helpdesk.plugins.eurooffice.server.JwtCodec;
import com.inet.helpdesk.plugins.eurooffice.server.data.EditorSessionResponse;
import com.inet.helpdesk.plugins.eurooffice.server.data.SessionTokenRequest;
import com.inet.helpdesk.plugins.eurooffice.server.DocumentServerConfig;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentReference;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Returns the current editor session details to the preview element.
 */
public class SessionInfoMethod extends ServiceMethod<SessionTokenRequest, EditorSessionResponse>
{

  private final @Nonnull EditorServices editorService;

  /**
   * Creates a session info method.
   *
   * @param editorService the services
   */
  public SessionInfoMethod( @Nonnull EditorServices editorService )
  {
    this.editorService = editorService;
  }

  /**
   * Builds an editor session response for the configured session token.
   *
   * @param request    the current request
   * @param response   the current response
   * @param params    the request params
   * @return          the editor session response
   * @throws IOException if the session token is missing
   */
  public EditorSessionResponse buildSessionResponse( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                     SessionTokenRequest params ) throws IOException
  {
    // A missing payload or token fails with IOException before any session lookup.
    if( params == null || params.getSessionToken() == null )
    {
      throw new IOException( "Missing session token." );
    }
    // Any failure raised by authorizeSession propagates unchanged; the returned session supplies
    // every later value.
    EditSession session = editorService.authorizeSession( request, params.getSessionToken() );
    DocumentServerConfig config = editorService.getSettings();
    String serverUrl = config.getRequestServerUrl( request );
    // Encoding keeps reserved characters in the key from breaking the query string; the content
    // and callback URLs share this one value.
    String token = URLEncoder.encode( session.getDocumentKey(), StandardCharsets.UTF_8 );
    String documentUrl = serverUrl + "/office-editor-api/content?token=" + token;
    String callbackUrl = serverUrl + "/office-editor-api/callback?token=" + token;
    DocumentReference documentReference = session.getDocumentReference();

    Map<String, Object> document = new LinkedHashMap<>();
    document.put( "title", session.getSourceInfo().getTitle() );
    document.put( "url", documentUrl );
    document.put( "fileType", session.getSourceInfo().getFileType() );
    // The editor's document key is the file id, while the URLs above carry the session's document
    // key.
    document.put( "key", session.getFileId() );
    Map<String, Object> permissions = new LinkedHashMap<>();
    permissions.put( "edit", session.isEditable() );
    // Download is granted even when the session is read-only.
    permissions.put( "download", Boolean.TRUE );
    document.put( "permissions", permissions );

    Map<String, Object> user = new LinkedHashMap<>();
    user.put( "id", session.getUserId() );
    user.put( "name", session.getUserDisplayName() );

    Map<String, Object> editorConfig = new LinkedHashMap<>();
    // A session opened read-only gets "view", because editability comes from the session itself.
    editorConfig.put( "mode", session.isEditable() ? "edit" : "view" );
    editorConfig.put( "callbackUrl", callbackUrl );
    // The language follows the request locale, for example "de-DE".
    editorConfig.put( "lang", request.getLocale().toLanguageTag() );
    editorConfig.put( "user", user );
    // Force-save customization is added only for editable sessions.
    if( session.isEditable() )
    {
      Map<String, Object> customization = new LinkedHashMap<>();
      customization.put( "forcesave", Boolean.TRUE );
      editorConfig.put( "customization", customization );
    }

    Map<String, Object> configMap = new LinkedHashMap<>();
    configMap.put( "width", "100%" );
    configMap.put( "height", "100%" );
    configMap.put( "document", document );
    // For example, "xlsx" gives "cell" and "pptx" gives "slide".
    configMap.put( "documentType", documentTypeFor( session.getSourceInfo().getFileType() ) );
    configMap.put( "editorConfig", editorConfig );

    // The signature is computed before "token" is inserted, so it covers width, height, document,
    // documentType and editorConfig, in insertion order, but not the token entry itself.
    if( config.isSecretConfigured() )
    {
      configMap.put( "token", JwtCodec.sign( configMap, config.getSecret() ) );
    }

    // The source type comes from the document reference, while title and file type come from the
    // source info.
    return new EditorSessionResponse( session.getSourceInfo().getTitle(), documentReference.getSourceType(),
                                      session.getSourceInfo().getFileType(), session.isEditable(),
                                      config.getDocumentServerUrl(), config.getDocumentServerApiUrl(),
                                      configMap );
  }

  private static @Nonnull String documentTypeFor( @Nonnull String fileType )
  {
    // Matching is exact and case-sensitive, so "XLSX" falls through to "word".
    switch( fileType )
    {
      case "xls":
      case "xlsb":
      case "xlsm":
      case "xlsx":
      case "xlt":
      case "xltm":
      case "xltx":
      case "ods":
      case "ots":
      case "csv":
      case "fods":
        return "cell";
      case "ppt":
      case "pptm":
      case "pptx":
      case "pot":
      case "potm":
      case "potx":
      case "pps":
      case "ppsm":
      case "ppsx":
      case "odp":
      case "otp":
      case "fodp":
        return "slide";
      // Every file type not listed above, including unknown ones, is opened as "word".
      default:
        return "word";
    }
  }

  @Override
  public String getMethodName()
  {
    // The client calls this method under the name "eurooffice.session".
    return "eurooffice.session";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public EditorSessionResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       SessionTokenRequest params ) throws IOException
  {
    return buildSessionResponse( request, response, params );
  }

}
