package com.inet.helpdesk.plugins.attachments.server.mail;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.EncodingFunctions;
import com.inet.mail.api.AttachedFile;

import java.util.List;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers to replace references to embedded images in HTML by paths to IMAP filenames or RESTful path.
 *
 */
public class ImageReferenceReplacer
{

    /**
     * Group 1 is the tag up to "src=" and group 2 is the value. The value is either double-quoted
     * or an unquoted run that stops at whitespace, '>' or "/>". Group 5 is the rest of the tag
     * through '>'. Matching ignores case.
     */
    private static final Pattern IMG_PATTERN = Pattern.compile( "(<\\s*?img[^>]*?\\ssrc\\s*?=)((\\s*?\"[^\"]*?\")|((?!/>)[^\\s>])+)([^>]*?>)",
            Pattern.CASE_INSENSITIVE );

    /**
     * Same groups as IMG_PATTERN, applied to the href of a elements.
     */
    private static final Pattern A_HREF_PATTERN = Pattern.compile( "(<\\s*?a[^>]*?\\shref\\s*?=)((\\s*?\"[^\"]*?\")|((?!/>)[^\\s>])+)([^>]*?>)",
            Pattern.CASE_INSENSITIVE );

    private static final Pattern[] PATTERNS = new Pattern[] { IMG_PATTERN,
                                                              A_HREF_PATTERN };

    private static final String CID = "cid:";

    /**
     * Fill in the imageurl with RESTful paths in test from tickets with attachments:
     *
     * @param attFiles Vector of all attachedFiles belonging to a ticket
     * @param attDescriptions for each Element in attFiles a dedicated (different) AttachmentDescription is needed
     * @param text the text to fill <return value> All img elements will have proper src attributes, all &lt;a&gt;
     *            elements proper source attributes
     * @param httpHostTag "http://subdomain.example:8080" (for allowing also client tools)
     * @return the replaced String
     */
    public static String replaceWithRestful(
            Vector<AttachedFile> attFiles,
            AttachmentDescription[] attDescriptions,
            String text,
            String httpHostTag )
    {
        if( attFiles == null )
        {
            throw new IllegalArgumentException( "AttFiles cannot be null!" );
        }
        if( attDescriptions == null )
        {
            throw new IllegalArgumentException( "attDescriptions cannot be null!" );
        }
        // Descriptions are matched to files by index, so both must have the same length.
        if( attFiles.size() != attDescriptions.length )
        {
            throw new IllegalArgumentException( String.format( "Length of attDescriptions (%d) and attFiles (%d) must be equal.",
                                                               attDescriptions.length,
                                                               attFiles.size() ) );
        }

        // text must not be null. An empty text or an empty file list returns the text unchanged.
        if( text.isEmpty() )
        {
            return text;
        }

        if( attFiles.isEmpty() )
        {
            return text;
        }

        ReplacementStringProvider replacementStringProvider = new ReplacementStringProvider()
        {
            @Override
            public String getReplacement( AttachedFile infFile, int i )
            {
                AttachmentDescription description = attDescriptions[i];
                if( description != null )
                {
                    return description.getRESTfulFilePath();
                }
                return null;
            }
        };

        return replaceImageSources( attFiles, text, httpHostTag, replacementStringProvider );
    }

    /**
     * Fill in the names of the large content entries for the referenced attached files.
     *
     * @param attFiles the attached files
     * @param lcs for each element in attFiles the matching large content
     * @param text the text to fill
     * @param httpHostTag optional host prefix for the replaced references
     * @return the complete String with added filename for the linked large content attachments.
     */
    public static String replaceWithLargeContentFilename(
                                                          List<AttachedFile> attFiles,
                                                          List<LargeContent> lcs,
                                                          String text,
                                                          String httpHostTag )
    {
        if( attFiles == null )
        {
            throw new IllegalArgumentException( "AttFiles cannot be null!" );
        }
        if( lcs == null )
        {
            throw new IllegalArgumentException( "attDescriptions cannot be null!" );
        }
        // The same rule applies to lcs: element i belongs to file i.
        if( attFiles.size() != lcs.size() )
        {
            throw new IllegalArgumentException( String.format( "Length of attDescriptions (%d) and attFiles (%d) must be equal.",
                                                               attFiles.size(),
                                                               lcs.size() ) );
        }

        if( text.isEmpty() )
        {
            return text;
        }

        if( attFiles.isEmpty() )
        {
            return text;
        }

        ReplacementStringProvider replacementStringProvider = new ReplacementStringProvider()
        {
            @Override
            public String getReplacement( AttachedFile infFile, int i )
            {
                LargeContent description = lcs.get( i );
                if( description != null )
                {
                    return description.getName();
                }
                return null;
            }
        };

        return replaceImageSources( attFiles, text, httpHostTag, replacementStringProvider );

    }

    /**
     * Fill in the URL encoded file names of the attached files as image and link references.
     *
     * @param attFiles Vector of all attachedFiles belonging to a ticket
     * @param text the text to fill
     * @param httpHostTag "http://subdomain.example:8080" (for allowing also client tools)
     * @return the replaced String
     */
    public static String replaceImageSources(
            Vector<AttachedFile> attFiles,
            String text,
            String httpHostTag )
    {
        ReplacementStringProvider replacementStringProvider = new ReplacementStringProvider()
        {
            @Override
            public String getReplacement( AttachedFile infFile, int i )
            {
                // The replacement is the file's URL-encoded name; the index is not used.
                return EncodingFunctions.encodeUrlPath( infFile.getFileName() );
            }
        };

        return replaceImageSources( attFiles, text, httpHostTag, replacementStringProvider );
    }

