package com.inet.helpdesk.plugins.pgp.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Class to hold components and methods that are shared between multiple others in the client.
 */
public class PGPClientUtil
{

    /** To log into */
    public static final String LOG_CAT = "pgpplugin";

    /**
     * Exception raised if the the armor cannot be found.
     */
    public static class ArmorExtractException extends IOException
    {

        private ArmorExtractException( String message )
        {
            super(message);
        }

    }

    /**
     * Header and footer lines must match exactly; leading or trailing whitespace prevents a match.
     */
    private static final String HEADER_START = "-----BEGIN PGP ";

    private static final String HEADER_TAIL = "-----";

    private static final String FOOTER_START = "-----END PGP ";

    private static final String FOOTER_TAIL = "-----";

    /**
     * Extract the PGP data surrounded by the PGP text headers. For example if type is "PUBLIC KEY BLOCK" then the
     * result contains the PUBLIC KEY BLOCK text.
     * 
     * @param reader The reader to read from
     * @param type The type to expect
     * @param alternativeType The alternative type to check for
     * @return If there is a match with the given type, the text from the -----BEGIN PGP header----- line up to the
     *         -----END PGP footer----- line; otherwise, if the alternative header was found, the alternativeType param
     * @throws IOException Thrown when reading fails
     * @throws ArmorExtractException Thrown when the armor is not found
     */
    public static String extractArmoredString( Reader reader, String type, String alternativeType ) throws IOException, ArmorExtractException
    {
        // The reader is closed before every normal return and before ArmorExtractException is
        // thrown.
        BufferedReader breader = new BufferedReader(reader);
        String l;
        String header = HEADER_START + type + HEADER_TAIL;
        String footer = FOOTER_START + type + FOOTER_TAIL;
        String alternativeHeader = HEADER_START + alternativeType + HEADER_TAIL;
        boolean alternativeFound = false;
        while ((l = breader.readLine()) != null)
        {
            // The first matching header wins, and any later blocks are left unread.
            if (header.equals(l))
            {

                StringBuilder sb = new StringBuilder(l);
                sb.append('\n');

                // The footer line is included in the result. Without a footer, everything up to
                // the end of input is returned and no error is raised. Lines are always joined
                // with '\n'.
                while ((l = breader.readLine()) != null)
                {
                    sb.append(l);
                    sb.append('\n');
                    if (footer.equals(l))
                    {
                        break;
                    }
                }
                breader.close();
                return sb.toString();
            }
            else if (alternativeHeader.equals(l))
            {
                // The alternative counts only if the main header never appears. Its block is not
                // captured.
                alternativeFound = true;
            }
        }
        breader.close();
        if (alternativeFound)
        {
            // The type name itself is returned, so callers tell this case apart by comparing
            // against alternativeType.
            return alternativeType;
        }
        // Neither header was found anywhere in the input.
        throw new ArmorExtractException("PGP text header not found for " + type);
    }

}
