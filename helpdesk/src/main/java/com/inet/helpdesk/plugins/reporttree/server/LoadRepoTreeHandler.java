/*
 * Builds the tree of report folders and report files from the active repository and returns it for
 * the "loadrepotree" command. handle labels the repository root with setFolderNameAndDescription
 * and then hands it to traverseDir. traverseDir recurses depth-first, skipping virtual and hidden
 * folders, keeping a folder only if it or a descendant holds an executable report, and sorting
 * folders and files by title. getReportFile reads each report's title and comments through the
 * reporting engine and translates them to the client locale's language. With no active repository
 * the result is an empty root named "reports".
 */
package com.inet.helpdesk.plugins.reporttree.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.shared.model.reporttree.ReportDir;
import com.inet.helpdesk.shared.model.reporttree.ReportFile;
import com.inet.helpdesk.shared.model.reporttree.ReportTreeData;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.repository.CCFolder;
import com.inet.repository.CCResource;
import com.inet.repository.Repository;
import com.inet.repository.RepositoryManager;
import com.inet.repository.virtual.VirtualFolder;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Load the complete report tree structure.
 *
 */
public class LoadRepoTreeHandler extends AbstractPacketHandler<Void, ReportTreeData>
{
    /**
     * Entries must be lowercase, because the check in traverseDir lowercases the folder name
     * before the lookup, so "Users" and "USERS" are both hidden.
     */
    private static final List<String> HIDDEN_FOLDERS = new ArrayList<String>()
    {
        {
            add( "reportDataSources".toLowerCase() );
            add( "_hidden".toLowerCase() );
            add( "users".toLowerCase() );
            add( "New Reports".toLowerCase() );
            add( "adhoc_templates".toLowerCase() );
        }
    };

    @Override
    public String getCommand()
    {
        return "loadrepotree";
    }

    @Override
    protected ReportTreeData handle( HttpServletRequest request, Void input )
    {
        Locale locale = ClientLocale.getThreadLocale();
        ReportTreeData result = new ReportTreeData( "reports" );
        RepositoryManager manager = RepositoryManager.getInstance();
        Repository repo = manager.getActiveRepository();
        // With no active repository the empty "reports" root is returned as is.
        if( repo != null )
        {
            // The root is labelled before traversal, so a .directoryName in the repository root
            // sets the tree's top title and description.
            setFolderNameAndDescription( repo.getRoot(), result, locale );
            traverseDir( repo.getRoot(), result, locale );
        }
        return result;
    }

