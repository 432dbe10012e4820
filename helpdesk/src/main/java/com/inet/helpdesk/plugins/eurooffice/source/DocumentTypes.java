package com.inet.helpdesk.plugins.eurooffice.source;

import com.inet.http.utils.MimeTypes;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Document types supported by EuroOffice
 */
public final class DocumentTypes {

  private static final Set<String> SUPPORTED_EXTENSIONS;

  static {
    // LinkedHashSet keeps declaration order. The unmodifiable wrapper below fixes the set after
    // class initialisation.
    Set<String> extensions = new LinkedHashSet<>();
    Collections.addAll(extensions,
        "csv", "doc", "docm", "docx", "dot", "dotm", "dotx",
        "epub", "fodp", "fods", "fodt", "htm", "html", "hwp", "hwpx",
        "md", "mht", "mhtml", "odg", "odp", "ods", "odt", "otp", "ots", "ott",
        "pages", "numbers", "key", "pot", "potm", "potx", "pps", "ppsm", "ppsx", "ppt", "pptm", "pptx",
        "rtf", "sxc", "sxi", "sxw", "stw", "txt", "wps", "wpt",
        "xls", "xlsb", "xlsm", "xlsx", "xlt", "xltm", "xltx", "xml"
    );
    SUPPORTED_EXTENSIONS = Collections.unmodifiableSet( extensions );
  }

  /**
   * @param fileName the file name to check, may be {@code null}
   * @return {@code true} when the file extension is a supported document type
   */
  public static boolean isSupported( @Nullable String fileName ) {
    String extension = getExtension( fileName );
    // The extension is lower-cased first, so "Report.DOCX" matches "docx".
    return extension != null && SUPPORTED_EXTENSIONS.contains( extension );
  }

  /**
   * @param fileName the file name, may be {@code null}
   * @return the lower-cased extension without the leading dot, or {@code null} when none
   */
  public static @Nullable String getExtension( @Nullable String fileName ) {
    if( fileName == null ) {
      return null;
    }
    // Only the last dot counts: "a.tar.docx" gives "docx", ".docx" gives "docx", and "notes." and
    // "README" give null.
    int index = fileName.lastIndexOf( '.' );
    if( index < 0 || index == fileName.length() - 1 ) {
      return null;
    }
    return fileName.substring( index + 1 ).toLowerCase( Locale.ROOT );
  }

  /**
   * MIME type derived from the file name.
   *
   * @param fileName the file name
   * @return the MIME type, never {@code null}
   */
  public static @Nonnull String getMimeType( @Nonnull String fileName ) {
    return MimeTypes.getMimeType( fileName );
  }
}
