package com.inet.helpdesk.plugins.eurooffice.server.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Session details that are rendered by the editor panel.
 */
@JsonData
public class EditorSessionResponse
{

  private final String title;

  private final String sourceType;

  private final String fileType;

  private final boolean editable;

  /**
   * External server URLs, kept apart from the request server URLs built into the content and
   * callback links in editorConfig.
   */
  private final String documentServerUrl;

  private final String documentServerApiUrl;

  /**
   * Map used as the full editor configuration; it holds a signed "token" entry only when a secret
   * is configured.
   */
  private final Map<String, Object> editorConfig;

  /**
   * Creates a session response.
   *
   * @param title                 the title
   * @param sourceType            the source type
   * @param fileType              the file type
   * @param editable              whether editing is allowed
   * @param documentServerUrl     the external Euro-Office URL
   * @param documentServerApiUrl  the external Euro-Office API URL
   * @param editorConfig          the editor configuration
   */
  public EditorSessionResponse( String title, String sourceType, String fileType, boolean editable,
                                String documentServerUrl, String documentServerApiUrl,
                                Map<String, Object> editorConfig )
  {
    this.title = title;
    this.sourceType = sourceType;
    this.fileType = fileType;
    this.editable = editable;
    this.documentServerUrl = documentServerUrl;
    this.documentServerApiUrl = documentServerApiUrl;
    // The map reference is stored as given, not copied, so later changes by the caller show up in
    // the serialized response.
    this.editorConfig = editorConfig;
  }

  /**
   * @return the document title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @return the source type
   */
  public String getSourceType()
  {
    return sourceType;
  }

  /**
   * @return the document file type
   */
  public String getFileType()
  {
    return fileType;
  }

  /**
   * @return whether editing is allowed
   */
  public boolean isEditable()
  {
    return editable;
  }

  /**
   * @return the external Euro-Office URL
   */
  public String getDocumentServerUrl()
  {
    return documentServerUrl;
  }

  /**
   * @return the external Euro-Office API URL
   */
  public String getDocumentServerApiUrl()
  {
    return documentServerApiUrl;
  }

  /**
   * @return the editor configuration that contains a JWT token when configured
   */
  public Map<String, Object> getEditorConfig()
  {
    return editorConfig;
  }

}
