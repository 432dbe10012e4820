package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Data class for previews of existing tickets
 */
@JsonData
public class PreviewResponseData
{

  /**
   * The two-argument constructor sets only preview and htmlContent. ticketId stays 0 and
   * previewLastStep false until their setters run.
   */
  private String preview;

  private boolean htmlContent;

  private int ticketId;

  private boolean previewLastStep;

  /**
   * Constructor for JSON parser
   */
  public PreviewResponseData()
  {
    // for parser
  }

  /**
   * Constructor
   * 
   * @param preview the preview for the given ticket
   * @param htmlContent whether the preview is html or plain text
   */
  public PreviewResponseData( String preview, boolean htmlContent )
  {
    // Goes through the setters, so any logic added to them also runs on construction.
    setPreview( preview );
    setHtmlContent( htmlContent );
  }

  /**
   * @return {@link #preview}
   */
  public String getPreview()
  {
    return preview;
  }

  /**
   * @param preview {@link #preview}
   */
  public void setPreview( String preview )
  {
    this.preview = preview;
  }

  /**
   * @return {@link #htmlContent}
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

  /**
   * @param htmlContent {@link #htmlContent}
   */
  public void setHtmlContent( boolean htmlContent )
  {
    this.htmlContent = htmlContent;
  }

  /**
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * @param ticketId {@link #ticketId}
   */
  public void setTicketId( int ticketId )
  {
    this.ticketId = ticketId;
  }

  /**
   * @return {@link #previewLastStep}
   */
  public boolean isPreviewLastStep()
  {
    return previewLastStep;
  }

  /**
   * @param previewLastStep {@link #previewLastStep}
   */
  public void setPreviewLastStep( boolean previewLastStep )
  {
    this.previewLastStep = previewLastStep;
  }

}
