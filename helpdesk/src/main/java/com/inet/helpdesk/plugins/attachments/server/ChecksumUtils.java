package com.inet.helpdesk.plugins.attachments.server;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utility class to compute the checksum of input streams and to manage String-to-byte array conversions.
 */
public class ChecksumUtils
{

    private static final int BUFFER_SIZE = 2048;

    /**
     * Get the checksum of the given InputStream and closes it.
     *
     * @param stream to create the sum to. The stream will be closed automatically in this method.
     * @return the sum in hexadecimal
     * @throws IOException if anything fails during reading the underlying stream
     */
    public static String computeChecksum(InputStream stream) throws IOException
    {
        try
        {
            // A SHA-1 digest is 20 bytes, returned as 40 uppercase hex characters.
            return getSHA1fromStream(stream);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new UnsupportedOperationException("Your Java runtime must support the SHA1 algorithm");
        }
    }

    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_SHA1", justification = "just for checksum, legacy code")
    private static String getSHA1fromStream(InputStream stream) throws IOException, NoSuchAlgorithmException
    {
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] data = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = stream.read(data)) != -1)
            {
                sha1.update(data, 0, read);
            }
            return bytesToHexString(sha1.digest());
        }
        finally
        {
            // The stream is closed even when reading fails.
            if (stream != null)
            {
                stream.close();
            }
        }
    }

    /**
     * Converts an array of bytes into a String representing the hexadecimal values.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        char[] hexCharArray = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // The mask drops sign extension. Byte -1 (0xFF) shifted by 4 stays -1, and & 0x0f
            // gives 15, so the output is "FF".
            sb.append(hexCharArray[(b >> 4) & 0x0f]);
            sb.append(hexCharArray[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Converts a String representing hexadecimal values into an array of bytes of those same values
     * The returned array will be half the length of the passed String, as it takes two characters to represent any given byte.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        int length = hexString.length();
        // An empty string gives an empty array. An odd length is rejected before any parsing.
        if (length % 2 != 0)
        {
            throw new IllegalArgumentException("length of the hexString must be even: " + hexString);
        }
        byte[] result = new byte[length / 2];
        for (int index = 0; index < length; index += 2)
        {
            int h = hexToDecimal(hexString.charAt(index));
            int l = hexToDecimal(hexString.charAt(index + 1));
            if (h == -1 || l == -1)
            {
                throw new IllegalArgumentException("the hexString must not contain illegal characters: " + hexString);
            }

            // Values run up to 255, and the byte cast wraps those above 127: "FF" becomes -1, "0a"
            // becomes 10. Both letter cases are accepted.
            result[index / 2] = (byte)(h * 16 + l);
        }
        return result;
    }

    private static int hexToDecimal(char ch)
    {
        if ('0' <= ch && ch <= '9')
        {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F')
        {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f')
        {
            return ch - 'a' + 10;
        }
        // -1 marks an invalid character; the caller checks both digits of each pair.
        return -1;
    }

}
