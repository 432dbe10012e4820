/*
 * Loads a report definition from a ReportSource with RDC, changes it in memory and writes it back
 * to the same source only when at least one change was made. patchUsernames walks the main report
 * and its subreports and points every reference to a user-name database field at a formula that
 * calls getUserDisplayName on that report's user ID field. patchRessourceTable removes the
 * first-name and last-name columns of the qryBericht_UserList table from the main report, together
 * with the field elements that show them. Both entry points return a count of changes, or -1 after
 * logging when an exception occurs or some use cannot be migrated.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import static com.inet.setupwizard.api.SetupLogger.LOGGER;

import com.inet.report.Chart2;
import com.inet.report.DatabaseField;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.Join;
import com.inet.report.PromptField;
import com.inet.report.RDC;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SortField;
import com.inet.report.SummaryField;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class that executes the necessary patches on reports.
 */
public class ReportPatcher {

  /**
   * Replaces the references to user name fields in the report and its subreports with a formula field
   * that returns the display name of the user ID field.
   *
   * @return the number of replaced references, or -1 if the report could not be patched completely
   */
  public static int patchUsernames(ReportSource reportSource) {
    try {
      // A fresh patcher per call, because it keeps the replacement formula of the report being
      // processed as instance state.
      UsernameFieldPatcher fix = new UsernameFieldPatcher();
      return fix.patch(reportSource);
    } catch (Exception e) {
      LOGGER.warn(String.format("[Reports] Cannot patch username in Report %s.", reportSource.getPath()));
      LOGGER.warn(e);
      return -1;
    }
  }

  /**
   * Holds the replacement formula of the engine being patched: it is created on first need and
   * then reused for every later field of that engine.
   */
  private static class UsernameFieldPatcher {
    private FormulaField userFormula;

    public UsernameFieldPatcher() {}

