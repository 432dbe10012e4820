package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Patches paths to reports which are used in ReportLink addons.
 */
public class ReportLinkPatcher {

  /**
   * Patches ReportLink addon paths which use reports with relocated paths.
   * @param addonConfigs configured addons.
   * @param relocatedReportLinks collection of relocated original paths mapped to their new paths.
   * @param log logs what happend while patching.
   */
  public void patchReportLinks(AddonConfigList addonConfigs,
                               Map<Path, Path> relocatedReportLinks,
                               MigrationLog log)
  {
    // A config is patched at most once. If one entry maps A to B and another maps B to C, a link
    // moved to B is not moved on to C.
    List<AddonConfig> relinkedLinkReports = new ArrayList<>();

    for (Map.Entry<Path, Path> reportLink : relocatedReportLinks.entrySet()) {

      List<AddonConfig> reportLinkConfigs = getReportLinkConfigs(addonConfigs);
      for (AddonConfig config : reportLinkConfigs) {

        if (relinkedLinkReports.contains(config)) {
          continue;
        }

        if (patchConfig(config, reportLink.getKey(), reportLink.getValue(), log)) {
          relinkedLinkReports.add(config);
        }
      }
    }
  }

  /**
   * Get path to report by a report link.
   * Path to a report is the report link parameter minus all parameters which come after the '&' symbol.
   * @param reportLinkConfig addon config with property containing the report link.
   * @return path to the linked report.
   */
  public String getReportPath(AddonConfig reportLinkConfig) {
    String executionParameters = reportLinkConfig.getExecutionParameter();
    if (executionParameters.contains("&")) {
      int index = executionParameters.indexOf("&");
      // For example, "reports/a.rpt&prompt0=1" gives "reports/a.rpt". Without '&' the whole
      // parameter is the path.
      return executionParameters.substring(0, index);
    } else {
      return executionParameters;
    }
  }

  private boolean patchConfig(AddonConfig config, Path originalReportLink,
                                       Path newReportLink, MigrationLog log)
  {
    String configParameters = config.getExecutionParameter();
    String reportPath = getReportPath(config);
    // This keeps the "&..." tail, or an empty string when there are no parameters, so it can be
    // re-appended after the new path.
    String reportLinkParameters = configParameters.substring(reportPath.length());
    Path originalPath;

    try {
      originalPath = Paths.get(reportPath);
    } catch (InvalidPathException e) {
      // A parameter that is not a valid path leaves the config unchanged.
      return false;
    }

    if (originalPath.equals(originalReportLink)) {
      // Path.startsWith(String) compares whole name elements, so "print/x.rpt" matches but
      // "printouts/x.rpt" does not.
      if (newReportLink.startsWith("print")) {
        log.addLine("[REPORT-LINK-ADDON] Skipped patching of addon " + config.getTitle() + " with report " +
                originalReportLink.toString() + " because that report was moved to print directory outside the " +
                "repository.");
        return false;
      }
      // For example, new path "_hidden/a.rpt" plus tail "&prompt0=1" gives
      // "_hidden/a.rpt&prompt0=1".
      String patchedReportLink = newReportLink.toString() + reportLinkParameters;
      config.setExecutionParameter(patchedReportLink);
      log.logReportLinkAddon(config.getTitle(), configParameters, patchedReportLink);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Find all configs with report links.
   * @param addonConfigs the collection of configs to search report links in.
   * @return list of configs with a report link.
   */
  public List<AddonConfig> getReportLinkConfigs(AddonConfigList addonConfigs) {
    List<AddonConfig> reportLinkConfigs = new ArrayList<>();
    for (AddonConfig config : addonConfigs) {
      // The class name is matched after trimming and ignoring case.
      if (config.getClassName().trim().equalsIgnoreCase("addons.ReportLink")) {
        reportLinkConfigs.add(config);
      }
    }
    return reportLinkConfigs;
  }
}
