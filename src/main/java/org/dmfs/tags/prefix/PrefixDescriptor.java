package org.dmfs.tags.prefix;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.StringKey;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.Token;
import org.dmfs.scan.core.text.TextFactory;

/**
 * A descriptor that scans for a prefix followed by a value. The value is the first group of a regular expression that is matched against the text following
 * the prefix.
 * <p>
 * It uses {@link PrefixScanner} to scan the prefix and the value.
 * </p>
 */
public final class PrefixDescriptor extends TextFactory
{
    private final String regex;
    private final String prefix;
    private final Pattern pattern;


    /**
     * Create a {@link PrefixDescriptor}.
     * 
     * @param prefix
     *            The prefix to scan for.
     * @param regex
     *            A regular expression whose first group is taken as the value following the prefix.
     */
    public PrefixDescriptor(String prefix, String regex)
    {
        this.prefix = prefix;
        this.regex = regex;
        // The pattern is compiled once, so an invalid expression fails at construction with a
        // PatternSyntaxException rather than during a scan.
        this.pattern = Pattern.compile(regex);
    }


    @Override
    protected final String decodeKey(Key keyScanner) throws UnsupportedEncodingException
    {
        // The key scanner must be a StringKey, like the value scanner that PrefixScanner
        // creates; any other kind causes a ClassCastException.
        String r = ((StringKey) keyScanner).getText();
        Matcher m = pattern.matcher(r);
        // find() accepts the first match anywhere in the text, not only at its start. Without a
        // match the value is the empty string. The pattern must define at least one group, or
        // group(1) throws.
        return m.find() ? m.group(1) : "";
    }


    @Override
    public final Token createToken()
    {
        return new PrefixValue(this);
    }


    @Override
    public final Scanner createScanner(KeyHandler in)
    {
        try
        {
            return new PrefixScanner(prefix, in, this);
        }
        catch (UnsupportedEncodingException e)
        {
            // The checked encoding failure is rethrown unchecked because createScanner cannot
            // declare it.
            throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
        }

    }


    @Override
    protected final void store(Token token, String result)
    {
        token.setValue(result);
    }
}
