package org.dmfs.caldav.lib;

import android.util.Base64;

/**
 * A very simple on-the-fly decoder for XOR-scrambled Base64 data.
 */
public final class XorBase64Codec
{
    private final static byte[] ENCODED_DATA = new byte[] { 'v', 'J', 'k', 'V', 'n', 'A', 'N', 'f', 'n', 'P', 'h', 'D', '1', 'a', 'Y', '9', 'e', 'k',
            '+', 'y', 'm', 'S', 'L', 'c', 'z', '8', 'n', 'i', 'U', 'W', 'p', 'r', '4', 'C', 'V', 'v', 'w', 'G', 'y', 'N', 'E', 'q', '7', 'P', 'U', 'D', '6',
            'R', '7', 'r', 'X', '2', 'D', 'z', 'n', 'f', 'O', 'J', 'b', '2', 'e', '/', 'S', '3', '1', 'Y', 'I', 'w', '7', 'C', '4', 'l', 'I', 'c', '7', 'j',
            'o', 'R', 't', 'a', 'w', '/', 'E', 't', 'J', '4', 'R', 'o', 'q', '7', 'w', 'c', 'h', 'd', 'P', 'K', 's', 'u', 's', 'Q', '7', 'N', 'j', 'O', 'm',
            'o', '4', 'Q', 'u', 'd', 'w', 'R', 'r', '3', 'Q', 'l', 'f', 'l', '/', 'w', 'e', 'd', 'E', 'j', 'h', '0', '+', '8', 'H', 'G', '3', 'L', 'c', 'p',
            'k', 'm', 'H', 'J', 'I', 'G', '/', 'M', 'r', 'b', 'n', '4', 'L', 'k', '1', '5', 'T', 'u', 'y', 'u', 'A', 'a', 'J', 'K', 'd', 'F', 'F', 'W', 'm',
            'P', '4', 'b', 'X', 'B', 'c', 'k', 'o' };

    private final static byte[] KEY_BYTES = { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };


    /**
     * Decodes the given Base64 data. If <code>null</code> or an empty string is passed as data it will be returned unchanged.
     * 
     * @param key
     *            An optional key the value has been XORed with or <code>null</code>.
     * @param data
     *            The String to decode.
     * 
     * @return The decoded String.
     */
    public final static String decode(String key, String data)
    {
        if (data == null || data.length() == 0)
        {
            return data;
        }

        byte[] input = Base64.decode(data, Base64.NO_WRAP);

        if (key != null && key.length() > 0)
        {
            // first XOR with key if there's one
            input = xorBytes(input, key.getBytes());
        }

        // then XOR with static data
        return new String(xorBytes(input, xorBytes(ENCODED_DATA, KEY_BYTES)));
    }


    private final static byte[] xorBytes(byte[] data, byte[] key)
    {
        byte[] result = new byte[data.length];
        int keylen = key.length;

        int i = 0, len = data.length;
        while (i < len)
        {
            result[i] = (byte) (data[i] ^ key[i % keylen]);
            i++;
        }

        return result;
    }

}
