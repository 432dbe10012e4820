package com.inet.helpdesk.plugins.forms.server.internal.persistence;

import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.http.utils.MimeTypes;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.util.function.Supplier;

/**
 * An IconProvider which simply lazily loads the form icon from the persistence.
 */
public class PersistenceIconProvider implements IconProvider {

  private final PersistenceEntry entry;

  private final Supplier<String> iconNameProvider;

  /**
   * Create a new instance.
   *
   * @param entry the persistence entry where the icon is stored
   * @param iconNameProvider a supplier for the name of the file.
   */
  public PersistenceIconProvider(PersistenceEntry entry, Supplier<String> iconNameProvider) {
    this.entry = entry;
    this.iconNameProvider = iconNameProvider;
  }

  @Override
  public InputStream openStream() {
    // The stream is opened at call time from the entry, not when the provider is created.
    return entry.getInputStream();
  }

  @Override
  public String getMimeType() {
    // The MIME type comes from the file name's extension, not the stored bytes. The name is
    // fetched again on every call.
    return MimeTypes.getMimeType(iconNameProvider.get());
  }
}
