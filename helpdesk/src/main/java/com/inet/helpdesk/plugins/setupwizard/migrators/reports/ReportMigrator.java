package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.lib.util.IOFunctions;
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
import com.inet.report.SummaryInfo;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.annotation.Nullable;

/**
 * This class contains a set of methods to patch reports.
 */
public class ReportMigrator {

    /**
     * Non-greedy and DOTALL, so a BytesFromFile call that spans several lines still matches, and
     * the match stops at the first ");" after ReportLogo.png.
     */
    private static final Pattern logoPattern = Pattern.compile("BytesFromFile\\(.*?ReportLogo\\.png.*?\\);", Pattern.DOTALL);

    /**
     * Only a one- or two-digit numeric id matches. Calls that already pass a quoted key are left
     * alone, so running the patch a second time changes nothing.
     */
    private static final Pattern translationPattern = Pattern.compile("getTranslation\\s*\\(\\s*(\\d{1,2})\\s*\\,\\s*ContentLocale\\s*\\)");

    /**
     * Set the details (comment and title) for a report.
     *
     * @param report the report file
     * @param name the displayed name
     * @param info the note for the report
     * @throws ReportException
     */
    public static void setReportInfo(File report, String name, String info) throws ReportException {
        Engine engine = RDC.loadEngine(report, "bmp");
        SummaryInfo summaryInfo = engine.getSummaryInfo();
        if (isDefaultTitle(summaryInfo)) {
            // set the name only if a default name was set in the report
            summaryInfo.setReportTitle(name);
        }
        if (summaryInfo.getComments() == null || summaryInfo.getComments().isEmpty()) {
            // set the comment only if none is there
            summaryInfo.setComments(info);
        }
        // The report is always saved, even when neither the title nor the comment was changed.
        RDC.saveEngine(report, engine);
    }

    private static boolean isDefaultTitle(SummaryInfo summaryInfo) {
        String title = summaryInfo.getReportTitle();
        // The whole title must match, so "Report12" counts as a default title. "Report" alone and
        // "My Report1" do not.
        return title == null || title.trim().isEmpty() || title.matches("Report\\d+");
    }

    /**
     * Patch the logo for reports. Replaces the BytesFromFile call with getDesignLogo.
     *
     * @param report the report file
     * @throws ReportException
     */
    public static void patchLogo(File report) throws ReportException {
        Engine engine = RDC.loadEngine(report, "java");
        boolean patched = false;
        Fields fields = engine.getFields();
        // Only formula fields named "Logo" (in any case) are checked. In each one, only the first
        // BytesFromFile call is replaced.
        for (int i = 0; i < fields.getFormulaFieldsCount(); i++) {
            FormulaField formulaField = fields.getFormulaField(i);
            if (formulaField.getName().equalsIgnoreCase("Logo")) {
                String formula = formulaField.getFormula();
                Matcher m = logoPattern.matcher(formula);
                if (m.find()) {
                    formulaField.setFormula(m.replaceFirst("getDesignLogo();"));
                    patched = true;
                }
            }
        }
        // The file is written only when a formula changed, so reports without the old logo call
        // are left as they are.
        if (patched) {
            SetupLogger.LOGGER.info(String.format("[Reports] Patched Logo in Report %s.", report.getPath()));
            RDC.saveEngine(report, engine);
        }
    }

    /**
     * Migrate reports that contains a field with the user name.
     *
     * @param report the report file
     * @return the number of corrections or -1 if an error occurs
     */
    public static int patchUserName(File report) {
        try {
            // A new migrator is created per report, so the cached user id formula never carries
            // over from one file to another.
            return new UserNameMigrator().patchReport(report);
        } catch (ReportException e) {
            SetupLogger.LOGGER.warn(String.format("[Reports] Cannot patch username in Report %s.", report.getPath()));
            SetupLogger.LOGGER.warn(e);
            // -1 lets callers tell a failure apart from 0, which means nothing needed patching.
            return -1;
        }
    }