    public int patch(ReportSource reportSource) throws Exception {
      Engine engine;

      try (InputStream input = reportSource.openInputStream()) {
        // The whole report is parsed here; nothing is written back until all engines have been
        // processed.
        engine = RDC.loadEngine(null, input, "java", null);
      }
      LOGGER.info("-------Parse report " + reportSource.getName());
      int patched = 0;
      boolean hasError = false;
      List<Engine> engines = new ArrayList<>();
      engines.add(engine);

      // Only subreports reported by the main engine are collected; each is then processed like the
      // main report.
      for (int i = 0; i < engine.getSubReportCount(); i++) {
        engines.add(engine.getSubReport(i));
      }

      for (Engine engineToHandle : engines) {
        Fields fields = engineToHandle.getFields();
        // The formula belongs to one engine's Fields, so it is reset per engine; otherwise a
        // subreport would be pointed at a formula of the main report.
        userFormula = null;
        for (int i = 0; i < fields.getDatabaseFieldsCount(); i++) {
          DatabaseField df = fields.getDatabaseField(i);
          // Only database fields are scanned, so the added formula is never picked up as a
          // user-name field itself.
          if (isUserNameField(df.getName())) {
            LOGGER.info(" Found field " + df.getName());
            // The formula is created only for fields that are actually used, so reports with an
            // unused user-name field get no extra formula.
            if (df.getRealReferenceCount() > 0) {
              if (!ensureUserFormula(fields)) {
                LOGGER.warn("  Report has no Userid field");
                // Returns before anything is saved, so earlier replacements in this run are
                // discarded with the in-memory engine.
                return -1;
              }

              // Each holder type needs its own setter; holders matched by an earlier branch, such
              // as FieldElement or Chart2, never reach the generic Element branch.
              for (ReferenceHolder ref : df.getReferenceHolders()) {
                if (ref instanceof FieldElement) {
                  ((FieldElement)ref).setField(userFormula);
                  LOGGER.info("  Replaced " + ref.getClass().getName());
                  patched++;
                } else if (ref instanceof Join) {
                  LOGGER.warn("  Join cannot be migrated " + ref.getClass().getName());
                  hasError = true;
                } else if (ref instanceof PromptField) {
                  LOGGER.warn("  Prompt cannot be migrated " + ref.getClass().getName());
                  hasError = true;
                } else if (ref instanceof Chart2) {
                  Chart2 chart = (Chart2)ref;
                  BaseDataset dataset = chart.getPlot().getDataset();
                  // Data fields are redirected before the dataset type is checked, so an
                  // unsupported dataset may still have some fields replaced and counted.
                  for (Iterator iter = dataset.getDataFields().iterator(); iter.hasNext();) {
                    SummaryField field = (SummaryField)iter.next();
                    if (field.getField().equals(df)) {
                      field.setField(userFormula);
                      patched++;
                      LOGGER.info("  Replaced Chart DataField");
                    }
                  }
                  // Besides data fields, a chart can use the field as category group, label field
                  // or series group, depending on its dataset type.
                  if (dataset instanceof OneGroupDataset) {
                    OneGroupDataset oneGroupDataset = (OneGroupDataset)dataset;
                    Group group = oneGroupDataset.getCategoryGroup();
                    if (group != null && group.getField().equals(df)) {
                      group.setField(userFormula);
                      patched++;
                      LOGGER.info("  Replaced Chart CategoryGroup");
                    }
                  } else if (dataset instanceof ForEachRecordDataset) {
                    ForEachRecordDataset forEachRecordDataset = (ForEachRecordDataset)dataset;
                    Field field = forEachRecordDataset.getLabelField();
                    if (field != null && field.equals(df)) {
                      forEachRecordDataset.setLabelField(userFormula);
                      patched++;
                      LOGGER.info("  Replaced Chart LabelField");
                    }
                  } else if (dataset instanceof TwoGroupsDataset) {
                    TwoGroupsDataset twoGroupsDataset = (TwoGroupsDataset)dataset;
                    Group group1 = twoGroupsDataset.getCategoryGroup();
                    Group group2 = twoGroupsDataset.getSeriesGroup();

                    if (group1 != null && group1.getField().equals(df)) {
                      group1.setField(userFormula);
                      patched++;
                      LOGGER.info("  Replaced Chart CategoryGroup");
                    }

                    // Both groups are checked separately, so a chart grouping categories and
                    // series by the same field counts two replacements.
                    if (group2 != null && group2.getField().equals(df)) {
                      group2.setField(userFormula);
                      patched++;
                      LOGGER.info("  Replaced Chart SeriesGroup");
                    }
                  } else {
                    LOGGER
                        .warn(String.format("  Chart with dataset '%s' cannot be migrated", dataset.getClass().getName()));
                    hasError = true;
                  }
                } else if (ref instanceof Element) {
                  ((Element)ref).setField(userFormula);
                  LOGGER.info("  Replaced " + ref.getClass().getName());
                  patched++;
                } else if (ref instanceof SortField) {
                  ((SortField)ref).setField(userFormula);
                  LOGGER.info("  Replaced " + ref.getClass().getName());
                  patched++;
                } else if (ref instanceof Group) {
                  ((Group)ref).setField(userFormula);
                  LOGGER.info("  Replaced " + ref.getClass().getName());
                  patched++;
                } else if (ref instanceof FormulaField) {
                  FormulaField field = (FormulaField)ref;

                  String formulaBefore = field.getFormula();
                  // The formula text is rewritten by plain text replacement of the placeholder, so
                  // every occurrence in that formula changes but the formula counts as one
                  // replacement.
                  String formulaAfter = formulaBefore.replace(df.getPlaceholderName(), userFormula.getPlaceholderName());
                  field.setFormula(formulaAfter);

                  LOGGER.info("  Replaced " + ref.getClass().getName());
                  LOGGER.debug("  **************");
                  LOGGER.debug("  " + formulaBefore);
                  LOGGER.debug("  -->");
                  LOGGER.debug("  " + formulaAfter);
                  LOGGER.debug("  **************");

                  patched++;
                } else {
                  LOGGER.warn(String.format("  Element of type '%s' cannot be migrated", ref.getClass().getName()));
                  hasError = true;
                }
              }
            } else {
              LOGGER.info("  Field is not used");
            }
          }
        }
      }

      // The main engine is written, the one the subreports were obtained from; with no
      // replacements the source stays untouched.
      if (patched > 0) {
        try (OutputStream output = reportSource.openOutputStream()) {
          RDC.saveEngine(output, engine);
        }
        LOGGER.info("--- patched ---");
      } else {
        LOGGER.info("--- not patched ---");
      }

      // Any unmigratable use makes the result -1, even though the partial replacements above were
      // already saved.
      return hasError ? -1 : patched;
    }

