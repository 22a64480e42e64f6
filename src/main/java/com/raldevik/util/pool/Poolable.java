package com.raldevik.util.pool;

/**
 * An object that is kept and handed out by a {@link Pool}.
 */
public interface Poolable
{
    /**
     * Called when the pool hands this object out.
     */
    public void markInUse();


    /**
     * Called when this object is returned to the pool to wait for reuse.
     */
    public void markIdle();


    /**
     * Called when the pool discards this object.
     */
    public void destroy();
}