    /**
     * This class do the actual work to fix the user names.
     * Names fields are replaced with a formula that resolves the name by using the userid.
     */
    private static class UserNameMigrator {

        /**
         * The formula that replaces the user name fields.
         */
        private FormulaField userIdFormula;

        /**
         * One instance handles exactly one report, together with its subreports.
         */
        public UserNameMigrator() {
        }

        /**
         * Fix all name fields in subreports and main report.
         *
         * @param report the report file
         * @return the number of corrections or -1 if an error occurs
         * @throws ReportException
         */
        @SuppressWarnings("deprecation")
        public int patchReport(File report) throws ReportException {
            Engine engine = RDC.loadEngine(report, "java");
            SetupLogger.LOGGER.info("-------Parse report " + report.getName());
            List<Engine> engines = new ArrayList<>();
            engines.add(engine);
            // The main report comes first, then each subreport. The user id formula created on the
            // first hit in an engine is reused for every later match in that engine.
            for (int i = 0; i < engine.getSubReportCount(); i++) {
                engines.add(engine.getSubReport(i));
            }
            boolean fail = false;
            int result = 0;
            for (Engine eng : engines) {
                userIdFormula = null;
                Fields fields = eng.getFields();
                for (int i = 0; i < fields.getDatabaseFieldsCount(); i++) {
                    DatabaseField field = fields.getDatabaseField(i);
                    if (isUserNameField(field.getName())) {
                        SetupLogger.LOGGER.info(" Found field " + field.getName());
                        // Name fields with no real references are skipped, so no formula is added
                        // for them.
                        if (field.getRealReferenceCount() > 0) {
                            if (!ensureUserIdFormula(fields)) {
                                SetupLogger.LOGGER.warn("  Report has no Userid field");
                                // Returns before saving, so replacements already made in memory
                                // are never written.
                                return -1;
                            }
                            for (ReferenceHolder holder : field.getReferenceHolders()) {
                                // The order of these instanceof checks decides which branch
                                // handles a holder that matches several types. FieldElement and
                                // Chart2 are checked before the general Element branch.
                                if (holder instanceof FieldElement) {
                                    ((FieldElement)holder).setField(userIdFormula);
                                    SetupLogger.LOGGER.info("  Replaced " + holder.getClass().getName());
                                    result++;
                                } else if (holder instanceof Join) {
                                    SetupLogger.LOGGER.warn("  Join cannot be migrated " + holder.getClass().getName());
                                    fail = true;
                                } else if (holder instanceof PromptField) {
                                    SetupLogger.LOGGER.warn("  Prompt cannot be migrated " + holder.getClass().getName());
                                    fail = true;
                                } else if (holder instanceof Chart2) {
                                    BaseDataset d = ((Chart2)holder).getPlot().getDataset();
                                    // The raw cast treats every data field of the dataset as a
                                    // SummaryField.
                                    for (SummaryField f : (List<SummaryField>) (List) d.getDataFields()) {
                                        if (f.getField().equals(field)) {
                                            f.setField(userIdFormula);
                                            result++;
                                            SetupLogger.LOGGER.info("  Replaced Chart DataField");
                                        }
                                    }
                                    // Each group or label replaced in a chart counts as one
                                    // correction, so a single chart can add up to three.
                                    if (d instanceof OneGroupDataset) {
                                        Group g = ((OneGroupDataset)d).getCategoryGroup();
                                        if (g != null && g.getField().equals(field)) {
                                            g.setField(userIdFormula);
                                            result++;
                                            SetupLogger.LOGGER.info("  Replaced Chart CategoryGroup");
                                        }
                                    } else if (d instanceof ForEachRecordDataset) {
                                        Field f = ((ForEachRecordDataset)d).getLabelField();
                                        if (f != null && f.equals(field)) {
                                            ((ForEachRecordDataset)d).setLabelField(userIdFormula);
                                            result++;
                                            SetupLogger.LOGGER.info("  Replaced Chart LabelField");
                                        }
                                    } else if (d instanceof TwoGroupsDataset) {
                                        TwoGroupsDataset d2 = (TwoGroupsDataset)d;
                                        Group g = d2.getCategoryGroup();
                                        Group g2 = d2.getSeriesGroup();
                                        if (g != null && g.getField().equals(field)) {
                                            g.setField(userIdFormula);
                                            result++;
                                            SetupLogger.LOGGER.info("  Replaced Chart CategoryGroup");
                                        }
                                        if (g2 != null && g2.getField().equals(field)) {
                                            g2.setField(userIdFormula);
                                            result++;
                                            SetupLogger.LOGGER.info("  Replaced Chart SeriesGroup");
                                        }
                                    } else {
                                        SetupLogger.LOGGER.warn(String.format("  Chart with dataset '%s' cannot be migrated", d.getClass().getName()));
                                        fail = true;
                                    }
                                } else if (holder instanceof Element) {
                                    ((Element)holder).setField(userIdFormula);
                                    SetupLogger.LOGGER.info("  Replaced " + holder.getClass().getName());
                                    result++;
                                } else if (holder instanceof SortField) {
                                    ((SortField)holder).setField(userIdFormula);
                                    SetupLogger.LOGGER.info("  Replaced " + holder.getClass().getName());
                                    result++;
                                } else if (holder instanceof Group) {
                                    ((Group)holder).setField(userIdFormula);
                                    SetupLogger.LOGGER.info("  Replaced " + holder.getClass().getName());
                                    result++;
                                } else if (holder instanceof FormulaField) {
                                    FormulaField f = (FormulaField)holder;
                                    String formula = f.getFormula();
                                    // Replaces every literal occurrence of the field placeholder
                                    // in the formula text. The formula still counts as one
                                    // correction, even if it held the placeholder several times or
                                    // not at all.
                                    String newformula = formula.replace(field.getPlaceholderName(), userIdFormula.getPlaceholderName());
                                    ((FormulaField)holder).setFormula(newformula);
                                    SetupLogger.LOGGER.info("  Replaced " + holder.getClass().getName());
                                    SetupLogger.LOGGER.debug("  **************");
                                    SetupLogger.LOGGER.debug("  " + formula);
                                    SetupLogger.LOGGER.debug("  -->");
                                    SetupLogger.LOGGER.debug("  " + newformula);
                                    SetupLogger.LOGGER.debug("  **************");
                                    result++;
                                } else {
                                    SetupLogger.LOGGER.warn(String.format("  Element of type '%s' cannot be migrated", holder.getClass().getName()));
                                    fail = true;
                                }
                            }
                        } else {
                            SetupLogger.LOGGER.info("  Field is not used");
                        }
                    }
                }
            }
            // Saved only when at least one reference was replaced, even if fail is set.
            if (result > 0) {
                RDC.saveEngine(report, engine);
                SetupLogger.LOGGER.info("--- patched ---");
            } else {
                SetupLogger.LOGGER.info("--- not patched ---");
            }
            // Any holder that could not be migrated turns the result into -1, even though the
            // report may already have been saved with partial changes.
            return fail ? -1 : result;
        }

