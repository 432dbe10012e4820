package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * Client response data when client tries to display an attachments in a specific way, e.g. PDF viewer...
 */
@JsonData
public class AttachmentDisplayResponse
{

  private String attachmentPath;
  private String type;
  private String src;
  private boolean jsonSerialized;

  /**
   * @param attachmentPath initial attachment path
   * @param type return type specifying which client provider shall be used to display the result
   * @param jsonSerialized after serialization as Json String, could be deserialized again as Json object
   * @param src source URL, can be prepared for specific client viewer too, when <code>jsonSerialized=false</code>. Otherwise whatever the viewer needs to display.
   */
  public AttachmentDisplayResponse( String attachmentPath, String type, boolean jsonSerialized, String src )
  {
    // The fields have no getters and are only read by Json serialization. type and src stay null
    // when the handler found no attachment.
    this.attachmentPath = attachmentPath;
    this.type = type;
    this.jsonSerialized = jsonSerialized;
    this.src = src;
  }
}
