// Stand-in for the platform's task planner reporting plugin, written from the program's calls; not the maker's code.
package com.inet.taskplanner.reporting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

/**
 * The job "report": runs the reports of the property "reports" (report URLs such as "drive:/folder/a.rpt", separated
 * by ";") with the prompts of the property "prompts" (a JSON array of {"key", "value"}) in the format "export_fmt".
 * A report in the format "email" gives its text, the others a file named after "report.title" (else the report). The
 * meta properties of the result are "jobresult" (the text), "filename" and "report.formula", the value of the
 * formula of the property "formula" in the last report.
 */
public class ReportJobFactory extends JobFactory<Job> {

    /** the name of the job */
    public static final String NAME = "report";

    /**
     * Creates the factory.
     */
    public ReportJobFactory() {
        super( NAME );
    }

    @Override
    public JobInfo getInformation( @Nullable GUID taskID ) {
        List<Field> fields = new ArrayList<>();
        String[][] keysAndLabels = { { "reports", "Reports" }, { "prompts", "Prompts" }, { "export_fmt", "Format" }, { "formula", "Formula" },
                                     { "report.title", "Report title" } };
        for( String[] field : keysAndLabels ) {
            fields.add( new TextField( field[0], field[1] ) );
        }
        return new JobInfo( NAME, "Report", "Runs reports", null, null, null, fields );
    }

    @Override
    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        String reports = definition.getProperty( "reports" );
        if( reports == null || reports.isBlank() ) {
            throw new ValidationException( new String[] { "No report is given" } );
        }
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();
        entries.add( new SummaryEntry( "Reports", definition.getProperty( "reports" ) ) );
        entries.add( new SummaryEntry( "Format", definition.getProperty( "export_fmt" ) ) );
        return new JobSummaryInfo( entries, null );
    }

    @Override
    public List<ResultFlavor> getResultFlavors( @Nonnull JobDefinition definition ) {
        List<ResultFlavor> flavors = new ArrayList<>();
        flavors.add( "email".equals( definition.getProperty( "export_fmt" ) ) ? ResultFlavor.TEXT : ResultFlavor.FILE );
        return flavors;
    }

    @Override
    protected Job createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID ) {
        Map<String, String> props = new HashMap<>( definition.getProperties() );
        return new Job( definition.getCondition() ) {
            @Override
            protected JobResultContainer run() throws TaskExecutionException {
                List<Result> results = new ArrayList<>();
                Map<String, String> meta = new HashMap<>();
                String format = props.getOrDefault( "export_fmt", "pdf" );
                try {
                    for( String report : props.get( "reports" ).split( ";" ) ) {
                        Properties request = new Properties();
                        request.setProperty( "report", report.trim() );
                        request.setProperty( "export_fmt", format );
                        List<Map<?, ?>> prompts = IOFunctions.fromJsonNullable( props.get( "prompts" ), List.class );
                        for( Map<?, ?> prompt : prompts == null ? new ArrayList<Map<?, ?>>() : prompts ) {
                            request.setProperty( "prompt" + prompt.get( "key" ), String.valueOf( prompt.get( "value" ) ) );
                        }
                        Engine engine = Cache.getEngineFactory().createEngine( request );
                        engine.execute();
                        String formula = props.get( "formula" );
                        if( formula != null && !formula.isBlank() ) {
                            FormulaField field = engine.getFields().addFormulaField( "taskplanner", formula, 11 );
                            engine.getTrigger().setFormula( field );
                            Object value = engine.getTrigger().getResult();
                            meta.put( "report.formula", value == null ? "" : String.valueOf( value ) );
                        }
                        byte[] document = engine.getPageData( 1 );
                        if( format.equals( "email" ) ) {
                            String text = new String( document, StandardCharsets.UTF_8 );
                            results.add( new TextResult( text ) );
                            meta.put( "jobresult", text );
                            continue;
                        }
                        String title = props.get( "report.title" );
                        String name = (title != null && !title.isBlank() ? title : new File( report.replaceAll( "\\.rpt$", "" ) ).getName()) + "." + format;
                        File file = File.createTempFile( "report", "." + format );
                        Files.write( file.toPath(), document );
                        results.add( new LocalFileResult( file, true ) {
                            @Override
                            public @Nonnull String getFileName() {
                                return name;
                            }
                        } );
                        meta.put( "filename", name );
                    }
                } catch( ReportException | IOException e ) {
                    throw new TaskExecutionException( e );
                }
                return new ResultContainer( results, meta );
            }
        };
    }
}
