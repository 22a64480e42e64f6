package com.raldevik.util.pool;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe pool of reusable objects.
 * Its {@link PoolablePolicy} creates the objects, decides whether a new
 * one may be created when none is pooled, and whether a returned one is
 * kept for reuse.
 * When no object is pooled and none may be created, {@link #getPoolable}
 * waits until one is returned or destroyed.
 */
public class Pool
{
    /**
     * Creates the objects and decides on growth and reuse.
     */
    private PoolablePolicy m_policy;


    /**
     * Objects waiting for reuse; the most recently returned is handed out first.
     */
    private List<Poolable> m_pooled = new ArrayList<Poolable>();


    /**
     * Number of objects handed out and not yet returned or destroyed.
     */
    private int m_outstanding;


    /**
     * Make an empty pool.
     *
     *@param  policy policy creating the objects and deciding on growth and reuse
     */
    public Pool( PoolablePolicy policy )
    {
        m_policy = policy;
    }


    /**
     * Take an object from the pool: a pooled one if there is one, else a new
     * one if the policy allows it; otherwise wait until one is returned or
     * destroyed.
     *
     *@return the object, marked in use
     *@exception PoolException if the policy failed to create the object
     *           or the waiting thread was interrupted; the failure is its cause
     */
    public Poolable getPoolable()
            throws PoolException
    {
        Poolable pi;
        synchronized (this)
        {
            while (m_pooled.isEmpty() && !m_policy.canCreate( this ))
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                    throw new PoolException( ex );
                }
            }

            if (m_pooled.isEmpty())
            {
                try
                {
                    pi = m_policy.create( this );
                }
                catch (Throwable t)
                {
                    throw new PoolException( t );
                }
            }
            else
            {
                pi = m_pooled.remove( m_pooled.size() - 1 );
            }
            m_outstanding++;
        }
        pi.markInUse();
        return pi;
    }


    /**
     * Return an object taken with {@link #getPoolable}.
     * It is kept for reuse if the policy allows it, else destroyed.
     *
     *@param  pi the returned object
     */
    public void putPoolable( Poolable pi )
    {
        boolean keep;
        synchronized (this)
        {
            m_outstanding--;
            keep = m_policy.canReuse( this, pi );
            if (keep)
            {
                pi.markIdle();
                m_pooled.add( pi );
            }
            notifyAll();
        }

        if (!keep)
        {
            // An object often returns itself from its own thread, and its destroy
            // may wait for that thread to end, so destroy runs on a thread of its own.
            new Thread( pi::destroy, "Pool destroy" ).start();
        }
    }


    /**
     * Tell the pool that an object taken with {@link #getPoolable} has
     * destroyed itself and will not be returned.
     *
     *@param  pi the destroyed object
     */
    public synchronized void destroyed( Poolable pi )
    {
        m_outstanding--;
        notifyAll();
    }


    /**
     * Wait until every object handed out has been returned or destroyed.
     * If the waiting thread is interrupted, this returns early with the
     * thread's interrupt status set.
     */
    public synchronized void waitForAllOutstanding()
    {
        while (m_outstanding > 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }


    /**
     * Destroy every pooled object.
     * Objects handed out are not affected.
     */
    public void purge()
    {
        List<Poolable> gone;
        synchronized (this)
        {
            gone = new ArrayList<Poolable>( m_pooled );
            m_pooled.clear();
        }
        for (Poolable pi : gone)
        {
            pi.destroy();
        }
    }


    /**
     * Number of objects handed out and not yet returned or destroyed.
     */
    public synchronized int getNumOutstanding()
    {
        return m_outstanding;
    }


    /**
     * Number of objects waiting in the pool for reuse.
     */
    public synchronized int getNumPooled()
    {
        return m_pooled.size();
    }


    /**
     * Number of objects the pool knows of: those handed out and those pooled.
     */
    public synchronized int getTotalSize()
    {
        return m_outstanding + m_pooled.size();
    }
}
