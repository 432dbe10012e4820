package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * Explicit folder sharing mode presented by the Forms folder API.
 */
@JsonData
@InternalApi
public enum FolderSharingMode
{
  PUBLIC,

  /**
   * Default for folders created through FolderEndpoint.create.
   */
  PRIVATE,

  RESTRICTED
}
