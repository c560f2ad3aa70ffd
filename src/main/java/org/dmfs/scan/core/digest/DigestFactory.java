/*
 * Folds the text of each accepted key into a per-scanner DigestToken with MD5, skipping texts the
 * optional DigestFilter ignores, and pairs each token with a DigestScanner.
 */
package org.dmfs.scan.core.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.StringKey;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;

public final class DigestFactory extends ScannerFactory
{
    /**
     * Shared by all tokens; MessageDigest.digest(byte[]) computes and then resets it, so no state
     * carries over between keys.
     */
    private final MessageDigest digester;
    private final byte[] initialDigest;
    private final DigestFilter filter;


    public DigestFactory() throws NoSuchAlgorithmException
    {
        // Both public constructors use MD5; a null filter lets every text through.
        this("MD5", null);
    }


    public DigestFactory(DigestFilter filter) throws NoSuchAlgorithmException
    {
        this("MD5", filter);
    }


    private DigestFactory(String algorithm, DigestFilter filter) throws NoSuchAlgorithmException
    {
        digester = MessageDigest.getInstance(algorithm);
        // Digest of empty input, the starting value of every token; computing it also leaves the
        // digester reset.
        initialDigest = digester.digest();
        this.filter = filter;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.ScannerFactory#createToken()
     */
    @Override
    public final Token createToken()
    {
        // Cloned so that no token shares the initial array.
        return new DigestToken(this, (byte[]) initialDigest.clone());
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.ScannerFactory#createScanner(org.dmfs.index.KeyHandler)
     */
    @Override
    public final Scanner createScanner(KeyHandler engine)
    {
        return new DigestScanner(engine, this);
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.ScannerFactory#accept(org.dmfs.scan.core.Token, org.dmfs.scan.core.Scanner, org.dmfs.index.Key)
     */
    @Override
    protected final boolean accept(Token token, Scanner scanner, Key key)
    {
        try
        {
            StringKey styledKey = (StringKey) key;
            DigestToken digestToken = (DigestToken) token;
            String text = styledKey.getText();

            // The text is hashed with the platform default charset and merged into the token's
            // current digest.
            if (filter == null || !filter.ignores(text))
            {
                byte[] digest = digester.digest(text.getBytes());

                digestToken.setDigest(DigestUtil.merge(digestToken.getDigest(), digest));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // On a decoding failure the token keeps its digest and the key is still accepted.
            System.err.println("Unsupported encoding detected. exactMatch=" + new String(key.bytes()));
        }

        // Because this always returns true, ScanEngine never removes a digest scanner through a
        // rejected key.
        return true; // accept always
    }

}
