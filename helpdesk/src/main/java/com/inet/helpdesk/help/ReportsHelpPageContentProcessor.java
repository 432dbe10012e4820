/*
 * Fills the "reporting" help page with a table of the bundled default reports. process finds abbr
 * elements whose text is the placeholder and swaps in a table built by
 * getDefaultHelpDeskReportsTable. That table lists the .rpt files under the bundled reports
 * folder, whether on disk or inside a jar, and opens each with the reporting engine to read its
 * title and comment, translating both through the report's own bundle when one exists. The path
 * and file name columns are derived from each report URL relative to that folder.
 */
package com.inet.helpdesk.help;

import com.inet.classloader.I18nMessages;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.SummaryInfo;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * This is a dynamic help page listing the default helpdesk reports.
 * Add 'HELPDESK-REPORTS-LIST' to the reporting help page to get this content included.
 *
 */
public class ReportsHelpPageContentProcessor implements HelpPageContentProcessor {

  private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.help.i18n.Language", ReportsHelpPageContentProcessor.class);

  private static final String HELPDESK_REPORTS_PAGE = "reporting";
  private static final String PLACEHOLDER = "HELPDESK-REPORTS-LIST";


  /**
   * Root of the bundled reports; its protocol, file or jar, decides how reports are listed and how
   * relative paths are computed.
   */
  private static final URL ORIGINAL_REPORTS = HDLogger.class.getResource("/com/inet/helpdesk/resources/original_reports/reports");

  /**
   * Register help page content processor
   */
  public static void registerHelp(ServerPluginManager spm) {
    HelpPageContentProcessor.register(new ReportsHelpPageContentProcessor());
  }

  @Override
  public void process(@Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale) {

    if (!HELPDESK_REPORTS_PAGE.equals(helpKey)) {
      return;
    }

    for (Element element : helpPage.getElementsByTag("abbr")) {
      Node childNode = element.childNode(0);
      // Only the first child of each abbr is checked, and it is replaced only when it is a plain
      // text node whose trimmed text equals the placeholder.
      if (childNode.getClass().equals(TextNode.class) && ((TextNode) (Object)childNode).text().trim().equals(PLACEHOLDER)) {
        Element reportPageWrapper = getDefaultHelpDeskReportsTable(locale);
        childNode.replaceWith(reportPageWrapper);
      }
    }
  }

