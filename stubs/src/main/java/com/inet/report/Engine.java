// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;

/**
 * A report. The stand-in holds the report's model (data sources, fields, prompts, summary) that the program
 * builds or that a report file holds. {@link #execute()} reads the rows of the report's tables from their data
 * sources (the program's data factories, or SQL on a database connection) with the prompts' values, and writes them
 * plainly into a document of the export format: PDF, or plain text for "txt", "text" and "email". The rendered
 * document is page 1.
 * <p>
 * A report file of the stand-in is a ZIP archive with the entry {@value #DEFINITION} (and the entry "i-net mark"
 * that the program looks for in its shipped reports). The entry is a properties file:
 * <pre>
 * title, comments         summary of the report
 * prompt.N=name,type      the prompts in order ("prompt0" of a request is prompt.0); type 6 number, 8 boolean, 11 text
 * datasource.N=name       the data source configurations
 * formula.name=formula    formula fields, {&#64;name} in formulas
 * table.N=alias           the tables in order, with:
 * table.N.datasource=M    the index of their data source (default 0)
 * table.N.source=...      a table of the data source, or a SQL SELECT whose {?prompt} are bound as parameters
 * table.N.param.name=...  the formula of an input parameter of the table (default: the prompt of that name, if any);
 *                         a list of values reads the table once for each value
 * table.N.selection=...   record selection formula: rows for which it isn't true are left out
 * table.N.title=...       the heading of the table in the document
 * table.N.line=...        the formula of the text of a row, a [list] gives lines (default: "column: value" lines)
 * table.N.columns=a,b     the columns that are written (default: all)
 * </pre>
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

    /** the entry of a report file that holds the report's definition */
    static final String DEFINITION = "report.properties";

    private static final Pattern PROMPT = Pattern.compile( "\\{\\?([^}]+)\\}" );

    private final String exportFormat;

    private final DatabaseTables databaseTables = new DatabaseTables( this );

    private final Fields fields = new Fields();

    private final SummaryInfo summaryInfo = new SummaryInfo();

    private final Trigger trigger = new Trigger( this );

    private final Translations translations = new Translations();

    private final List<Engine> subReports = new ArrayList<>();

    private final Properties prompts = new Properties();

    private final Properties definition = new Properties();

    private final Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();

    private URL reportFile;

    private Locale locale = Locale.getDefault();

    private String selectionFormula = "";

    private byte[] document;

    /**
     * @param exportFormat the format of the output, e.g. "pdf" or "java"
     */
    public Engine( String exportFormat ) {
        this.exportFormat = exportFormat == null ? "pdf" : exportFormat;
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
     * Loads a report file: its summary, prompts, data sources, formulas and tables.
     * @param url the report file
     * @throws ReportException if it is missing or is no report file of the stand-in
     */
    public void setReportFile( URL url ) throws ReportException {
        this.reportFile = url;
        if( url == null ) {
            throw new ReportException( "The report file is missing", 0 );
        }
        try( InputStream in = url.openStream() ) {
            load( in );
        } catch( IOException e ) {
            throw new ReportException( "The report file " + url + " can't be read: " + e, 0, e );
        }
    }

    /**
     * Reads the definition of a report file, see the class comment.
     * @param in the report file
     * @throws IOException if it can't be read or has no definition
     * @throws ReportException if the report engine refuses a part of it
     */
    void load( InputStream in ) throws IOException, ReportException {
        ZipInputStream zip = new ZipInputStream( in, StandardCharsets.UTF_8 );
        for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if( entry.getName().equals( DEFINITION ) ) {
                definition.load( new java.io.InputStreamReader( zip, StandardCharsets.UTF_8 ) );
                summaryInfo.setReportTitle( definition.getProperty( "title", "" ) );
                summaryInfo.setComments( definition.getProperty( "comments", "" ) );
                for( int i = 0; definition.containsKey( "prompt." + i ); i++ ) {
                    String[] prompt = definition.getProperty( "prompt." + i ).split( "," );
                    fields.add( new PromptField( prompt[0].trim(), prompt.length > 1 ? Integer.parseInt( prompt[1].trim() ) : 11 ) );
                }
                for( int i = 0; definition.containsKey( "datasource." + i ); i++ ) {
                    String name = definition.getProperty( "datasource." + i ).trim();
                    Datasource ds = databaseTables.createDatasource( name );
                    ds.setDataSourceConfiguration( DataSourceConfigurationManager.getDataSource( name ) );
                }
                for( String key : definition.stringPropertyNames() ) {
                    if( key.startsWith( "formula." ) ) {
                        fields.addFormulaField( key.substring( 8 ), definition.getProperty( key ), 11 );
                    }
                }
                for( int i = 0; definition.containsKey( "table." + i ); i++ ) {
                    Datasource ds = databaseTables.getDatasource( Integer.parseInt( table( i, "datasource", "0" ) ) );
                    ds.createTableSource( table( i, "source", "" ), definition.getProperty( "table." + i ) );
                }
                return;
            }
        }
        throw new IOException( "no " + DEFINITION + " in the report file" );
    }

    /**
     * @param index the index of a table of the report file
     * @param key a key of the table
     * @param defaultValue the value if the report file has none
     * @return the value
     */
    private String table( int index, String key, String defaultValue ) {
        return definition.getProperty( "table." + index + "." + key, defaultValue ).trim();
    }

    /**
     * Writes the report file: its definition, with the summary of the report.
     * @param out where to
     * @throws IOException if it can't be written
     */
    void save( OutputStream out ) throws IOException {
        definition.setProperty( "title", summaryInfo.getReportTitle() );
        definition.setProperty( "comments", summaryInfo.getComments() );
        ZipOutputStream zip = new ZipOutputStream( out, StandardCharsets.UTF_8 );
        zip.putNextEntry( new ZipEntry( "i-net mark" ) );
        zip.closeEntry();
        zip.putNextEntry( new ZipEntry( DEFINITION ) );
        definition.store( new java.io.OutputStreamWriter( zip, StandardCharsets.UTF_8 ), null );
        zip.closeEntry();
        zip.finish();
    }

    /**
     * @param name the name of a prompt field
     * @return it, or null
     */
    PromptField getPromptField( String name ) {
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            if( fields.getPromptField( i ).getName().equalsIgnoreCase( name ) ) {
                return fields.getPromptField( i );
            }
        }
        return null;
    }

    /**
     * @param formula the record selection formula
     */
    public void setSF( String formula ) {
        this.selectionFormula = formula;
    }

    /**
     * Renders the report: gives the prompts their values, reads the rows of each table, keeps those that the
     * selection formulas allow, and writes the document.
     * @throws ReportException if a data source, a formula or the writing fails
     */
    public void execute() throws ReportException {
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            PromptField pf = fields.getPromptField( i );
            String value = prompts.getProperty( pf.getName() );
            if( value != null ) {
                pf.setPromptValue( pf.convert( value ) );
            }
        }
        data.clear();
        try {
            for( int i = 0; definition.containsKey( "table." + i ); i++ ) {
                String alias = definition.getProperty( "table." + i );
                List<Map<String, Object>> rows = new ArrayList<>();
                data.put( alias, rows );
                String selection = table( i, "selection", "" );
                Formula select = selection.isEmpty() ? null : Formula.parse( selection );
                for( Map<String, Object> row : readRows( i, databaseTables.getTablesource( alias ) ) ) {
                    if( select == null || Formula.truth( select.eval( context( alias, row ) ) ) ) {
                        rows.add( row );
                    }
                }
            }
        } finally {
            for( int i = 0; i < databaseTables.getDatasourceCount(); i++ ) {
                databaseTables.getDatasource( i ).closeConnection();
            }
        }
        document = PlainDocument.write( this, exportFormat );
    }

    /**
     * @param index the index of the table in the report file
     * @param ts its table source
     * @return its rows, column name to value
     * @throws ReportException if they can't be read
     */
    private List<Map<String, Object>> readRows( int index, TableSource ts ) throws ReportException {
        List<Map<String, Object>> rows = new ArrayList<>();
        DataFactory factory = ts.getDatasource().getDataFactory();
        if( factory instanceof BaseDataFactory ) {
            List<String> columns = new ArrayList<>();
            ts.getInputParameters().clear();
            for( ColumnInfo col : factory.getColumns( ts ) ) {
                if( col.getColumnType() == ColumnInfo.COLUMN ) {
                    columns.add( col.getName() );
                } else if( col.getColumnType() == ColumnInfo.PARAMETER ) {
                    PromptField param = new PromptField( col.getName(), col.getType() );
                    String formula = table( index, "param." + col.getName(), "" );
                    PromptField prompt = getPromptField( col.getName() );
                    if( !formula.isEmpty() ) {
                        param.setPromptValue( Formula.parse( formula ).eval( context( null, null ) ) );
                    } else if( prompt != null ) {
                        param.setPromptValue( prompt.getPromptValue() );
                    }
                    ts.getInputParameters().add( param );
                }
            }
            PromptField list = null;
            for( PromptField param : ts.getInputParameters() ) {
                if( list == null && param.getPromptValue() instanceof Object[] ) {
                    list = param;
                }
            }
            // a table whose parameter has several values is read once for each value
            Object[] values = list == null ? new Object[1] : (Object[])list.getPromptValue();
            for( Object value : values ) {
                if( list != null ) {
                    list.setPromptValue( value );
                }
                TableData tableData = ((BaseDataFactory)factory).getTableSourceData( ts );
                SimpleResultSet rs = tableData == null ? null : tableData.getResultSet();
                try {
                    while( rs != null && rs.next() ) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for( int c = 0; c < columns.size(); c++ ) {
                            row.put( columns.get( c ), rs.getObject( c + 1 ) );
                        }
                        rows.add( row );
                    }
                } catch( SQLException e ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
            }
            return rows;
        }
        String source = ts.getDatabaseIdentifier();
        List<Object> params = new ArrayList<>();
        if( source.regionMatches( true, 0, "select", 0, 6 ) ) {
            Matcher m = PROMPT.matcher( source );
            StringBuilder sql = new StringBuilder();
            while( m.find() ) {
                PromptField prompt = getPromptField( m.group( 1 ) );
                Object value = prompt == null ? null : prompt.getPromptValue();
                params.add( value instanceof Object[] ? Arrays.asList( (Object[])value ).get( 0 ) : value );
                m.appendReplacement( sql, "?" );
            }
            source = m.appendTail( sql ).toString();
        } else if( source.matches( "\\w+" ) ) {
            source = "SELECT * FROM " + source;
        } else {
            throw ReportExceptionFactory.createReportException( com.inet.report.i18n.ReportErrorCode.TableNotFound, source );
        }
        try( PreparedStatement st = ts.getDatasource().connection().prepareStatement( source ) ) {
            for( int p = 0; p < params.size(); p++ ) {
                st.setObject( p + 1, params.get( p ) );
            }
            try( ResultSet rs = st.executeQuery() ) {
                ResultSetMetaData meta = rs.getMetaData();
                while( rs.next() ) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for( int c = 1; c <= meta.getColumnCount(); c++ ) {
                        row.put( meta.getColumnLabel( c ), rs.getObject( c ) );
                    }
                    rows.add( row );
                }
            }
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return rows;
    }

    /**
     * @param alias the table whose row is the current one, or null
     * @param row the current row, or null
     * @return the values of the fields for a formula: the columns of the current row (of other tables: of their first
     *         row), the prompts and the formula fields
     */
    Formula.Context context( String alias, Map<String, Object> row ) {
        return new Formula.Context() {
            @Override
            public Object field( String name ) throws ReportException {
                if( name.startsWith( "?" ) ) {
                    PromptField prompt = getPromptField( name.substring( 1 ) );
                    if( prompt == null ) {
                        throw new ReportException( "Unknown prompt: " + name, 0 );
                    }
                    return prompt.getPromptValue();
                }
                if( name.startsWith( "@" ) ) {
                    for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
                        FormulaField f = fields.getFormulaField( i );
                        if( f.getName().equalsIgnoreCase( name.substring( 1 ) ) ) {
                            return Formula.parse( f.getFormula() ).eval( this );
                        }
                    }
                    throw new ReportException( "Unknown formula: " + name, 0 );
                }
                int dot = name.indexOf( '.' );
                String table = dot < 0 ? alias : name.substring( 0, dot );
                Map<String, Object> values = table != null && table.equals( alias ) ? row : first( table );
                if( values == null || !values.containsKey( name.substring( dot + 1 ) ) ) {
                    if( data.containsKey( table ) && values == null ) {
                        return null; // the table has no rows
                    }
                    throw new ReportException( "Unknown field: " + name, 0 );
                }
                return values.get( name.substring( dot + 1 ) );
            }
        };
    }

    private Map<String, Object> first( String alias ) {
        List<Map<String, Object>> rows = data.get( alias );
        return rows == null || rows.isEmpty() ? null : rows.get( 0 );
    }

    /**
     * @return the tables of the report file with their rows, after {@link #execute()}
     */
    Map<String, List<Map<String, Object>>> getData() {
        return data;
    }

    /**
     * @param alias a table
     * @param key a key of the table in the report file: "title", "line" or "columns"
     * @return the value, or null
     */
    String getTableProperty( String alias, String key ) {
        for( int i = 0; definition.containsKey( "table." + i ); i++ ) {
            if( definition.getProperty( "table." + i ).equals( alias ) ) {
                return definition.getProperty( "table." + i + "." + key );
            }
        }
        return null;
    }

    /**
     * @return the locale of the output
     */
    Locale getLocale() {
        return locale;
    }

    /**
     * @return the count of rendered pages: 1 after {@link #execute()} (the whole document), else 0
     */
    public int getPageCount() {
        return document == null ? 0 : 1;
    }

    /**
     * @param page a page, from 1
     * @return the rendered page: the whole document
     * @throws ReportException if the report is not rendered or has no such page
     */
    public byte[] getPageData( int page ) throws ReportException {
        if( document == null || page != 1 ) {
            throw new ReportException( "The report has no page " + page, 0 );
        }
        return document;
    }
}
