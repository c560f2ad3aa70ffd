package org.dmfs.scan.core.digest;

import java.util.Arrays;

import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;

/**
 * A digest token takes the encoded value of the keys and builds the binary digest.
 */
public final class DigestToken extends Token
{
    private final DigestFactory factory;

    /**
     * May be null after setValue or setDigest. getDigest then throws NullPointerException, while
     * equals and hashCode accept null.
     */
    private byte[] digest;


    /**
     * Creates a new token with initial digest.
     * 
     * @param factory
     *            The factory that produced the token.
     * @param initialDigest
     *            The initial digest. This is usually the digest value of an empty data block.
     */
    public DigestToken(DigestFactory factory, byte[] initialDigest)
    {
        this.factory = factory;
        // Stored without copying. DigestFactory passes a fresh clone for each token.
        this.digest = initialDigest;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Token#getFactory()
     */
    @Override
    public final ScannerFactory getFactory()
    {
        return factory;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Token#setValue(java.lang.Object)
     */
    @Override
    public final void setValue(Object value)
    {
        // Keeps the given array itself, unlike getDigest, which copies.
        this.digest = (byte[]) value;
    }


    /**
     * Updates the digest value. This is usually invoked by the factory.
     * 
     * @param digest
     *            The new digest.
     */
    public final void setDigest(byte[] digest)
    {
        this.digest = digest;
    }


    /**
     * Returns the binary content digest for the token.
     * 
     * @return The binary digest. The return value is newly created byte array.
     */
    public final byte[] getDigest()
    {
        // Returns a copy so callers cannot change the stored digest.
        byte[] result = new byte[digest.length];

        System.arraycopy(digest, 0, result, 0, result.length);

        return result;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj instanceof DigestToken)
        {
            DigestToken other = (DigestToken) obj;

            return factory.equals(other.factory) && (digest == null ? other.digest == null : Arrays.equals(digest, other.digest));
        }
        return false;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Uses the digest only. That is consistent with equals, since equal tokens have equal
        // digests. A null digest hashes to 0.
        return Arrays.hashCode(digest);
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        return DigestUtil.format(digest);
    }
}
