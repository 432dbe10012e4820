/*
 * Installs the default HTML and text bodies of the pgpkeyreceived mail template from classpath
 * resources. hasPendingTasks and execute apply the same check, so the step only has work while
 * either body is missing.
 */
package com.inet.helpdesk.plugins.pgp.server.setup;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugins.pgp.server.PGPEntryPoint;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Setup service to store the default mail templates for the pgp plugin.
 */
public class PGPTemplateInstallStep extends AutoSetupStep
{

    @Override
    public StepKey stepKey()
    {
        return new StepKey( "PGPTemplateInstallStep" );
    }

    @Override
    public String getStepDisplayName()
    {
        return PGPEntryPoint.MSG.getMsg( "mailtemplates.pgp.pgpkeyreceived.install" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        MailTemplateData template = MailTemplatesManager.getTemplate( "pgpkeyreceived", null, null );
        // Pending while the stored template lacks its HTML body, its text body, or both.
        return template.getHtmlData() == null || template.getTextData() == null;
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 5823 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> PGPEntryPoint.MSG.getMsg( "mailtemplates.pgp.pgpkeyreceived.executionMessage" );
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData )
        throws StepExecutionException
    {
        MailTemplateData template = MailTemplatesManager.getTemplate( "pgpkeyreceived", null, null );
        // Execute repeats the check, so the template is not saved again once both bodies are
        // present.
        if( template.getHtmlData() == null || template.getTextData() == null )
        {
            if( template.getHtmlData() == null )
            {
                // Each body is read on its own, so an existing body is kept and a failure reading
                // one resource is logged without stopping the other.
                try( InputStream resourceAsStream = getClass().getResourceAsStream( "/com/inet/helpdesk/plugins/pgp/server/help/pgp/templates/pgpkeyreceived.html" ) )
                {
                    template.setHtmlData( IOFunctions.readString( resourceAsStream, StandardCharsets.UTF_8 ) );
                }
                catch( Throwable t )
                {
                    HDLogger.error( t );
                }
            }

            if( template.getTextData() == null )
            {
                try( InputStream resourceAsStream = getClass().getResourceAsStream( "/com/inet/helpdesk/plugins/pgp/server/help/pgp/templates/pgpkeyreceived.txt" ) )
                {
                    template.setTextData( IOFunctions.readString( resourceAsStream, StandardCharsets.UTF_8 ) );
                }
                catch( Throwable t )
                {
                    HDLogger.error( t );
                }
            }
            // The template is saved even if a resource failed; the missing body then stays null,
            // and hasPendingTasks keeps reporting work.
            MailTemplatesManager.createOrUpdateTemplate( template );
        }
    }
}
