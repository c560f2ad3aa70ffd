package org.dmfs.index;

/**
 * Receives the {@link Key}s that matched while a {@link KeyReader} reads its input.
 */
public interface KeyHandler
{
    /**
     * Called once for every match of a key that was created with this handler.
     * 
     * @param key
     *            The matched key.
     */
    public void scanKey(Key key);
}
