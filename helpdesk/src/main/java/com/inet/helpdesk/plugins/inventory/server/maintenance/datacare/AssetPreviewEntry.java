/*
 * Extends PreviewEntry with a String type argument but does not support building an entry from a
 * string.
 */
package com.inet.helpdesk.plugins.inventory.server.maintenance.datacare;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;

public class AssetPreviewEntry extends PreviewEntry<String>
{

  @Override
  public PreviewEntry<String> from( String object ) throws ServerDataException
  {
    // Every call fails with this unchecked exception, never with the declared ServerDataException.
    throw new UnsupportedOperationException();
  }
}
