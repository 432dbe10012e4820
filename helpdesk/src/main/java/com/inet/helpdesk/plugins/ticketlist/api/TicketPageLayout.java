package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.annotations.InternalApi;

import java.net.URL;

@InternalApi
public interface TicketPageLayout
{

  /**
   * Camel case key for the layout, used for settings identification. A-Z, a-z, _ and - are allowed.
   *
   * @return the key
   */
  String getKey();

  /**
   * The display name for the layout. This is shown in the settings and the layout selection.
   *
   * @return the name which is displayed for this layout
   */
  String getDisplayName();

  /**
   * Description of the layout. This is only shown in the layout selection.
   *
   * @return the description
   */
  String getDescription();

  /**
   * URL of the template, that defines the ticket page html. Use this for <ng-template> and other directives.
   *
   * @return the URL or null if no template is set
   */
  URL getLayoutTemplate();

  /**
   * URL of the template, that defines the html of the preview panel. This is only shown in the layout selection.
   *
   * @return the URL or null if no template is set
   */
  URL getPreviewTemplate();
}
