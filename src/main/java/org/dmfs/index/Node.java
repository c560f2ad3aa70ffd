package org.dmfs.index;

/**
 * An element of the tree of keys. A key that is registered while another key reports its match is linked as the child of that key.
 */
public abstract class Node
{
    /**
     * The node this node was linked to last, <code>null</code> for a root.
     */
    Node parent;


    /**
     * Tells whether this node is the given node or lies below it.
     * 
     * @param node
     *            The node to look for.
     * @return <code>true</code> if node is this node or one of its ancestors.
     */
    final boolean descendsFrom(Node node)
    {
        for (Node n = this; n != null; n = n.parent)
        {
            if (n == node)
            {
                return true;
            }
        }
        return false;
    }
}