    /**
     * Returns false only when the engine has no user ID field; otherwise the formula exists
     * afterwards and is reused for every later user-name field of the engine.
     */
    private boolean ensureUserFormula(Fields fields) throws ReportException {
      if (userFormula == null) {
        DatabaseField userIdField = findUserIdField(fields);
        if (userIdField == null) {
          return false;
        }

        // The formula text wraps the user ID field's placeholder in a getUserDisplayName call.
        String formulaName = "getUserDisplayName( " + userIdField.getPlaceholderName() + ")";
        if (userFormula == null) {
          final String name = findUnusedFormulaName(fields);
          userFormula = fields.addFormulaField(name, formulaName, 0);
          LOGGER.debug("  Add formula " + name);
        } else {
          userFormula.setFormula(formulaName);
        }
      }
      return true;
    }

    /**
     * Tries four fixed names in order, then UserName0, UserName1 and so on, and returns the first
     * one the fields do not already use.
     */
    private String findUnusedFormulaName(Fields fields) {
      String[] names = {
        "UserName",
        "UserDisplayName",
        "FullUserName",
        "InternalUserName"
      };

      for (String name : names) {
        if (!fields.checkIfNameExists(13, name)) {
          return name;
        }
      }

      for (int i = 0; i < Integer.MAX_VALUE; i++) {
        String name = "UserName" + i;
        if (!fields.checkIfNameExists(13, name)) {
          return name;
        }
      }

      throw new IllegalStateException("Cannot find a name for formula!");
    }

    /**
     * Returns the first database field whose lower-cased name ends with "userid" or "usrid", so
     * "Calls.UserID" matches; null when none does.
     */
    private DatabaseField findUserIdField(Fields fields) throws ReportException {
      for (int i = 0; i < fields.getDatabaseFieldsCount(); i++) {
        DatabaseField df = fields.getDatabaseField(i);
        String name = df.getName().toLowerCase();
        if (name.endsWith("userid") || name.endsWith("usrid")) {
          return df;
        }
      }
      return null;
    }

    /**
     * Matches case-insensitively by suffix, so both "Calls.UserName" and "Ticket.Benutzer" count
     * as user-name fields.
     */
    private boolean isUserNameField(String original) {
      String nameLow = original.toLowerCase();
      return nameLow.endsWith("username") || nameLow.endsWith("benutzername") || nameLow.endsWith("benutzer");
    }
  }

  /**
   * Removes the first and last name fields of the user list table together with their field elements.
   *
   * @return the number of removed fields, or -1 if the report could not be patched
   */
  public static int patchRessourceTable(ReportSource source) {
    // Only the main report is handled here; subreports are not visited.
    try {
      Engine engine;
      try (InputStream input = source.openInputStream()) {
        engine = RDC.loadEngine(null, input, "java", null);
      }

      int patch = 0;

      Fields fields = engine.getFields();
      for (int i = 0; i < fields.getDatabaseFieldsCount(); i++) {
        DatabaseField df = fields.getDatabaseField(i);
        String table = df.getTableSource().getDatabaseIdentifier();
        // Fields from any other table are skipped; the table name is compared without regard to
        // case.
        if (table == null || !table.equalsIgnoreCase("qryBericht_UserList")) {
          continue;
        }

        String name = df.getName();
        // A qualified name is reduced to its column, e.g. "qryBericht_UserList.Vorname" becomes
        // "Vorname" before the comparison below.
        if (name.startsWith(table + ".")) {
          name = name.substring(table.length() + 1);
        }

        if (!name.equalsIgnoreCase("vorname") && !name.equalsIgnoreCase("nachname")) {
          continue;
        }

        for (ReferenceHolder ref : df.getReferenceHolders()) {
          if (ref instanceof FieldElement) {
            Section section = (Section)((FieldElement)ref).getParent();
            if (section != null) {
              section.remove((FieldElement)ref);
            }
          } else {
            LOGGER.info(String
                .format("[Reports] Cannot patch ocurrences of ressource.vorname/nachname in Report %s.", source
                    .getPath()));

            // Any other kind of use stops the patch before saving, so fields already removed in
            // memory are not written back.
            return -1;
          }
        }

        fields.removeDatabaseField(i);
        // Removal shifts the following fields down by one; stepping back keeps the next field from
        // being skipped, e.g. after removing index 3 the loop revisits index 3.
        i--;
        patch++;
      }

      if (patch > 0) {
        LOGGER.info(String.format("[Reports] Patched Ressource Table in Report %s.", source.getPath()));
        try (OutputStream output = source.openOutputStream()) {
          RDC.saveEngine(output, engine);
        }
      }

      return patch;
    } catch (Exception e) {
      LOGGER.warn(String.format("[Reports] Cannot patch Ressource in Report %s.", source.getPath()));
      LOGGER.warn(e);
      return -1;
    }
  }
}
