/*
 * Joins the texts of chosen ticket steps into one HTML fragment, optionally quoted and wrapped in
 * the default font, and returns it with a plain-text version. handleRequest keeps only the step
 * IDs that belong to the ticket and appends their texts from highest to lowest ID, separated by
 * <br>; plain-text steps are turned into HTML first. A reply header is prefixed only when exactly
 * one step text was appended. Quoting is applied before the header is inserted, so the header
 * stays outside the quote, and the font wrapper is added last as the outermost element.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetStepTextsCombinedRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetStepTextsCombinedResponse;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetStepTextsCombined extends AbstractTicketListHandler<GetStepTextsCombinedRequest, GetStepTextsCombinedResponse>
{

    /**
     * @return the method name to use in the json hint, cannot be null
     */
    @Override
    public String getMethodName()
    {
        return "ticketlist.getsteptextscombined";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected GetStepTextsCombinedResponse handleRequest( HttpServletRequest request, HttpServletResponse response, GetStepTextsCombinedRequest input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        StringBuilder text = new StringBuilder();
        int ticketId = input.getTicketId();
        boolean quotation = input.isQuotation();
        List<Integer> stepIds = input.getStepIds();
        String header = null;
        // Set to each step as it is appended, so after the loop it holds the last one; it is read
        // only when stepIndex is 1, where that is the single appended step.
        ReaStepVO firstStep = null;
        // Counts only the steps whose text was appended; steps skipped for a missing step or text
        // do not count.
        int stepIndex = 0;

        if( stepIds != null )
        {
            Set<Integer> availableStepsIds = new HashSet<>();
            TicketReader ticketReader = TicketManager.getReader();
            List<ReaStepVO> reaStepVOs = ticketReader.getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );
            for ( ReaStepVO step : reaStepVOs )
            {
                availableStepsIds.add( step.getID() );
            }

            // remove the steps that belong to another ticket or not exist anymore
            stepIds.removeIf( id -> !availableStepsIds.contains( id ) );

            // sort the steps ids in descending order
            stepIds.sort( Comparator.reverseOrder() );

            for( Integer stepId : stepIds )
            {
                ReaStepVO reaStep = ticketReader.getReaStep( stepId );
                if( reaStep == null )
                {
                    continue;
                }

                ReaStepTextVO reaStepText = ticketReader.getReaStepText( stepId );
                if( reaStepText == null )
                {
                    continue;
                }

                String textContent = reaStepText.getText();

                if( !reaStepText.hasHtmlContent() )
                {
                    textContent = HtmlConverter.text2html( textContent, TicketTextFunctions.getDefaultFont() );

                    // remove the paragraph margins in the converted html text
                    textContent = textContent.replace( "<head>", "<head><style>p{margin: 0px;}</style>" );
                }

                textContent = TicketTextFunctions.getInlinedHtml( textContent, false );
                textContent = textContent.trim();

                // The separator goes only between texts, never before the first.
                if( text.length() > 0 )
                {
                    text.append( "<br>" );
                }
                text.append( textContent );

                firstStep = reaStep;
                stepIndex++;
            }

            // With zero or several appended steps, header stays null and nothing is prefixed.
            if ( stepIndex == 1 )
            {
                header = TicketTextFunctions.getEmailResponseHeader( firstStep.getID(), ticketReader.getTicket( ticketId ), ClientLocale.getThreadLocale(), true );
            }
        }

        if ( quotation )
        {
            text = new StringBuilder( TicketTextFunctions.quoteText( text.toString(), true ) );
        }

        if ( !StringFunctions.isEmpty( header ) )
        {
            text.insert( 0, header );
        }

        if ( input.isWrapWithDefaultFont() )
        {
            Font defaultFont = TicketTextFunctions.getDefaultFont();
            if ( defaultFont != null )
            {
                // The div is inserted before the header as well, so it encloses the whole result;
                // a null default font leaves the text unwrapped.
                text.insert( 0, "<div style=\"font-family:'" + defaultFont.getFamily() + "'; font-size: " + defaultFont.getSize() + "pt;\">" );
                text.append( "</div>" );
            }
        }

        // The plain-text version is derived from the final HTML, so it includes the header, the
        // quoting and the wrapper.
        return new GetStepTextsCombinedResponse( text.toString(), HtmlConverter.html2text( text.toString() ) );
    }
}
