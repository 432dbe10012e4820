/*
 * Renders a knowledge base article to PDF with the reporting Engine and writes the pages directly
 * into the HTTP response, naming the file after the application and the article title. The article
 * id comes from the "id" request parameter, not from the service input, which is Void. Report
 * errors reach the user as ClientMessageException, while I/O errors are only logged.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.server.ArticlePrintPermissionChecker;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates a PDF export of an article.
 * 
 */
public class CreateArticlePdf extends AbstractKnowledgeBaseHandler<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_createarticlepdf";
    }

    @Override
    public short getMethodType()
    {
        // Overrides the base class value of 1 that the other handlers use.
        return 2;
    }

    @Override
    public Void handleRequest( HttpServletRequest request, HttpServletResponse resp, Void input,
                               UserAccount currentUser )
        throws ClientMessageException
    {
        try
        {
            // Kept as a raw string and passed unchanged to both the title message and the report
            // prompt.
            String articleId = request.getParameter( "id" );
            Engine eng = new Engine( "pdf" );
            eng.setReportFile( ArticlePrintPermissionChecker.REPORT_URL );
            String title = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.printpdf.title", articleId );

            resp.setContentType( "application/pdf" );
            String fileName =
                ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
            // For application name X and title T the result is "X - T"; the title is trimmed
            // first.
            fileName = fileName + " - " + title.trim();
            eng.getSummaryInfo().setReportTitle( fileName );
            eng.setLocale( ClientLocale.getThreadLocale() );
            eng.setPrompt( "articleId", articleId );
            eng.setPrompt( "currentTimeStamp", String.valueOf( System.currentTimeMillis() ) );
            // execute must run before getPageCount and getPageData are used; the ".pdf" extension
            // goes only into the response file name, not into the report title.
            eng.execute();
            fileName = fileName + ".pdf";
            ServletUtils.setContentDisposition( resp, fileName, false );
            OutputStream outputStream = resp.getOutputStream();
            // Print out all document pages.
            for( int i = 1; i <= eng.getPageCount(); i++ )
            {
                outputStream.write( eng.getPageData( i ) );
            }
        }
        catch( ReportException e )
        {
            KnowledgeBaseServerPlugin.LOGGER.error( e );
            throw new ClientMessageException( e.getMessage() );
        }
        catch( IOException e )
        {
            // A failed write is only logged, and the method still returns null normally.
            KnowledgeBaseServerPlugin.LOGGER.error( e );
        }
        return null;
    }

}