    private static String replaceImageSources(
                                               List<AttachedFile> attFiles,
                                               String text,
                                               String httpHostTag,
                                               ReplacementStringProvider replacementStringProvider )
    {
        if( attFiles == null || attFiles.isEmpty() )
        {
            return text;
        }

        return genericReplaceImageSources( text, src -> {
            String originalFileName = src;
            // A "cid:" prefix is stripped case-insensitively before matching. A blank remainder
            // and an unmatched reference both keep the original value.
            if( originalFileName.toLowerCase().startsWith( CID ) )
            {
                originalFileName = originalFileName.substring( CID.length() );
            }

            if( originalFileName.trim().length() == 0 )
            {
                return src;
            }

            String replacementText = getReplacement( attFiles,
                                                     httpHostTag,
                                                     originalFileName,
                                                     replacementStringProvider );

            if( replacementText == null )
            {
                return src;
            }
            return replacementText;
        } );
    }

    /**
     * Files are tried in list order and the first match wins. For each file the original file name
     * is checked first, then each location, both ignoring case. Content IDs come last and match by
     * substring, which is case-sensitive.
     */
    private static String getReplacement(
                                          List<AttachedFile> attFiles,
                                          String httpHostTag,
                                          String originalFileName,
                                          ReplacementStringProvider replacementStringProvider )
    {
        BiFunction<AttachedFile, Integer, String> getReplacement = ( f, i ) -> {
            String fname = replacementStringProvider.getReplacement( f, i );
            if( httpHostTag != null )
            {
                fname = httpHostTag + "/" + fname;
            }
            return fname;
        };

        for( int index = 0; index < attFiles.size(); index++ )
        {
            AttachedFile file = attFiles.get( index );
            if( originalFileName.equalsIgnoreCase( file.getOriginalFileName() ) )
            {
                return getReplacement.apply( file, index );
            }

            if( file.getLocation() != null )
            {
                String[] toTest = file.getLocation();
                for( String element : toTest )
                {
                    if( originalFileName.equalsIgnoreCase( element ) )
                    {
                        return getReplacement.apply( file, index );
                    }
                }
            }

            if( file.getContentID() != null )
            {
                String[] toTest = file.getContentID();
                for( String element : toTest )
                {
                    // Some providers use "<..>" around contentID, In some cases, a further prefix is appended or
                    // prepended!
                    // We thus need to check here if one is a substring of the other
                    if( element.indexOf( originalFileName ) > -1 )
                    {
                        return getReplacement.apply( file, index );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the src attributes of img elements and the href attributes of &lt;a&gt; elements.
     *
     * @param text the HTML text
     * @param replacementProvider returns the new value for a found reference
     * @return the replaced String
     */
    public static String genericReplaceImageSources( String text, Function<String, String> replacementProvider )
    {
        // img sources are rewritten first, then a hrefs, each pass working on the output of the
        // previous one.
        for( Pattern p : PATTERNS )
        {
            Matcher m = p.matcher( text );
            StringBuffer sb = new StringBuffer();

            while( m.find() )
            {
                String originalFileName = m.group( 2 );
                // A value that starts and ends with a double quote has those quotes removed. The
                // value written back is always double-quoted.
                if( originalFileName.startsWith( "\"" ) && originalFileName.endsWith( "\"" ) )
                {
                    originalFileName = originalFileName.substring( 1, originalFileName.length() - 1 );
                }

                String replacementText = replacementProvider.apply( originalFileName );
                replacementText = m.group( 1 ) + "\"" + replacementText + "\"" + m.group( 5 );
                // appendReplacement treats backslash and dollar as special, so both are escaped.
                // Backslashes go first; otherwise the backslashes added for dollar signs would be
                // doubled again.
                replacementText = replacementText.replace( "\\", "\\\\" );
                replacementText = replacementText.replace( "$", "\\$" );

                m.appendReplacement( sb, replacementText );
            }
            m.appendTail( sb );
            text = sb.toString();
        }

        return text;
    }

    /**
     * Just like genericReplaceImageSources but ignoring "a href ..."
     *
     * @param text the HTML text
     * @param replacementProvider returns the new value for a found reference
     * @return the replaced String
     */
    public static String genericReplaceImageSourcesInImagesOnly( String text, Function<String, String> replacementProvider )
    {
        // Works like genericReplaceImageSources but uses IMG_PATTERN only, so a href values are
        // left alone.
        Pattern p = IMG_PATTERN;
        Matcher m = p.matcher( text );
        StringBuffer sb = new StringBuffer();

        while( m.find() )
        {
            String originalFileName = m.group( 2 );
            if( originalFileName.startsWith( "\"" ) && originalFileName.endsWith( "\"" ) )
            {
                originalFileName = originalFileName.substring( 1, originalFileName.length() - 1 );
            }

            String replacementText = replacementProvider.apply( originalFileName );
            replacementText = m.group( 1 ) + "\"" + replacementText + "\"" + m.group( 5 );
            replacementText = replacementText.replace( "\\", "\\\\" );
            replacementText = replacementText.replace( "$", "\\$" );

            m.appendReplacement( sb, replacementText );

        }
        m.appendTail( sb );
        text = sb.toString();

        return text;
    }

    /**
     * i is the index of infFile in the list given to replaceImageSources. Returning null keeps the
     * original reference when no host tag is given.
     */
    private interface ReplacementStringProvider
    {
        public String getReplacement( AttachedFile infFile, int i );
    }
}
