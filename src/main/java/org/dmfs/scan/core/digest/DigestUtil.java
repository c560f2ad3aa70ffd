package org.dmfs.scan.core.digest;

/**
 * Combines and formats digests.
 */
public final class DigestUtil
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();


    private DigestUtil()
    {
    }


    /**
     * Combines a running digest with the digest of the next line. The result depends on the order of the lines, and a line that comes twice does not cancel
     * out.
     * 
     * @return A new array of the length of the running digest.
     */
    public static byte[] merge(byte[] running, byte[] next)
    {
        byte[] result = new byte[running.length];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = (byte) (running[(i + 1) % running.length] ^ next[i % next.length]);
        }
        return result;
    }


    /**
     * Returns the digest as lower case hex string.
     */
    public static String format(byte[] digest)
    {
        char[] result = new char[digest.length * 2];
        for (int i = 0; i < digest.length; ++i)
        {
            result[2 * i] = HEX[(digest[i] >> 4) & 0x0f];
            result[2 * i + 1] = HEX[digest[i] & 0x0f];
        }
        return new String(result);
    }
}
