package com.raldevik.util.pool;

/**
 * Thrown when a {@link Pool} cannot hand out an object.
 * The cause is the failure of the policy's create, or the interruption
 * of a caller waiting for an object.
 */
public class PoolException extends Exception
{
    /**
     *@param  cause the failure that kept the pool from handing out an object
     */
    public PoolException( Throwable cause )
    {
        super( cause );
    }
}
