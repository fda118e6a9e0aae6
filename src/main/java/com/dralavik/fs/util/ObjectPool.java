package com.dralavik.fs.util;

import java.util.LinkedList;

/**
 * A thread-safe pool of objects made by an ObjectFactory. Objects are
 * created lazily, up to the given maximum; checkout waits while that many
 * are out.
 */
public class ObjectPool
{
    /** Makes and disposes of the pooled objects. */
    public interface ObjectFactory
    {
        public Object create() throws CreateException;
        public void remove(Object obj) throws RemoveException;
    }

    /** Base of the pool's exceptions: carries the underlying cause. */
    private static class PoolException extends Exception
    {
        private Throwable rootCause;

        public void setRootCause(Throwable t)
        {
            rootCause = t;
            initCause(t);
        }

        public Throwable getRootCause()
        {
            return rootCause;
        }
    }

    public static class CreateException extends PoolException
    {
    }

    public static class RemoveException extends PoolException
    {
    }

    private ObjectFactory factory;
    private Class type;
    private int max;
    private int out = 0;
    private LinkedList idle = new LinkedList();

    public ObjectPool(ObjectFactory factory, Class type, int max)
    {
        this.factory = factory;
        this.type = type;
        this.max = max;
    }

    /** Hands out an idle object, or a new one while fewer than max exist. */
    public synchronized Object checkout() throws CreateException
    {
        while (idle.isEmpty() && out >= max)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                CreateException x = new CreateException();
                x.setRootCause(e);
                throw x;
            }
        }
        Object obj = idle.isEmpty() ? factory.create() : idle.removeFirst();
        out++;
        return obj;
    }

    /** Returns an object to the pool; one of another type is disposed of. */
    public synchronized void checkin(Object obj)
    {
        out--;
        if (type.isInstance(obj))
        {
            idle.addLast(obj);
        }
        else
        {
            try
            {
                factory.remove(obj);
            }
            catch (RemoveException e)
            {
            }
        }
        notify();
    }
}