        /**
         * Returns false only when the report has no field whose name ends in userid or usrid. Once
         * the formula exists, the given fields are not looked at again.
         */
        private boolean ensureUserIdFormula(Fields fields) throws ReportException {
            if (userIdFormula == null) {
                // find UserID field
                DatabaseField userIdField = findUserIdField(fields);
                // there is no field that matches the userid pattern
                if (userIdField == null) {
                    return false;
                }
                // Wraps the id field's placeholder in a getUserDisplayName( ... ) call, so the
                // name is resolved from the id when the report runs.
                String formula1 = "getUserDisplayName( " + userIdField.getPlaceholderName() + ")";
                if (userIdFormula == null) {
                    String name = findFormulaName(fields);
                    userIdFormula = fields.addFormulaField(name, formula1, 0);
                    SetupLogger.LOGGER.debug("  Add formula " + name);
                } else {
                    userIdFormula.setFormula(formula1);
                }
            }
            return true;
        }

        private String findFormulaName(Fields fields) {
            String[] candidates = new String[] { "UserName", "UserDisplayName", "FullUserName", "InternalUserName" };
            for (String candidate : candidates) {
                // The fixed names are tried in order, so the first free one wins.
                if (!fields.checkIfNameExists(13, candidate)) {
                    return candidate;
                }
            }
            // If all four names are taken, numbered names are tried next: UserName0, UserName1,
            // and so on.
            for (int id = 0; id < Integer.MAX_VALUE; id++) {
                String candidate = candidates[0] + id;
                if (!fields.checkIfNameExists(13, candidate)) {
                    return candidate;
                }
            }
            throw new IllegalStateException("Cannot find a name for formula!");
        }