  private Element getDefaultHelpDeskReportsTable(@Nonnull Locale locale) {
    List<@Nonnull URL> resources = new ArrayList<>();
    try {
      // Any failure while listing yields a single "no reports" span in place of the whole table.
      resources.addAll(listResources());
    } catch (Exception e) {
      HDLogger.error("Could not determine default reports for help: " + e.getMessage());
      return new Element("span").text(MSG.getMsg("report.noReports"));
    }

    Element reportPageWrapper = new Element("div");
    reportPageWrapper.addClass("level3 report-list");

    int rowNumber = 0;
    Element table = reportPageWrapper.appendElement("div").addClass("table").appendElement("table").addClass("inline");
    // One counter numbers header and body rows in a single sequence, so the header gets class row0
    // and the first report row gets row1.
    Element headerRow = table.appendElement("thead").appendElement("tr").addClass("row" + (rowNumber++));
    headerRow.appendElement("th").addClass("col0").text(MSG.getMsg("report.table.path"));
    headerRow.appendElement("th").addClass("col1").text(MSG.getMsg("report.table.report"));
    headerRow.appendElement("th").addClass("col2").text(MSG.getMsg("report.table.comment"));

    Element tableBody = table.appendElement("tbody");
    for (URL url : resources) {

      SummaryInfo summaryInfo = null;
      String title;
      String comment;
      // Report metadata is read under a privileged user scope that the try-with-resources closes
      // again for every report, including skipped ones.
      try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
        Engine engine = new Engine("java");
        engine.setReportFile(url);
        summaryInfo = engine.getSummaryInfo();
        title = summaryInfo.getReportTitle();
        comment = summaryInfo.getComments();
        // Reports lacking a title or a comment are left out, as are those the engine fails to
        // load.
        if (StringFunctions.isEmpty(title) || StringFunctions.isEmpty(comment)) {
          HDLogger.debug("Title or Comment not set for report: " + url);
          continue;
        }
        ResourceBundle translations = engine.getTranslations().getResourceBundle(locale);
        if (translations != null) {
          // Title and comment double as bundle keys; a key the bundle lacks leaves the text as it
          // was.
          title = getStringFromBundle(translations, title);
          comment = getStringFromBundle(translations, comment);
        }
      } catch (ReportException e) {
        continue;
      }

      Element tableRow = tableBody.appendElement("tr").addClass("row" + (rowNumber++));
      tableRow.appendElement("th").addClass("col0").text(getRelativePath(url, ORIGINAL_REPORTS));
      Element content = tableRow.appendElement("td").addClass("col1");
      content.appendElement("strong").text(title);
      content.appendElement("br");
      content.appendElement("span").text("(" + getFileName(url) + ")");

      tableRow.appendElement("td").addClass("col2").text(comment);
    }
    return reportPageWrapper;
  }


  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The input URL can not be set by the user")
  private @Nonnull List<@Nonnull URL> listResources() throws Exception {
    Function<Path, @Nonnull Optional<@Nonnull URL>> pathToUrl = p -> {
      try {
        return Optional.of(p.toUri().toURL());
      } catch (MalformedURLException e) {
        return Optional.empty();
      }
    };
    return switch (ORIGINAL_REPORTS.getProtocol()) {
      // Walks the folder recursively, sorted by path string for a stable order, keeping only URLs
      // ending in .rpt; paths that cannot become URLs are dropped.
      case "file" ->
          Files.walk(Paths.get(ORIGINAL_REPORTS.toURI()))
              .sorted(Comparator.comparing(Path::toString))
              .map(pathToUrl)
              .flatMap(Optional::stream)
              .filter(u -> u.toExternalForm().endsWith(".rpt"))
              .toList();
      case "jar" -> listJarResources(ORIGINAL_REPORTS);
      default -> throw new IllegalArgumentException("Unsupported: " + ORIGINAL_REPORTS);
    };
  }

  private static List<@Nonnull URL> listJarResources(URL rootUrl) throws Exception {
    String path = rootUrl.getPath(); // .../app.jar!/com/foo/...
    // Example: path "file:/opt/app.jar!/com/x/reports" gives jarPath "/opt/app.jar" and prefix
    // "com/x/reports"; entries must start with that prefix and end in .rpt, and they come back in
    // the jar's own entry order.
    String jarPath = path.substring(5, path.indexOf("!")); // from "file:" to "!"
    String prefix = path.substring(path.indexOf("!") + 2); // after "!/"

    // The jar path taken from a URL is percent-encoded, so it is decoded before opening, while the
    // rebuilt entry URLs keep the encoded form.
    try (JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
      List<@Nonnull URL> out = new ArrayList<>();
      Enumeration<JarEntry> en = jar.entries();
      while (en.hasMoreElements()) {
        JarEntry e = en.nextElement();
        if (!e.getName().startsWith(prefix) || !e.getName().endsWith(".rpt")) {
          continue;
        }
        URL u = new URL("jar:file:" + jarPath + "!/" + e.getName());
        out.add(u);
      }
      return out;
    }
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only well known URLs from our system are inserted here, no user input.")
  private static String getFileName(URL url) {
    String path = url.getPath();

    if ("jar".equals(url.getProtocol())) {
      // Extract the entry path after the '!/' separator
      int bangIndex = path.indexOf("!/");
      if (bangIndex >= 0) {
        path = path.substring(bangIndex + 2);
      }
    }

    // A plus is escaped to %2B before decoding so that a literal "+" in a file name survives
    // instead of turning into a space.
    String name = path.substring(path.lastIndexOf('/') + 1);
    return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static String getRelativePath(URL url, URL originalReports) {
    try {
      String protocol = url.getProtocol();
      Path relativePath;

      switch (ORIGINAL_REPORTS.getProtocol()) {
        case "file" -> {
          Path path = Path.of(url.toURI()).getParent();
          relativePath = Path.of(originalReports.toURI()).relativize(path);
        }
        case "jar" -> {
          // For jar URLs both paths are the part after "!/", so the report's parent folder
          // relative to the reports root becomes the path column.
          Path targetPath = extractJarInternalPath(url).getParent();
          Path basePath = extractJarInternalPath(originalReports);
          relativePath = basePath.relativize(targetPath);
        }
        default -> throw new IllegalArgumentException("Unsupported protocol: " + protocol);
      }

      // Components are joined with " / ", e.g. "tickets/open" becomes "tickets / open"; splitting
      // uses the platform separator because relativize returned a file system Path.
      String[] split = relativePath.toString().split(Pattern.quote(File.separator));
      return String.join(" / ", split);
    } catch (URISyntaxException e) {
      HDLogger.debug(e);
      return "";
    }
  }

  private static Path extractJarInternalPath(URL jarUrl) {
    String path = jarUrl.getPath(); // e.g. file:/path/to/jar.jar!/com/inet/helpdesk/resources/original_reports
    int bangIndex = path.indexOf("!/");
    if (bangIndex < 0) {
      throw new IllegalArgumentException("Invalid JAR URL: " + jarUrl);
    }
    return Path.of(path.substring(bangIndex + 2));
  }

  /**
   * Returns the translation for key, the key itself when the bundle has no entry for it, or null
   * for a null key.
   */
  private static final String getStringFromBundle(ResourceBundle language, String key) {
    try {
      if (key == null) {
        return null;
      }
      return language.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
