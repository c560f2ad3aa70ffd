/*
 * Feeds a byte stream to a KeyReader, registers keys with add and runs read, while handlers record
 * what each key matched. The tests check prefix matches inside text that partly repeats the
 * prefix, with the reader's position at each match, line splitting by a StringKey, and keys added
 * or removed by a handler during the scan.
 */
package org.dmfs.index;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KeyReaderTest
{
    private final List<String> matches = new ArrayList<>();
    /**
     * Set by each test before read, since the handlers read its position or add and remove keys
     * through it.
     */
    private KeyReader reader;


    private void read(Key... keys) throws Exception
    {
        for (Key key : keys)
        {
            reader.add(key);
        }
        reader.read();
    }


    @Test
    public void testPrefixKeyFindsOverlappingText() throws Exception
    {
        // "UUID:" and "UIUID:" both start a partial match that fails, and "aaab" does the same for
        // "aab", so the matcher must restart inside a failed match.
        reader = new KeyReader(new ByteArrayInputStream("UUID:1\nUIUID:2\naaab".getBytes(StandardCharsets.UTF_8)));
        KeyHandler handler = key -> matches.add(new String(key.bytes(), StandardCharsets.UTF_8) + "@" + reader.position());
        read(new PrefixKey("UID:", handler), new PrefixKey("aab", handler));

        // The positions are the offsets of each match's last byte: ':' at 4 and 12, 'b' at 18.
        assertEquals(List.of("UID:@4", "UID:@12", "aab@18"), matches);
    }


    @Test
    public void testStringKeyReportsLinesAndTheRestAtTheEnd() throws Exception
    {
        reader = new KeyReader(new ByteArrayInputStream("one\r\n\ntwo\nthree".getBytes(StandardCharsets.UTF_8)));
        KeyHandler handler = key -> {
            try
            {
                // getText declares a checked exception, which the handler lambda cannot throw, so
                // it is wrapped in an AssertionError.
                matches.add(((StringKey) key).getText());
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        };
        read(new StringKey(handler));

        // "\r\n" ends a line just as "\n" does, the blank line gives "", and "three" with no line
        // end is reported when the stream ends.
        assertEquals(List.of("one", "", "two", "three"), matches);
    }


    @Test
    public void testKeysAddedOrRemovedWhileMatching() throws Exception
    {
        reader = new KeyReader(new ByteArrayInputStream("X:ab\nX:cd\n".getBytes(StandardCharsets.UTF_8)));
        // A one-element array lets the handler refer to the StringKey that is only created after
        // it.
        StringKey[] value = new StringKey[1];
        KeyHandler handler = new KeyHandler()
        {
            @Override
            public void scanKey(Key key)
            {
                if (key instanceof PrefixKey)
                {
                    // the value starts after the prefix; the prefix is not looked for again
                    reader.remove(key);
                    reader.add(value[0]);
                }
                else
                {
                    matches.add(new String(key.bytes(), StandardCharsets.UTF_8));
                    // Removing the StringKey after the first value, with the PrefixKey already
                    // gone, leaves no key for "X:cd".
                    reader.remove(key);
                }
            }
        };
        value[0] = new StringKey(handler);
        read(new PrefixKey("X:", handler));

        // Only the first value is reported, which shows that removals made inside a handler take
        // effect for the rest of the scan.
        assertEquals(List.of("ab"), matches);
    }
}
