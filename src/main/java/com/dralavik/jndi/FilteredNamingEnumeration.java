package com.dralavik.jndi;

import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Extends <code>AbstractNamingEnumeration2</code> to provide a way of
 * turning an enumeration into a filtered enumeration.
 * <p>
 * Sometimes you need to take an enumeration and filter some of the
 * objects, for example when searching directories you only need to
 * return objects of a certain class. Or if you get an enumeration of
 * many subcontexts, but don't have permission to open them, you only
 * want to return the accessible subcontexts.
 * <p>
 * You can simply extend this class, implement
 * <code>fetchNext()</code> and filter the results as you wish. The
 * enumeration fetches one element ahead, so you might want to do all
 * the necessary filtering (like checking access permission) from
 * inside <code>fetchNext()</code>.
 * <p>
 * If <code>fetchNext()</code> cannot provide another element, it
 * should return <code>null</code>. If there is no next element, and
 * it should not be called again, it should throw
 * <code>NoSuchElementException</code>. A <code>NamingException</code>
 * closes the enumeration and is rethrown to the caller of
 * <code>hasMore()</code> or <code>next()</code>.
 */
public abstract class FilteredNamingEnumeration
    extends AbstractNamingEnumeration2
{

    /**
     * Current value of fetched elements. If set to <code>null</code>
     * indicates a new element must be fetched. Set to
     * <code>AFTER_LAST</code> to indicate there is no next.
     */
    protected Object _current = null;


    /**
     * Protected constructor.
     */
    protected FilteredNamingEnumeration()
    {
    }


    /**
     * Close the enumeration. If the enumeration holds an instance
     * of <code>Context</code>, as would typically be the case when
     * fetching subcontexts, that context is closed as well.
     * Used internally by the enumeration to close the enumeration
     * after it has been exausted, and should be called externally
     * whenever the enumeration is abandoned.
     */
    public void close( boolean check )
        throws NamingException
    {
        // AFTER_LAST is a plain Object and must be excluded before the cast. Any other non-Context
        // value is left alone through the ClassCastException.
        if ( _current != null && _current != AFTER_LAST ) {
            // If there is such a thing as a context value, close that,
            // then forget about it.
            try {
                ((Context) _current).close();
            } catch ( ClassCastException except ) {
            }
        }
        // After this, hasMore returns false, next throws, and fetch returns at once.
        _current = AFTER_LAST;
    }


    public final boolean hasMore()
        throws NamingException
    {
        // _current is null only before the first fetch. Repeated hasMore calls do not consume an
        // element.
        if ( _current == null )
            fetch();
        return ( _current != AFTER_LAST );
    }


    public final Object next()
        throws NamingException
    {
        Object current;

        // next works without a preceding hasMore call. The element is taken first and the
        // following one is prefetched, so fetchNext always runs one element ahead.
        if ( _current == AFTER_LAST )
            throw new NoSuchElementException();
        if ( _current == null )
            fetch();
        current = _current;
        // Prefetching means the subclass's filtering, and any close on exhaustion, happen during
        // this call, before the caller uses the returned element.
        fetch();
        return current;
    }


    /**
     * Fetch another element into <code>_current</code>. Hides the
     * <code>fetchNext()</code> method, calling it on behalf of the
     * subclass, and catching any <code>NoSuchElementException</code>
     * so that other methods don't have to worry about it. A
     * <code>NamingException</code> closes the enumeration and is
     * rethrown.
     * <p>
     * If there are no more elements, sets <code>_current</code> to
     * <code>AFTER_LAST</code> and closes the enumeration.
     */
    protected void fetch()
        throws NamingException
    {
        if ( _current == AFTER_LAST )
            return;
        // Cleared first so that close, on exhaustion, sees null and sets AFTER_LAST. A null from
        // fetchNext loops, so rejected elements are skipped until one passes or the source is
        // exhausted.
        _current = null;
        try {
            do {
                _current = fetchNext();
            } while ( _current == null );
        } catch ( NoSuchElementException except ) {
            try {
                // Exhaustion is the normal end. Close errors are dropped and no exception reaches
                // the caller.
                close( false );
            } catch ( NamingException ignore ) {
            }
        } catch ( NamingException except ) {
            try {
                close( false );
            } catch ( NamingException ignore ) {
            }
            // The enumeration is closed before the original NamingException is rethrown, and a
            // close failure does not replace it.
            throw except;
        }
    }


    /**
     * Fetches the next element in the list. If the element found does
     * not match the filter criteria for this enumeration, it should
     * return <code>null</code> and will be called again.
     * When there are no more element, it should throw
     * <code>NoSuchElementException</code>.
     */
    protected abstract Object fetchNext()
        throws NamingException, NoSuchElementException;


    /**
     * Sentinel for "no next element", compared by identity only.
     */
    protected final static Object AFTER_LAST = new Object();

}
