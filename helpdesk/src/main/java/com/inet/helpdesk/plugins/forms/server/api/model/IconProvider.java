package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.lib.util.IOFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Provides access to the icon of a form.
 */
public interface IconProvider {

  /**
   * The mime-type of the icon, for example "image/png".
   *
   * @return the mime type, as defined in https://www.iana.org/assignments/media-types/media-types.xhtml
   */
  public String getMimeType();

  /**
   * Open an inputstream to copy the data to the outputstream. Once the stream has been opened, it must be closed,
   * otherwise the stream might remain opened.
   *
   *
   * @return the inputstream to fully put the data to the outputstream.
   */
  public InputStream openStream();

  /**
   * This method supports all data types supported by {@link Base64#getDecoder()} {@link Base64.Decoder#decode(String)}
   *
   * @param dataUri the data uri, like: data:image/png;base64,iVBORw०KGg०AAA..
   * @return the {@link IconProvider} object utilizing the data. The behaviour of this method on invalid data is not
   *         defined.
   */
  public static IconProvider fromBase64DataUri(String dataUri) {
    // The marker is searched case-insensitively. The mime type is read from a fixed five-character
    // "data:" prefix up to the first ';' without checking that prefix; for
    // "data:image/png;base64,<payload>" it is "image/png".
    int base64Index = dataUri.toLowerCase().indexOf(";base64,");
    final String mimeType = dataUri.substring("data:".length(), dataUri.indexOf(";"));
    // The payload is decoded once here. Each openStream call then returns a fresh stream over the
    // same bytes, so the icon can be read any number of times.
    final byte[] data = Base64.getDecoder().decode(dataUri.substring(base64Index + ";base64,".length()));
    IconProvider icon = new IconProvider() {

      @Override
      public InputStream openStream() {
        return new ByteArrayInputStream(data);
      }

      @Override
      public String getMimeType() {
        return mimeType;
      }
    };
    return icon;
  }

  /**
   * Find a file type to specific mime type.
   * 
   * @return the file extension (yes, without the dot) matching to the {@link #getMimeType()} value
   */
  public default String getExtensionFromMimeType() {
    String mimeTypeFromData = getMimeType();
    // A null mime type throws a NullPointerException in this switch. Unknown types fall back to
    // "bmp", and image/jpeg maps to "jpeg", not "jpg".
    switch (mimeTypeFromData) {
      case "image/bmp":
        return "bmp";
      case "image/gif":
        return "gif";
      case "image/x-icon":
        return "ico";
      case "image/jp2":
        return "jp2";
      case "image/jpeg":
        return "jpeg";
      case "image/png":
        return "png";
      case "image/svg+xml":
        return "svg";
      case "image/webp":
        return "webp";
      default:
        return "bmp";
    }
  }

  /**
   * This method creates a base64 data uri representing this image-data.
   *
   * @return the data uri, like: data:image/png;base64,iVBORw०KGg०AAA..
   */
  @Nonnull
  public default String getAsDataUri() {
    String mimeType = getMimeType();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // try-with-resources closes the stream as the openStream contract requires. IOException is
    // rethrown unchecked as IllegalStateException.
    try (InputStream in = openStream()) {
      IOFunctions.copyData(in, out);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    // The output has the form fromBase64DataUri parses, so the two round-trip.
    return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(out.toByteArray());
  }
}