        /**
         * Returns the first database field, in field order, whose lower-cased name ends in
         * "userid" or "usrid". For example, "CallerUserID" matches.
         */
        private DatabaseField findUserIdField(Fields fields) throws ReportException {
            for (int i = 0; i < fields.getDatabaseFieldsCount(); i++) {
                DatabaseField field = fields.getDatabaseField(i);
                String name = field.getName().toLowerCase();
                if (name.endsWith("userid")) {
                    return field;
                }
                if (name.endsWith("usrid")) {
                    return field;
                }
            }
            return null;
        }

        private boolean isUserNameField(String name) {
            name = name.toLowerCase();
            // A case-insensitive suffix match, so both "Ticket.UserName" and a plain "Benutzer"
            // count as name fields.
            return name.endsWith("username") || name.endsWith("benutzername") || name.endsWith("benutzer");
        }
    }

    /**
     * Fix the translation from ids to created keys.
     *
     * @param report the file for the report
     * @return number of changes. -1 if an error occurs
     */
    public static int patchTranslations(File report) {
        try {
            Engine engine = RDC.loadEngine(report, "java");
            int i = 0;
            Fields fields = engine.getFields();
            for (int j = 0; j < fields.getFormulaFieldsCount(); j++) {
                FormulaField formulaField = fields.getFormulaField(j);
                // The cheap contains check skips the regex for formulas that never call
                // getTranslation.
                if (formulaField.getFormula() != null && formulaField.getFormula().contains("getTranslation")) {
                    String formula = formulaField.getFormula();
                    Matcher matcher = translationPattern.matcher(formula);
                    // The matcher keeps scanning the original text, so replacing inside the local
                    // copy does not disturb later finds.
                    while (matcher.find()) {
                        i++;
                        // At most two digits, so Integer.valueOf cannot overflow here.
                        String key = HDFieldLocator.getTranslationKeyForSetID(Integer.valueOf(matcher.group(1)));
                        String newTranslationCall = String.format("getTranslation( \"%s\", ContentLocale)", key);
                        // replace() swaps every identical call at once. A formula with
                        // getTranslation(5, ContentLocale) twice is fully converted on the first
                        // find, but i still counts 2.
                        formula = formula.replace(matcher.group(), newTranslationCall);
                    }
                    // Written back even when the pattern found nothing, in which case the formula
                    // is unchanged.
                    formulaField.setFormula(formula);
                }
            }
            if (i > 0) {
                SetupLogger.LOGGER.info(String.format("[Reports] Patched getTranslations in Report %s.", report.getPath()));
                RDC.saveEngine(report, engine);
            }
            return i;
        } catch (ReportException | IllegalArgumentException e) {
            SetupLogger.LOGGER.warn(String.format("[Reports] Cannot patch getTranslations in Report %s.", report.getPath()));
            SetupLogger.LOGGER.warn(e);
            return -1;
        }
    }

