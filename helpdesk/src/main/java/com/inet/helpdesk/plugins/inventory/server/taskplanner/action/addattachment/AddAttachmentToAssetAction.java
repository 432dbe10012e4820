/*
 * Stores every FILE result of a task run as an attachment on one asset, which is looked up as
 * writable from the configured ID. File names are made unique within the run, so two results named
 * report.pdf are stored as report.pdf and report_1.pdf. getAsset and getWriter are protected hooks
 * that supply the asset and the writer. Any exception during the run is wrapped in a
 * TaskExecutionException.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.action.addattachment;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetAttachmentWriter;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add files results of a task to an asset.
 */
public class AddAttachmentToAssetAction extends ResultAction
{
    /**
     * The configured asset ID string, resolved to an asset only when handle runs.
     */
    private final String assetId;

    /**
     * Create new instance.
     * 
     * @param assetId the assetId
     */
    public AddAttachmentToAssetAction( String assetId )
    {
        this.assetId = assetId;
    }

    @Override
    protected void handle( List<JobResultContainer> list ) throws TaskExecutionException
    {
        try
        {
            // The asset and the writer are obtained once, before any file is written.
            AssetView asset = getAsset();
            AssetAttachmentWriter writer = getWriter();
            // Holds the names reserved during this run only; names of attachments already on the
            // asset are not checked here.
            Set<String> names = new HashSet<>();
            for( JobResultContainer container : list )
            {
                for( Result result : container.getResults( ResultFlavor.FILE ) )
                {
                    FileResult file = (FileResult)result;
                    String name = uniqueName( names, file.getFileName() );
                    // The content stream is closed after each write, including when the write
                    // throws.
                    try(InputStream stream = file.getFileContent())
                    {
                        writer.write( asset, name, System.currentTimeMillis(), stream );
                    }
                }
            }
            // Reached only when every file was written, because an exception skips straight to the
            // catch block.
            setProgress( 100 );
        }
        catch( Exception e )
        {
            throw new TaskExecutionException( e );
        }
    }

    /**
     * Reserve a unique filename in the provided set of names. 
     * @param names   known names
     * @param name    reserved name
     * @return        original name or when already reserve a unique value
     */
    static String uniqueName( Set<String> names, String name )
    {
        // Splitting at the last dot puts the counter before the extension, so "a.tar.gz" becomes
        // "a.tar_1.gz". A name with no dot gets an empty suffix, so "README" becomes "README_1".
        int dot = name.lastIndexOf( '.' );
        if( dot < 0 )
        {
            dot = name.length();
        }
        String prefix = name.substring( 0, dot );
        String suffix = name.substring( dot );
        String candidate = name;
        int number = 1;
        // Set.add returns false when the name is already present, so the loop tries _1, _2 and so
        // on, and the successful add reserves the name it returns. With {x.txt, x_1.txt} reserved,
        // x.txt yields x_2.txt.
        while( !names.add( candidate ) )
        {
            candidate = prefix + '_' + number + suffix;
            number++;
        }
        return candidate;
    }

    protected AssetView getAsset()
    {
        return AssetTaskPlannerSupport.writableAsset( assetId );
    }

    protected AssetAttachmentWriter getWriter()
    {
        return new AssetAttachmentWriter();
    }
}
