package org.dmfs.scan.core.digest;

/**
 * Tells a {@link DigestFactory} which lines to leave out of the digest.
 */
public interface DigestFilter
{
    /**
     * @return <code>true</code> if the line is left out of the digest.
     */
    public boolean ignores(String line);
}