    /**
     * Update IDB reports that access to the help desk data base by the technician table. This table is no longer available for the interal data base.
     * The technician table is replaced by using a user id field..

     *
     * @param report the file for the report
     * @return number of changes. -1 if an error occurs.
     */
    @SuppressWarnings("deprecation")
    public static int patchRessourceTable(File report) {
        try {
            Engine engine = RDC.loadEngine(report, "java");
            int i = 0;
            Fields fields = engine.getFields();
            for (int j = 0; j < fields.getDatabaseFieldsCount(); j++) {
                DatabaseField field = fields.getDatabaseField(j);
                String tableName = field.getTableSource().getDatabaseIdentifier();
                // Only fields from the qryBericht_UserList source are considered, compared without
                // case.
                if (tableName == null || !tableName.equalsIgnoreCase("qryBericht_UserList")) {
                    continue;
                }
                // we found a field from the Technician table.

                String fieldName = field.getName();
                // Strips a leading "table." prefix. For example, "qryBericht_UserList.Vorname"
                // becomes "Vorname".
                if (fieldName.startsWith(tableName + '.')) {
                    fieldName = fieldName.substring(tableName.length() + 1);
                }
                if (fieldName.equalsIgnoreCase("vorname") || fieldName.equalsIgnoreCase("nachname")) {
                    // cannot fix if the field is not only used by field elements
                    for (ReferenceHolder elem : field.getReferenceHolders()) {
                        // Checking and removing happen in the same loop. An early return here
                        // leaves earlier removals unsaved, because the report is written only at
                        // the end.
                        if (!(elem instanceof FieldElement)) {
                            SetupLogger.LOGGER.info(String.format("[Reports] Cannot patch ocurrences of ressource.vorname/nachname in Report %s.", report.getPath()));
                            return -1;
                        }
                        Section section = (Section)((FieldElement)elem).getParent();
                        if (section != null) {
                            section.remove((FieldElement) elem);
                        }
                    }
                    fields.removeDatabaseField(j);
                    j--;
                    i++;
                }
            }
            // Saved only if at least one field was removed.
            if (i > 0) {
                SetupLogger.LOGGER.info(String.format("[Reports] Patched Ressource Table in Report %s.", report.getPath()));
                RDC.saveEngine(report, engine);
            }
            return i;
        } catch (ReportException | IllegalArgumentException e) {
            SetupLogger.LOGGER.warn(String.format("[Reports] Cannot patch Ressource in Report %s.", report.getPath()));
            SetupLogger.LOGGER.warn(e);
            return -1;
        }
    }

    private ReportMigrator2 migrator;

    private URL             baseFolder;

    /**
     * Creates the migrator of the reports that are shipped with the program.
     *
     * @param migrator the migrator that patches and copies the reports
     * @param baseFolder the folder "original_reports" on the class path, with the sub folders "reports" (the reports of
     *            the drive, with their "reportHistory.properties") and "print" (the print reports); null if it is missing
     */
    public ReportMigrator( ReportMigrator2 migrator, @Nullable URL baseFolder ) {
        this.migrator = migrator;
        this.baseFolder = baseFolder;
    }

    /**
     * A new installation: imports the shipped reports into the drive and copies the print reports into the print
     * folder.
     *
     * @throws IOException if a report can not be copied
     */
    public void copyReportStructure() throws IOException {
        Path source = extractBaseFolder();
        if( source == null ) {
            return;
        }
        try {
            migrator.importReports( source.resolve( "reports" ).toFile(), source.resolve( "print" ).toFile(),
                                    AppDataLocation.getSubDirectory( "print" ).toFile() );
        } finally {
            IOFunctions.deleteDir( source );
        }
    }

    /**
     * An update: patches the reports of the drive, adds the new shipped reports, replaces the unchanged ones and
     * updates the print reports.
     *
     * @param lastMigratedVersion the version that the reports were migrated to last, or null
     * @throws IOException if a report can not be read or copied
     */
    public void updateReports( @Nullable Version lastMigratedVersion ) throws IOException {
        Path source = extractBaseFolder();
        if( source == null ) {
            return;
        }
        try {
            Path printDir = AppDataLocation.getSubDirectory( "print" );
            migrator.migrateReports( source.resolve( "reports" ).toFile(), lastMigratedVersion != null ? lastMigratedVersion : new Version( "0" ) );
            migrator.deleteDeprecatedReports( printDir );
            migrator.copyReports( source.resolve( "print" ).toFile(), printDir.toFile(), source.resolve( "reports" ).toFile() );
        } finally {
            IOFunctions.deleteDir( source );
        }
    }

