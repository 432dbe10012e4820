package com.inet.helpdesk.util;

import com.inet.helpdesk.core.provider.ContextBinding;

import inet.HelpDeskClient;
import inet.StandAloneAppletContext;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of {@link ContextBinding} for usage in {@code HelpDeskClient}.
 */
public class URLFactory implements ContextBinding {

  private final URL base;

  /**
   * @param base the base URL of the server
   */
  public URLFactory(URL base) {
    this.base = base;
  }

  /** {@inheritDoc} */
  @Override
  public URL getAttachmentURL(String fileString) {
    try {
      // A leading slash would resolve against the host root instead of the base path, so it is
      // removed.
      if (fileString.startsWith("/")) {
        fileString = fileString.substring(1);
      }
      if (fileString.indexOf(';') > -1) {
        // Encoded so that ";" is not taken as the start of path parameters.
        fileString = fileString.replaceAll(";", "%3b");
      }
      return new URL(base, fileString);
    } catch (Exception ex) {
      HelpDeskClient.stacktraceOut(ex, "Attachments " + fileString, null);
      // Malformed input is logged and yields null.
      return null;
    }
  }

  /** {@inheritDoc} */
  @Override
  public URL getJsonURL(String params) throws MalformedURLException {
    // Resolved relative to base; without a trailing "/" on base its last path segment is replaced.
    return new URL(base, "rpc/" + params);
  }

  /** {@inheritDoc} */
  @Override
  public void openURL(URL url) {
    // open URL in default browser
    StandAloneAppletContext.showDocumentExec(url, null, null);
  }

}
