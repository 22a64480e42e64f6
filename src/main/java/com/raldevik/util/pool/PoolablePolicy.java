package com.raldevik.util.pool;

/**
 * Decides how a {@link Pool} grows and which returned objects it keeps,
 * and creates its objects.
 */
public interface PoolablePolicy
{
    /**
     * Whether the pool may create a new object now, when none is pooled.
     * If not, the caller of {@link Pool#getPoolable} waits until an object
     * is returned or destroyed.
     *
     *@param  pp the pool asking
     */
    public boolean canCreate( Pool pp );


    /**
     * Whether an object returned to the pool is kept for reuse.
     * If not, the pool destroys it.
     *
     *@param  pp the pool asking
     *@param  pi the returned object
     */
    public boolean canReuse( Pool pp, Poolable pi );


    /**
     * Create a new object for the pool.
     *
     *@param  pp the pool the object will belong to
     */
    public Poolable create( Pool pp );
}