    /**
     * @return the extracted base folder, or null with a warning if the shipped reports are missing
     */
    @Nullable
    private Path extractBaseFolder() {
        if( baseFolder == null ) {
            SetupLogger.LOGGER.warn( "[Reports] The original reports are missing on the class path." );
            return null;
        }
        Path source = extractToTempDirectory( baseFolder, "original_reports" );
        return Files.isDirectory( source ) ? source : null;
    }

    /**
     * Decodes the names of a path: the shipped reports are stored with %XX escapes for characters that a file name can
     * not hold.
     *
     * @param path the relative path
     * @return the decoded path
     */
    public static Path decodePath( Path path ) {
        Path result = null;
        for( Path name : path ) {
            String decoded = decodePathString( name.toString() );
            result = result == null ? Paths.get( decoded ) : result.resolve( decoded );
        }
        return result == null ? path : result;
    }

    /**
     * Decodes the %XX escapes (UTF-8) of a file name; other characters, "+" too, stay as they are.
     *
     * @param name the name
     * @return the decoded name
     */
    public static String decodePathString( String name ) {
        if( name == null || name.indexOf( '%' ) < 0 ) {
            return name;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder result = new StringBuilder();
        for( int i = 0; i < name.length(); i++ ) {
            char c = name.charAt( i );
            if( c == '%' && i + 2 < name.length() && isHex( name.charAt( i + 1 ) ) && isHex( name.charAt( i + 2 ) ) ) {
                bytes.write( Integer.parseInt( name.substring( i + 1, i + 3 ), 16 ) );
                i += 2;
                continue;
            }
            if( bytes.size() > 0 ) {
                result.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
                bytes.reset();
            }
            result.append( c );
        }
        if( bytes.size() > 0 ) {
            result.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
        }
        return result.toString();
    }

    private static boolean isHex( char c ) {
        return Character.digit( c, 16 ) >= 0;
    }

    /**
     * Copies a folder of the class path (in a directory or in a jar) into a new temporary directory.
     *
     * @param source the folder, may be null
     * @param name the prefix of the name of the temporary directory
     * @return the temporary directory; it does not exist if the source is null or can not be read
     */
    public static Path extractToTempDirectory( @Nullable URL source, String name ) {
        Path target = null;
        try {
            target = Files.createTempDirectory( name );
            if( source == null ) {
                Files.delete( target );
                return target;
            }
            URI uri = source.toURI();
            if( "jar".equals( uri.getScheme() ) ) {
                try( FileSystem fs = FileSystems.newFileSystem( uri, Collections.emptyMap() ) ) {
                    copyTree( fs.provider().getPath( uri ), target );
                }
            } else {
                copyTree( Paths.get( uri ), target );
            }
            return target;
        } catch( IOException | URISyntaxException | RuntimeException e ) {
            SetupLogger.LOGGER.error( e );
            if( target != null ) {
                try {
                    IOFunctions.deleteDir( target );
                } catch( IOException ex ) {
                    SetupLogger.LOGGER.error( ex );
                }
                return target;
            }
            return Paths.get( System.getProperty( "java.io.tmpdir" ), name + "-missing" );
        }
    }

    private static void copyTree( Path sourceRoot, Path targetRoot ) throws IOException {
        try( Stream<Path> paths = Files.walk( sourceRoot ) ) {
            for( Path path : (Iterable<Path>)paths::iterator ) {
                Path target = targetRoot.resolve( sourceRoot.relativize( path ).toString() );
                if( Files.isDirectory( path ) ) {
                    Files.createDirectories( target );
                } else {
                    Files.copy( path, target, StandardCopyOption.REPLACE_EXISTING );
                }
            }
        }
    }
}