    /**
     * Traverse thought the repository report data
     *
     * @param folder    current folder to traverse
     * @param result    current result to set
     * @param locale    current locale
     * @return current dir has report files and should set in parent
     */
    private boolean traverseDir( CCFolder folder, ReportDir result, Locale locale )
    {
        boolean hasExecutableFiles = false;
        for( CCFolder sub : folder.getFolders() )
        {
            // A skipped folder's whole subtree is left out, even if it holds executable reports.
            if( sub instanceof VirtualFolder || HIDDEN_FOLDERS.contains( sub.getName().toLowerCase() ) )
            {
                // skip virtual and hidden folders
                continue;
            }
            ReportDir newDir = new ReportDir( sub.getName() );
            setFolderNameAndDescription( sub, newDir, locale );
            // The child node is built and filled before it is known whether it is kept; if the
            // recursive call returns false it is simply dropped.
            boolean subHasExecutableFiles = traverseDir( sub, newDir, locale );
            if( subHasExecutableFiles )
            {
                // only add leaf if report files available
                result.getDirs().add( newDir );
                hasExecutableFiles = true;
            }
        }
        for( CCResource res : folder.getResources() )
        {
            // The suffix test is case-sensitive, so "A.RPT" is excluded, and a matching name still
            // needs isExecutable to be true.
            if( ( res.getName().endsWith( ".xml" ) || res.getName().endsWith( ".rpt" ) ) && res.isExecutable() )
            {
                hasExecutableFiles = true;
                result.getFiles().add( getReportFile( res, locale ) );
            }
        }
        // Sorting runs after both loops, so each level is ordered by title ignoring case rather
        // than in repository order.
        Collections.sort( result.getDirs(), new Comparator<ReportDir>()
        {
            @Override
            public int compare( ReportDir o1, ReportDir o2 )
            {
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        } );
        Collections.sort( result.getFiles(), new Comparator<ReportFile>()
        {
            @Override
            public int compare( ReportFile o1, ReportFile o2 )
            {
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        } );
        // True when this folder directly holds a matching report or any kept subfolder; handle
        // ignores the value for the root.
        return hasExecutableFiles;
    }

    private ReportFile getReportFile( CCResource subFile, Locale locale )
    {
        String title = subFile.getName();
        String description = title;
        String singleEncodedReportPath;
        String doubleEncodedReportPath;
        try
        {
            // URLEncoder turns spaces into "+", which is replaced by "%20"; "sub dir/a.rpt"
            // becomes "sub%20dir%2Fa.rpt".
            singleEncodedReportPath = URLEncoder.encode( subFile.getRelativePath(), "UTF-8" ).replace( "+", "%20" );
            // The second encoding turns each "%" into "%25", giving "repo:sub%2520dir%252Fa.rpt";
            // the prefix is added afterwards so it is not encoded.
            doubleEncodedReportPath = "repo:" + URLEncoder.encode( singleEncodedReportPath, "UTF-8" );
            singleEncodedReportPath = "repo:" + singleEncodedReportPath;
        }
        catch( UnsupportedEncodingException e )
        {
            // UTF-8 is a charset every Java platform must support, so this branch only guards the
            // checked exception; both paths then use the raw relative path.
            singleEncodedReportPath = doubleEncodedReportPath = "repo:" + subFile.getRelativePath();
        }
        try
        {
            Engine engine = new Engine( "bmp" );
            engine.setReportFile( new URL( singleEncodedReportPath ) );
            // Translations are looked up by language alone, so "de_AT" uses the "de" set; a
            // missing set becomes empty Properties so each lookup falls back to its key.
            Properties translations = engine.getTranslations().getTranslation( new Locale( locale.getLanguage() ) );
            if( translations == null )
            {
                translations = new Properties();
            }
            String reportTitle = engine.getSummaryInfo().getReportTitle();
            if( reportTitle != null && !reportTitle.isEmpty() )
            {
                // The untranslated title serves both as translation key and as default.
                title = translations.getProperty( reportTitle, reportTitle );
            }
            String comments = engine.getSummaryInfo().getComments();
            if( comments != null )
            {
                // When the report has no comments, the description stays the file name.
                description = translations.getProperty( comments, engine.getSummaryInfo().getComments() );
            }
        }
        catch( ReportException e )
        {
            // error code 1502 is ignored
            if( e.getErrorCode() != 1502 )
            {
                HDLogger.error( e );
            }
        }
        catch( MalformedURLException e )
        {
            HDLogger.error( e );
        }

        // An empty description, whether from empty report comments or from a missing translation
        // value, is replaced by a readable placeholder; if the engine failed, title and
        // description stay the file name.
        if( description != null && description.isEmpty() )
        {
            description = "no description for report '" + subFile.getName() + "'";
        }
        // The entry carries the double-encoded path, while the engine above was given the
        // single-encoded one.
        return new ReportFile( title, doubleEncodedReportPath, description );
    }

    private void setFolderNameAndDescription( CCFolder folder, ReportDir dir, Locale locale )
    {
        // Reading .directoryName runs inside a privileged user account scope, which the finally
        // block closes even if reading fails.
        UserAccountScope s = UserAccountScope.createPrivileged();
        try
        {
            // .directoryName is a properties file keyed by lowercase language code, such as
            // "de=Berichte" and "de.description=...", with "en" and "en.description" as fallbacks;
            // if no key matches, the title and description are left untouched.
            CCResource bundle = folder.getResource( ".directoryName" );
            if( bundle != null )
            {
                Properties props = new Properties();
                try( InputStream dataStream = bundle.getDataStream( true ) )
                {
                    props.load( dataStream );
                    String trans = props.getProperty( locale.getLanguage().toLowerCase() );
                    if( trans != null )
                    {
                        dir.setTitle( trans );
                    }
                    else
                    {
                        trans = props.getProperty( "en" ); // try the default key
                        if( trans != null )
                        {
                            dir.setTitle( trans );
                        }
                    }
                    trans = props.getProperty( locale.getLanguage().toLowerCase() + ".description" );
                    if( trans != null )
                    {
                        dir.setDescription( trans );
                    }
                    else
                    {
                        trans = props.getProperty( "en.description" ); // try the default key
                        if( trans != null )
                        {
                            dir.setDescription( trans );
                        }
                    }
                }
                catch( IOException e )
                {
                    HDLogger.error( e );
                }
            }
        }
        finally
        {
            s.close();
        }
    }
}
