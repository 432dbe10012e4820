/*
 * Plugs the formula job into the task planner. It describes the settings and condition form,
 * validates definitions, creates HDFormulaJob instances, builds summaries and fills series values
 * into the formula. isAutoResolvePlaceholders returns false, so customPatchDefinitionProperties
 * does the substitution itself: each {key} is replaced by the series value, with double quotes
 * doubled. Because real values are only known at run time, validate checks the syntax after
 * swapping every {…} placeholder for 1. The condition form's single text field, VALUE_CONDITION
 * with default "true", holds the value that HDFormulaJob.evaluateCondition compares with the
 * formula result.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.hdformula;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The job factory which handles helpdesk formula jobs
 */
public class HDFormulaJobFactory extends JobFactory<HDFormulaJob>
{
    /**
     * The name of the extension which can be referenced to create a factory for this job
     */
    public static final String EXTENSION_NAME = "taskplanner.helpdesk.formula";

    /**
     * Condition property key. HDFormulaJob reads the same key when it compares the formula result.
     */
    static final String VALUE_CONDITION = "VALUE_CONDITION";

    /**
     * Create a new instance
     */
    public HDFormulaJobFactory()
    {
        super( EXTENSION_NAME );
    }

    public List<ResultFlavor> getResultFlavors( JobDefinition def )
    {
        // No result flavors are offered, because the job produces only meta properties and no
        // result entries.
        return new ArrayList<>();
    }

    @Override
    protected void validateCondition( @Nonnull JobDefinition jobDefinition ) throws ValidationException
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobInfo getInformation( @Nullable GUID taskID )
    {
        // getResource returns null when the icon is not on the classpath, and that null is passed
        // on to JobInfo.
        URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/hdformula_32.png" );

        String helpKey = "taskplanner.job.hdformula";

        String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormulaName" );
        String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormulaDesc" );

        List<Field> fields = new ArrayList<>();
        fields.add( new LabelField( "desclabel", "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormulaDesc" ) ) );
        TextAreaField formulaField = new TextAreaField( HDFormulaJob.PROPERTY_FORMULA,
                                                        HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.formula" ) );
        fields.add( formulaField );

        List<Field> conditionFields = new ArrayList<>();
        Field valueConditionField = new TextField( VALUE_CONDITION, HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.formula.valueCondition" ) );
        // With this default the condition holds when the formula evaluates to boolean true, since
        // the job compares the result in its text form.
        valueConditionField.setValue( "true" );
        conditionFields.add( valueConditionField );

        return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo( conditionFields ), fields,
                            new ArrayList<String>()
                            {
                                {
                                    add( HDFormulaJob.PROPERTY_FORMULA );
                                }
                            } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HDFormulaJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID )
    {
        return new HDFormulaJob( definition );
    }

    @Override
    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        String formula = definition.getProperty( HDFormulaJob.PROPERTY_FORMULA );
        // isBlank rejects both the empty string and whitespace-only text before any engine is
        // created.
        if( formula == null || formula.isBlank() )
        {
            throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.formulaRequired" ) );
        }

        Engine eng = RDC.createEmptyEngine( "java" );
        try
        {
            // The pattern needs at least one character between the braces. For example,
            // "{ticketid} > 5" is checked as "1 > 5", while a bare "{}" is left unchanged.
            formula = formula.replaceAll( "\\{[^}]+\\}", "1" ); // replace placeholders with a dummy value
            // As in HDFormulaJob, -1 marks a failed check. Any other value accepts the definition.
            if( FormulaField.checkFormula( formula, false, eng ) != -1 )
            {
                return;
            }
        }
        catch( ReportException e )
        {
            // ignore and fall down to exception
        }
        // Reached both when the check returns -1 and when it throws a ReportException, so both
        // cases produce the same localized error.
        throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.invalidFormula" ) );
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
    {
        ArrayList<SummaryEntry> summary = new ArrayList<>();
        String formula = definition.getProperty( HDFormulaJob.PROPERTY_FORMULA );
        if( formula == null )
        {
            formula = "";
        }
        // Multi-line formulas are cut after the first line break. For example, "a=1\nb=2" is shown
        // as "a=1\n...".
        if( formula.contains( "\n" ) )
        {
            formula = formula.substring( 0, formula.indexOf( '\n' ) + 1 ) + "...";
        }
        summary.add( new SummaryEntry( "", formula ) );

        List<SummaryEntry> conditionSummary = new ArrayList<>();
        ConditionDefinition condition = definition.getCondition();
        // The condition entry is added only when a condition exists. The stored value may be null
        // and is passed to the message unchanged.
        if( condition != null )
        {
            String value = condition.getProperties().get( VALUE_CONDITION );
            conditionSummary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.formula.conditionTitle" ),
                                                    HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.formula.valueConditionSummary",
                                                                                                value ) ) );
        }
        return new JobSummaryInfo( summary, conditionSummary );
    }

    @Override
    public boolean isAutoResolvePlaceholders()
    {
        // Turns off the framework's automatic placeholder resolution, so this factory substitutes
        // series values itself.
        return false;
    }

    @Override
    protected JobDefinition customPatchDefinitionProperties( JobDefinition baseDefinition, Map<String, String> seriesProperties,
                                                             @Nullable GUID taskID )
    {
        // Changes are written to this copy, which is returned, and the formula is set on it only
        // when both the formula and the series properties are present.
        JobDefinition patched = baseDefinition.copyDefinition();

        String formula = baseDefinition.getProperty( HDFormulaJob.PROPERTY_FORMULA );
        if( formula != null && seriesProperties != null )
        {
            for( Map.Entry<String, String> entry : seriesProperties.entrySet() )
            {
                String value = entry.getValue();
                if( value == null )
                {
                    value = "";
                }
                // Null values become empty text, and placeholders with no matching series key stay
                // as they are. For example, with subject = say "hi", the text {subject} becomes
                // say ""hi"".
                formula = formula.replace( "{" + entry.getKey() + "}", value.replace( "\"", "\"\"" ) );
            }
            patched.setProperty( HDFormulaJob.PROPERTY_FORMULA, formula );
        }

        ConditionDefinition condition = patched.getCondition();
        if( condition != null && seriesProperties != null )
        {
            // Placeholders in the condition are patched field by field, using each field that
            // getInformation declares for the condition form together with that field's own
            // placeholder handling.
            JobInfo info = getInformation( taskID );
            if( info != null && info.getConditionInfo() != null )
            {
                Map<String, String> conditionProperties = condition.getProperties();
                info.getConditionInfo().getFields().forEach( f -> {
                    conditionProperties.put( f.getKey(),
                                             f.patchSeriesPlaceholderInValue( conditionProperties.get( f.getKey() ), seriesProperties ) );
                } );
            }
        }

        return patched;
    }
}
