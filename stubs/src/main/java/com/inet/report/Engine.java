// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A report. The stand-in holds the report's model (data sources, fields, prompts, summary) that the program
 * builds; it renders nothing: {@link #execute()} fails with "reporting engine not available".
 */
public class Engine {

    /**
     * The translations of a report.
     */
    public static class Translations {
        /**
         * @param locale a locale
         * @return the translations for it; a report of the stand-in has none
         */
        public Properties getTranslation( Locale locale ) {
            return new Properties();
        }

        /**
         * @param locale a locale
         * @return the translations for it as bundle; a report of the stand-in has none
         */
        public ResourceBundle getResourceBundle( Locale locale ) {
            return new java.util.ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[0][];
                }
            };
        }
    }

    private final String exportFormat;

    private final DatabaseTables databaseTables = new DatabaseTables( this );

    private final Fields fields = new Fields();

    private final SummaryInfo summaryInfo = new SummaryInfo();

    private final Trigger trigger = new Trigger();

    private final Translations translations = new Translations();

    private final List<Engine> subReports = new ArrayList<>();

    private final Properties prompts = new Properties();

    private URL reportFile;

    private Locale locale = Locale.getDefault();

    private String selectionFormula = "";

    /**
     * @param exportFormat the format of the output, e.g. "pdf" or "java"
     */
    public Engine( String exportFormat ) {
        this.exportFormat = exportFormat;
    }

    /**
     * @return the data sources and tables
     */
    public DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    /**
     * @return the fields
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * @return title and comments
     */
    public SummaryInfo getSummaryInfo() {
        return summaryInfo;
    }

    /**
     * @return the title
     */
    public String getReportTitle() {
        return summaryInfo.getReportTitle();
    }

    /**
     * @return the trigger formula
     */
    public Trigger getTrigger() {
        return trigger;
    }

    /**
     * @return the translations
     */
    public Translations getTranslations() {
        return translations;
    }

    /**
     * @param index the index
     * @return the sub report
     */
    public Engine getSubReport( int index ) {
        return subReports.get( index );
    }

    /**
     * @return the count of sub reports
     */
    public int getSubReportCount() {
        return subReports.size();
    }

    /**
     * @param locale the locale of the output
     */
    public void setLocale( Locale locale ) {
        this.locale = locale;
    }

    /**
     * @param name the name of a prompt
     * @param value its value
     */
    public void setPrompt( String name, String value ) {
        prompts.setProperty( name, value );
    }

    /**
     * Loads a report file.
     * @param url the report file
     * @throws ReportException always: the report file format is not available without the reporting engine
     */
    public void setReportFile( URL url ) throws ReportException {
        this.reportFile = url;
        throw ReportExceptionFactory.engineNotAvailable();
    }

    /**
     * @param formula the record selection formula
     */
    public void setSF( String formula ) {
        this.selectionFormula = formula;
    }

    /**
     * Renders the report.
     * @throws ReportException always: no reporting engine is part of this build
     */
    public void execute() throws ReportException {
        throw ReportExceptionFactory.engineNotAvailable();
    }

    /**
     * @return the count of rendered pages: 0, nothing is rendered
     */
    public int getPageCount() {
        return 0;
    }

    /**
     * @param page a page, from 1
     * @return the rendered page
     * @throws ReportException always: nothing is rendered
     */
    public byte[] getPageData( int page ) throws ReportException {
        throw ReportExceptionFactory.engineNotAvailable();
    }
}
