/*
 * A map whose keys are held through soft references, so the garbage collector may clear a key
 * while its value stays strongly held. Each stored key is wrapped in a SoftKey that keeps the
 * key's hash, compares by the referents' equals, and is registered with a ReferenceQueue. put,
 * putAll and remove drain that queue and drop the entries of cleared keys. Lookups wrap their
 * argument in a temporary SoftKey. keySet and entrySet return views that unwrap keys and skip
 * cleared ones.
 */
package com.dralavik.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoftHashMap extends AbstractMap implements Map
{
    public SoftHashMap(int initialCapacity, float loadFactor)
    {
        map = new HashMap(initialCapacity, loadFactor);
    }

    public SoftHashMap(int initialCapacity)
    {
        map = new HashMap(initialCapacity);
    }

    public SoftHashMap()
    {
        map = new HashMap();
    }

    public SoftHashMap(Map t)
    {
        map = new HashMap(t);
    }

    public void clear()
    {
        map.clear();
    }

    public boolean containsKey(Object key)
    {
        // A null key stays null, so a null key maps to the backing map's null key, just as in put.
        return map.containsKey(SoftKey.create(key));
    }

    public boolean containsValue(Object value)
    {
        // Values are stored unwrapped, so they are compared directly.
        return map.containsValue(value);
    }

    public Set entrySet()
    {
        return new EntrySet(map.entrySet());
    }

    public Object get(Object key)
    {
        return map.get(SoftKey.create(key));
    }

    public boolean isEmpty()
    {
        // The count includes entries whose keys have been cleared but not yet drained.
        return map.isEmpty();
    }

    public Set keySet()
    {
        return new KeySet(map.keySet());
    }

    public Object put(Object key, Object value)
    {
        // Cleared keys are drained first, so dead entries do not pile up across insertions.
        processQueue();
        // The stored wrapper is registered with the queue. An equal live key has its value
        // replaced, and the old value is returned.
        return map.put(SoftKey.create(key, queue), value);
    }

    public void putAll(Map t)
    {
        processQueue();
        for(Iterator iterator = t.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            map.put(SoftKey.create(entry.getKey(), queue), entry.getValue());
        }

    }

    public Object remove(Object key)
    {
        processQueue();
        // The wrapper built for removal is not queued; it only has to find the stored key by hash
        // and equals.
        return map.remove(SoftKey.create(key));
    }

    public int size()
    {
        // Like isEmpty, this counts entries whose keys may already be cleared but not yet drained.
        return map.size();
    }

    public Collection values()
    {
        // May include values whose keys have been cleared but not yet drained.
        return map.values();
    }

    private void processQueue()
    {
        SoftKey sk;
        // The queue hands back stored SoftKeys whose referents have been cleared. Each one can
        // still be removed: its cached hash finds the bucket, and the identity test in
        // SoftKey.equals matches it to itself.
        while((sk = (SoftKey)queue.poll()) != null)
            map.remove(sk);
    }

    private Map map;
    private ReferenceQueue queue = new ReferenceQueue();

    /**
     * A read-only view of the live keys, unwrapped from their SoftKeys.
     */
    private static class KeySet extends AbstractSet
    {

        public Iterator iterator()
        {
            return new Iterator() {

                private void advance()
                {
                }

                public boolean hasNext()
                {
                    return next != null;
                }

                public Object next()
                {
                    Object result = next;
                    next = null;
                    // Skips stored keys whose referent has been cleared; the advance() call in the
                    // update clause does nothing.
                    for(; it.hasNext(); advance())
                    {
                        // Holding the referent in next keeps it strongly reachable until next()
                        // hands it out.
                        next = ((SoftKey)it.next()).get();
                        if(next != null)
                            break;
                    }

                    return result;
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }

                private Iterator it = set.iterator();
                // Primes next with the first live key. This works because it is declared, and so
                // initialized, before this field.
                private Object next = next();
            };
        }

        /**
         * Counts the live keys by walking the whole view, so the result can be smaller than the
         * backing map's size.
         */
        public int size()
        {
            int j = 0;
            for(Iterator i = iterator(); i.hasNext();)
            {
                j++;
                i.next();
            }

            return j;
        }

        private Set set;

        KeySet(Set set)
        {
            this.set = set;
        }
    }

    /**
     * A read-only view of the backing entries, with each key unwrapped and entries for cleared
     * keys skipped.
     */
    private static class EntrySet extends AbstractSet
    {

        public Iterator iterator()
        {
            return new Iterator() {

                public boolean hasNext()
                {
                    return next != null;
                }

                public Object next()
                {
                    Object result = next;
                    next = null;
                    while(it.hasNext())
                    {
                        java.util.Map.Entry ent = (java.util.Map.Entry)it.next();
                        try
                        {
                            // The Entry constructor throws IllegalStateException for a cleared
                            // key, and the catch skips that entry.
                            next = new Entry(ent);
                            break;
                        }
                        catch(IllegalStateException ex)
                        {
                        }
                    }

                    return result;
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }

                private Iterator it = set.iterator();
                // The instance initializer below primes next with the first live entry; it runs
                // after it is assigned because initializers run in textual order.
                private Object next;
                { next(); }
            };
        }

        public int size()
        {
            // Unlike KeySet.size, this returns the backing size, which counts entries for cleared
            // keys not yet drained.
            return set.size();
        }

        private Set set;

        EntrySet(Set set)
        {
            this.set = set;
        }
    }

    /**
     * Pairs a backing entry with its key, unwrapped once at creation; value operations pass
     * through to the backing entry.
     */
    private static class Entry implements java.util.Map.Entry
    {

        public Object getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return entry.getValue();
        }

        public Object setValue(Object value)
        {
            // Writes through to the backing map.
            return entry.setValue(value);
        }

        public boolean equals(Object o)
        {
            // An argument that is not a Map.Entry fails the cast and gives false.
            try
            {
                return entry.equals((java.util.Map.Entry)o);
            }
            catch(ClassCastException ex)
            {
                return false;
            }
        }

        public int hashCode()
        {
            return entry.hashCode();
        }

        Entry(java.util.Map.Entry ent)
        {
            entry = ent;
            // The key is captured strongly for the entry's lifetime, so it cannot be cleared while
            // the entry is in use.
            key = ((SoftKey)ent.getKey()).get();
            if(key == null)
                throw new IllegalStateException();
        }

        private java.util.Map.Entry entry;
        private Object key;
    }

    /**
     * A soft reference to a key that also serves as the backing map's key.
     */
    private static class SoftKey extends SoftReference
    {

        private SoftKey(Object key)
        {
            super(key);
            // The hash is cached at creation so the entry can still be found in its bucket after
            // the referent is cleared.
            hash = key.hashCode();
        }

        private SoftKey(Object key, ReferenceQueue q)
        {
            super(key, q);
            hash = key.hashCode();
        }

        /**
         * Builds a temporary wrapper for lookups. A null key gives null. A Reference argument is
         * replaced by its referent, and a cleared referent also gives null.
         */
        public static SoftKey create(Object key)
        {
            if(key == null)
                return null;
            if(key instanceof Reference)
            {
                key = ((Reference)key).get();
                if(key == null)
                    return null;
            }
            return new SoftKey(key);
        }

        /**
         * Same as above, but the wrapper is registered with q; it is used for keys that are
         * stored.
         */
        public static SoftKey create(Object key, ReferenceQueue q)
        {
            if(key == null)
                return null;
            if(key instanceof Reference)
            {
                key = ((Reference)key).get();
                if(key == null)
                    return null;
            }
            return new SoftKey(key, q);
        }

        public boolean equals(Object o)
        {
            // The identity test lets a cleared key match itself, which processQueue relies on.
            if(this == o)
                return true;
            Object t = get();
            Object u;
            try
            {
                // An argument that is not a SoftKey fails the cast and is treated as unequal.
                u = ((SoftKey)o).get();
            }
            catch(ClassCastException ex)
            {
                return false;
            }
            // A cleared key equals no key other than itself.
            if(t == null || u == null)
                return false;
            return t != u ? t.equals(u) : true;
        }

        public int hashCode()
        {
            return hash;
        }

        private int hash;
    }

}
