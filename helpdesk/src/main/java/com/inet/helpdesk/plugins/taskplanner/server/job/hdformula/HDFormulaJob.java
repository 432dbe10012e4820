/*
 * Runs a user-entered formula in an empty report engine and hands its result to the task planner.
 * The constructor takes the formula text from the job definition. run() builds an engine, adds the
 * formula as a field, checks it, attaches it to the engine's trigger and executes. It then stores
 * the trigger result as text, both in the field wasResult and in the returned meta properties
 * under the formula key. evaluateCondition compares the configured condition value with wasResult,
 * so it only gives a real answer after run() has finished on the same instance.
 */
package com.inet.helpdesk.plugins.taskplanner.server.job.hdformula;

import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.Trigger;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The job to execute an helpdesk formula
 */
public class HDFormulaJob extends Job
{
    /**
     * The id property for the formula
     */
    public static final String PROPERTY_FORMULA = "hdformula";

    private final String formula;

    /**
     * Text form of the last trigger result. It stays null until executeReport completes, and while
     * it is null evaluateCondition returns false.
     */
    private String wasResult;

    /**
     * Create a new instance
     * 
     * @param definition the initial definition
     */
    public HDFormulaJob( JobDefinition definition )
    {
        super( definition.getCondition() );
        this.formula = definition.getProperty( PROPERTY_FORMULA );
    }

    private void executeReport( @Nonnull Map<String, String> metaProperties ) throws ReportException, IOException
    {
        Engine eng = RDC.createEmptyEngine( "java" );
        Fields fields = eng.getFields();
        FormulaField formula = fields.addFormulaField( "trigger", this.formula, 3 );
        // A return value of -1 means the formula did not pass the check. The localized
        // ReportException thrown here reaches run(), which wraps it in a TaskExecutionException.
        if( FormulaField.checkFormula( this.formula, false, eng ) == -1 )
        {
            throw new ReportException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "HDFormula.invalidFormula" ), 0 );
        }
        Trigger trigger = eng.getTrigger();
        trigger.setFormula( formula );
        eng.execute();
        eng.getPageCount();
        // String concatenation turns the result into text, and a null result becomes "null". For
        // example, a formula yielding Boolean true gives "true", which matches the factory's
        // default condition value.
        String result = "" + trigger.getResult();
        wasResult = result;
        metaProperties.put( PROPERTY_FORMULA, result );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        Map<String, String> metaProperties = new HashMap<>();

        try
        {
            executeReport( metaProperties );
        }
        catch( ReportException | IOException e )
        {
            throw new TaskExecutionException( e );
        }

        // The result list is always empty, so the formula outcome travels only in the meta
        // properties.
        return new ResultContainer( new ArrayList<>(), metaProperties );
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
    {
        // value condition stored under property key HDFormulaJobFactory.VALUE_CONDITION
        String conditionValue = conditionDefinition.getProperty( HDFormulaJobFactory.VALUE_CONDITION );
        // The comparison is exact and case-sensitive, so a condition of "True" does not match a
        // result of "true".
        return conditionValue != null && conditionValue.equals( wasResult );
    }

}
