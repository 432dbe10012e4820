package com.inet.helpdesk.plugins.eurooffice.server.data;

import com.inet.annotations.JsonData;

/**
 * Response payload that contains the editor URL.
 */
@JsonData
public class OpenDocumentResponse
{

  private final String editorUrl;

  /**
   * Same document key that appears in editorUrl, but unencoded here; clients send it back in
   * SessionTokenRequest.
   */
  private final String sessionToken;

  /**
   * Creates a response for a prepared editor window.
   *
   * @param editorUrl    the URL that renders the editor inside the client
   * @param sessionToken the generated document session token
   */
  public OpenDocumentResponse( String editorUrl, String sessionToken )
  {
    this.editorUrl = editorUrl;
    this.sessionToken = sessionToken;
  }

  /**
   * @return the editor URL
   */
  public String getEditorUrl()
  {
    return editorUrl;
  }

  /**
   * @return the generated session token
   */
  public String getSessionToken()
  {
    return sessionToken;
  }

}
