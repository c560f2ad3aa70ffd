package org.dmfs.index;

/**
 * A key that is looked for in the input of a {@link KeyReader}. The reader feeds each byte to every registered key; a key that matches is handed to its
 * {@link KeyHandler}. Keys compare by identity.
 */
public abstract class Key extends Node
{
    /**
     * The handler that receives the matches of this key.
     */
    final KeyHandler handler;

    /**
     * Whether this key is registered with a {@link KeyReader}.
     */
    boolean registered;

    /**
     * A discarded key matches nothing until it is activated again.
     */
    private boolean discarded;


    protected Key(KeyHandler handler)
    {
        this.handler = handler;
    }


    /**
     * Returns the bytes of the match: the searched bytes of a fixed key, the text of a key that collects text. An empty array means there is nothing to
     * report.
     * 
     * @return The bytes of this key.
     */
    public abstract byte[] bytes();


    /**
     * Takes the next byte of the input.
     * 
     * @param b
     *            The byte.
     * @return <code>true</code> if the key matched with this byte.
     */
    abstract boolean match(int b);


    /**
     * Drops any partial match.
     */
    public abstract void reset();


    /**
     * Called when the input ends.
     * 
     * @return <code>true</code> if the key has a last match to report.
     */
    boolean end()
    {
        return false;
    }


    final boolean feed(int b)
    {
        return !discarded && match(b);
    }


    /**
     * Makes the key look for its match afresh, starting with the next byte.
     */
    public final void activate()
    {
        discarded = false;
        reset();
    }


    /**
     * Drops the state of this key. It matches nothing until it is activated again.
     */
    public final void discard()
    {
        reset();
        discarded = true;
    }


    /**
     * Links a key below this one.
     * 
     * @param child
     *            The key to link.
     * @throws KeyException
     *             if the child is this key or lies above it, which would close a loop.
     */
    public final void addChild(Key child) throws KeyException
    {
        if (descendsFrom(child))
        {
            throw new KeyException("key can not be linked below itself: " + child);
        }
        child.parent = this;
    }
}
