package com.ibm.contest.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map using reference equality for keys, that holds its keys only
 * through weak references.
 *
 * Implementation notice: Lazily removes dead entries, i.e. keys that have now
 * no strong references anymore. Thus in some cases, it might calculate hash
 * codes and do identity comparisons for keys that are gone meanwhile for the
 * outside user (no strong references from the outside anymore).
 *
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
    
    /**
     * The maximum allowed capacity of the map to avoid integer overflows.
     */
    private static final int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * The queue where dead entries are entered shortly after the key does not
     * have strong references anymore.
     */
    private ReferenceQueue<K> keysQueue = new ReferenceQueue<K>();
    
    /**
     * Represents whether there is an entry in this map whose key is <code>null</code>.
     */
    private static class NullKeyEntry<K, V> implements Map.Entry<K, V> {
        V v;
        
        public NullKeyEntry(V v) {
            this.v = v;
        }
        
        public K getKey() {
            return null;
        }

        public V getValue() {
            return v;
        }

        public V setValue(V value) {
            V r = v;
            v = value;
            return r;
        }
        
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) return false;
            Map.Entry e2 = (Map.Entry) o;
            V v2 = (V) e2.getValue();

            if (e2.getKey() != null) return false;
            
            return v == v2 || (v != null && v.equals(v2));
        }
        
        public int hashCode() {
            // A null key contributes 0, so this matches the Map.Entry hash rule of key hash XOR
            // value hash.
            return v == null ? 0 : v.hashCode();
        }
    }
    
    /**
     * Holds an entry if there is one with <code>null</code> as key.
     */
    private NullKeyEntry<K, V> nullKeyEntry = null;
    
    /**
     * Represents a map entry of the map. A weak reference to the key is held.
     * 
     * Once a key is not strongly reachable anymore, the entry will be removed
     * from the map.
     */
    private static final class WeakEntry<K, V> extends WeakReference<K> implements Map.Entry<K, V> {
        /**
         * The value of this map entry.
         */
        V v;
        
        /**
         * Points to the next entry, when entries are put into the same hash
         * bucket.
         */
        WeakEntry<K, V> next;
        
        /**
         * The precomputed hash code of the id of the key.
         */
        int hash;
        
        /**
         * Construct a new WeakEntry.
         * 
         * @param k the key
         * @param v the value
         * @param next the next WeakEntry, when constructing a (singly linked) list
         * @param referenceQueue the reference queue to register, when the key becomes dead
         */
        WeakEntry(K k, V v, WeakEntry<K, V> next, ReferenceQueue<K> referenceQueue) {
            // Registering with the queue makes the collector enqueue this very entry, which
            // clearDeadEntries later unlinks.
            super(k, referenceQueue);
            assert k != null;
            this.v = v;
            this.next = next;
            // The identity hash is stored now because once the key is collected, get() returns
            // null and the bucket of this entry could no longer be computed. clearDeadEntries and
            // resize rely on this value.
            this.hash = System.identityHashCode(k);
        }

        public K getKey() {
            return super.get();
        }

        public V getValue() {
            return v;
        }

        public V setValue(V value) {
            V r = v;
            v = value;
            return r;
        }
        
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) return false;
            Map.Entry e2 = (Map.Entry) o;
            K k1 = super.get();
            // A dead entry equals nothing, since its key can no longer be compared.
            if (k1 == null) return false;
            K k2 = (K) e2.getKey();
            if (k1 == k2) {
                V v2 = (V) e2.getValue();
                return (v == v2 || (v != null && v.equals(v2)));
            }
            return false;
        }
        
        public int hashCode() {
            Object k = super.get();
            // Uses the identity hash of the key, matching the reference equality of equals. A dead
            // key contributes 0.
            return ((k==null ? 0 : System.identityHashCode(k))
                        ^ (v==null ? 0 : v.hashCode()));
        }
        
    }
    
    /**
     * How many entries are stored in this map.
     */
    private int theSize = 0;
    
    /**
     * The number of hash buckets.
     */
    private int capacity;
    
    /**
     * How much elements can be put, before rehashing should happen.
     */
    private final float loadFactor;
    
    /**
     * Holds as much buckets as large the current capacity is.
     */
    private ArrayList<WeakEntry<K, V>> weakEntries;
    
    /**
     * The number of elements, above which is threshold is resized.
     */
    private int threshold;
    
    /**
     * Create a WeakIdentityHashMap with the given initial capacity.
     * 
     * @param initialCapacity the initial capacity (larger or equal zero)
     */
    public WeakIdentityHashMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    /**
     * Create a WeakIdentityHashMap with the given initial capacity and the given
     * load factor. Loadfactor 1 means that as many buckets are resized when that
     * many entries have been inserted into the map.
     * 
     * @param initialCapacity the size of initial capacity (larger or equal zero)
     * @param loadFactor the load factor (larger zero), 1 means as many elements as buckets for resize
     */
    public WeakIdentityHashMap(int initialCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        this.capacity = 1;
        // Rounds up to the smallest power of two that is at least initialCapacity, as hashToIndex
        // needs. It starts at 1 and stops at MAXIMUM_CAPACITY, so an initialCapacity of 0 or below
        // yields 1 bucket.
        while (this.capacity < initialCapacity 
                && this.capacity<MAXIMUM_CAPACITY) {
            this.capacity <<= 1;
        }
        // For example, initialCapacity 10 gives capacity 16 and threshold (int)(0.75*16) = 12, so
        // the 13th entry triggers a resize.
        this.threshold = (int) (loadFactor * this.capacity);
        this.weakEntries = prepareAllNullWeakArrayList(capacity);
    }

    /**
     * Creates an array list of the given size and set all elements to <code>null</code>.
     * 
     * @param size the size of the arraylist (larger or equal zero)
     * @return the new arraylist
     */
    private static <K, V> ArrayList<WeakEntry<K, V>> prepareAllNullWeakArrayList(int size) {
        ArrayList<WeakEntry<K, V>> ret = new ArrayList<WeakEntry<K, V>>(size);
        for (int i = 0; i < size; i++)
            ret.add(null);
        return ret;
    }
    
    /**
     * Used for temporarily switching off resize.
     */
    boolean allowResize = true;
    
    /**
     * Resizes the hash table by doubling the number of hash buckets and
     * copying the old entries to the new size.
     * 
     * As a side effect, entries with dead keys are not copied.
     */
    private void resize() {
        // At the maximum capacity the threshold stays unchanged, so every later put that exceeds
        // it calls this again and returns at once.
        if (capacity >= MAXIMUM_CAPACITY) return;
        if (!allowResize) return;
        
        int newSize = capacity << 1;
        ArrayList<WeakEntry<K, V>> newWeakEntries = prepareAllNullWeakArrayList(newSize);
        
        copyEntriesTo(newWeakEntries);

        this.weakEntries = newWeakEntries;
        this.capacity = newSize;
        // For example, capacity 16 with load factor 0.75 becomes 32 buckets with threshold 24.
        this.threshold = (int) (loadFactor*capacity);
    }
    
    /**
     * Copy the entries from the old WeakEntry array lists to the passed
     * new WeakEntry array lists.
     * 
     * @param newWeakEntries the new WeakEntry array lists to put the entries into
     */
    private void copyEntriesTo(ArrayList<WeakEntry<K, V>> newWeakEntries) {
        Iterator<WeakEntry<K, V>> iter = new WeakEntriesIterator();
        // Dead entries not yet polled are skipped, and so dropped: the size counts the copied ones
        // and the null-key entry, since polling can no longer find the dropped ones.
        theSize = nullKeyEntry==null ? 0 : 1;
        while (iter.hasNext()) {
            WeakEntry<K, V> we = iter.next();
            // Uses the stored hash rather than the key. Relinking we.next here is possible only
            // because the iterator has already read cur.next before returning we.
            int destHash = hashToIndex(we.hash, newWeakEntries.size());
            we.next = newWeakEntries.get(destHash);
            newWeakEntries.set(destHash, we);
            theSize++;
        }
    }
    
    /**
     * Take a hash code and transform it to a bucket index.
     * 
     * @param hash the hash code to transform
     * @return the index into the hash bucket array
     */
    private static int hashToIndex(int hash, int size) {
        // The size is always a power of two, so masking with size-1 yields an index from 0 to
        // size-1 even for negative hashes. The two lowest hash bits are shifted out first. For
        // example, hash 4660 with size 16 gives 4660>>2 = 1165, and 1165 & 15 = 13.
        return (hash>>2) & (size-1);
    }

    /* (non-Javadoc)
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public V put(K key, V value) {
        // Dead entries are drained first, so theSize and the threshold check below reflect only
        // live keys known to the queue.
        clearDeadEntries();
        if (key == null) return putForNullKey(value);
        int index = getIndexFor(key);
        for (WeakEntry<K, V> kv = weakEntries.get(index);
                kv!=null;
                kv = kv.next) {
            K keyK = kv.get();
            // Keys are compared by identity. A dead entry yields null here and never matches,
            // since key is non-null at this point.
            if (keyK==key) {
                return kv.setValue(value);
            }
        }
        // The new entry becomes the head of its bucket chain.
        weakEntries.set(index, new WeakEntry<K, V>(key, value, weakEntries.get(index), keysQueue));
        theSize++;
        if (theSize>threshold) {
            resize();
        }
        return null;
    }
    
    /**
     * Put a new entry for null key into this map.
     * 
     * @param value the value of the entry
     * @return the old value
     */
    private V putForNullKey(V value) {
        if (nullKeyEntry==null) {
            nullKeyEntry = new NullKeyEntry<K, V>(value);
            // The null-key entry lives outside the buckets but still counts in theSize.
            theSize++;
            return null;
        }
        V oldV = nullKeyEntry.v;
        nullKeyEntry.v = value;
        return oldV;
    }

    /**
     * Get the bucket in which this key is expected.
     * 
     * @param key the key (non-null)
     * @return the index of the bucket, where the key is expected
     */
    private int getIndexFor(Object key) {
        return hashToIndex(System.identityHashCode(key));
    }
    
    private int hashToIndex(int hash) {
        return hashToIndex(hash, capacity);
    }
    
    public V get(Object key) {
        if (key==null) return getValueForNullKey();
        WeakEntry<K, V> kv = getEntry(key);
        if (kv==null) return null;
        return kv.v;
    }

    /**
     * @return the value where the key is null
     */
    private V getValueForNullKey() {
        if (nullKeyEntry==null) return null;
        return nullKeyEntry.v;
    }

    /**
     * Get the {@link WeakEntry} for the given key.
     * 
     * @param key the key to find the key value pair (non-null)
     * @return the matching KV, or null if no such kv pair is found
     */
    private WeakEntry<K, V> getEntry(Object key) {
        assert key != null;
        clearDeadEntries();
        int index = getIndexFor(key);
        for (WeakEntry<K, V> kv = weakEntries.get(index);
                kv!=null;
                kv = kv.next) {
            K keyK = kv.get();
            if (keyK == key) return kv;
        }
        
        return null;
    }

    public boolean containsKey(Object key) {
        if (key==null) return nullKeyEntry!=null;
        return getEntry(key)!=null;
    }

    public V remove(Object key) {
        clearDeadEntries();
        if (key==null) return removeNullKeyEntry();
        int index = getIndexFor(key);
        WeakEntry<K, V> prev = null;
        WeakEntry<K, V> kv = weakEntries.get(index);
        while (kv!=null) {
            WeakEntry<K, V> next = kv.next;
            K keyK = kv.get();
            if (key==keyK) {
                V oldV = kv.v;
                if (prev==null) {
                    weakEntries.set(index, next);
                } else {
                    prev.next = next;
                }
                theSize--;
                return oldV;
            }
            prev = kv;
            kv = next;
        }
        
        return null;
    }

    /**
     * Remove the entry for the key mapped to null.
     * 
     * @return the previous value, <code>null</code> if it was none
     */
    private V removeNullKeyEntry() {
        if (nullKeyEntry==null) return null;
        V oldV = nullKeyEntry.v;
        nullKeyEntry = null;
        theSize--;
        return oldV;
    }

    /**
     * Iterator over all the weak entries.
     * 
     * Also with a curEntry.remove method.
     */
    private class WeakEntriesIterator implements Iterator<WeakEntry<K, V>> {
        
        /**
         * Current position in the iteration.
         */
        WeakEntry<K, V> cur = null, next;
        int nextIndex;
        int curIndex = -1;
        /**
         * Holds the key of next strongly so it cannot be collected between hasNext() and next(). A
         * hasNext() that has answered true thus stays true.
         */
        K nextKey;
        
        /**
         * For removal of ordinary elements (not on first position).
         */
        WeakEntry<K, V> prev = null;
        int prevIndex = -1;
        
        /**
         * Is remove currently possible?
         */
        boolean canRemove = false;
        
        /**
         * Starts the iteration over all weak entries.
         */
        WeakEntriesIterator() {
            clearDeadEntries();
            nextIndex = 0;
            // capacity is at least 1, so bucket 0 always exists.
            next = weakEntries.get(0);
            findNext();
        }

        void findNext() {
            while (true) {
                if (next==null) {
                    nextIndex++;
                    // Reaching capacity leaves next as null, which ends the iteration.
                    if (nextIndex==capacity) break;
                    next = weakEntries.get(nextIndex);
                    continue;
                }
                nextKey = next.get();
                if (nextKey!=null) break;
                // else skip this dead entry
                next = next.next;
            }
        }
        
        public boolean hasNext() {
            return next!=null;
        }

        public WeakEntry<K, V> next() {
            if (next==null) {
                throw new NoSuchElementException();
            }
            prev = cur; prevIndex = curIndex;
            cur = next; curIndex = nextIndex;
            
            next = cur.next;
            findNext();
            canRemove = true;
            return cur;
        }

        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException("remove not possible");
            }
            canRemove = false;
            assert curIndex >= 0;
            // Dead entries that the iteration skipped just before cur are unlinked with it: they
            // come off the size here, since polling can no longer find them.
            for (WeakEntry<K, V> e = prevIndex==curIndex ? prev.next : weakEntries.get(curIndex);
                    e!=cur; e = e.next)
                theSize--;
            // If the previously returned entry is in the same bucket, it precedes cur in the
            // chain. Otherwise cur is unlinked as the head of its bucket.
            if (prevIndex==curIndex) {
                prev.next = cur.next;
            } else {
                weakEntries.set(curIndex, cur.next);
            }
            // Stepping back to prev keeps prev correct for the next call to next(). canRemove
            // stays false until then.
            cur = prev;
            curIndex = prevIndex;
            theSize--;
        }
        
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new AllEntriesIterator();
            }

            @Override
            public int size() {
                return theSize;
            }

        };
    }
    
    /**
     * The iterator for all entries of this class.
     */
    private class AllEntriesIterator implements Iterator<Map.Entry<K, V>> {
        
        WeakIdentityHashMap<K, V>.WeakEntriesIterator weakEntriesIter;
        
        /**
         * Represents the next step of next().
         */
        private WhatLastNextReturned whatLastNextReturned;
        
        /**
         * Did we return the last {@link Iterator#next()} result with {@link Iterator#remove()}
         * or is {@link Iterator#remove()} possible
         * for the last {@link Iterator#next()}.
         */
        boolean lastNextRemoved;
        
        AllEntriesIterator() {
            weakEntriesIter = new WeakEntriesIterator();
            whatLastNextReturned = WhatLastNextReturned.NEXT_NOT_CALLED_YET;
            lastNextRemoved = false;
        }

        public boolean hasNext() {
            switch (whatLastNextReturned) { 
            case NEXT_NOT_CALLED_YET:
                // Before the first next() the live entries decide whether anything is left; the
                // size may still count dead entries not yet polled.
                return weakEntriesIter.hasNext() || nullKeyEntry!=null;
            case WEAK_ENTRY:
                if (weakEntriesIter.hasNext()) {
                    return true;
                } else {
                    return nullKeyEntry!=null;
                }
            case NULL_KEY_ENTRY:
                return false;
            default:
                throw new AssertionError(); 
            }
        }

        public Map.Entry<K, V> next() {
            // Weak entries are returned first, and the null-key entry last and at most once.
            if (weakEntriesIter.hasNext()) {
                whatLastNextReturned = WhatLastNextReturned.WEAK_ENTRY;
                lastNextRemoved = false;
                return weakEntriesIter.next();
            }
            if (whatLastNextReturned==WhatLastNextReturned.NULL_KEY_ENTRY
                    || nullKeyEntry==null) {
                throw new NoSuchElementException();
            }
            whatLastNextReturned = WhatLastNextReturned.NULL_KEY_ENTRY;
            lastNextRemoved = false;
            return nullKeyEntry;
        }

        public void remove() {
            // Only one remove() is allowed per next().
            if (lastNextRemoved) throw new IllegalStateException();
            switch (whatLastNextReturned) {
            case NEXT_NOT_CALLED_YET:
                throw new IllegalStateException();
            case NULL_KEY_ENTRY:
                nullKeyEntry = null;
                theSize--;
                lastNextRemoved = true;
                break;
            case WEAK_ENTRY:
                weakEntriesIter.remove();
                lastNextRemoved = true;
                break;
            default:
                throw new AssertionError();
            }
        }
        
    }
    
    enum WhatLastNextReturned {
        NEXT_NOT_CALLED_YET, WEAK_ENTRY, NULL_KEY_ENTRY
    }

    /**
     * Clears dead entries of this WeakIdentityHashMap.
     * 
     * A dead entry is an entry where its key is not reachable anymore, but as
     * we reference them through {@link WeakReference}s, their value is held in a
     * queue referenced by <code>keysQueue</code>.
     */
    public void clearDeadEntries() {
        Reference<? extends K> ref;
        while ((ref=keysQueue.poll())!=null) {
            // Only WeakEntry registers with keysQueue, so every polled reference is one. Its
            // stored hash finds the bucket although the key is gone. An entry already unlinked by
            // remove or dropped by resize is not found, and the size is left unchanged.
            int hashIndex = hashToIndex(((WeakEntry<K, V>) ref).hash);
            WeakEntry<K, V> prev = null;
            WeakEntry<K, V> kv = weakEntries.get(hashIndex);
            while (kv!=null) {
                WeakEntry<K, V> next = kv.next;
                if (kv==ref) {
                    if (prev==null) {
                        weakEntries.set(hashIndex, next);
                    } else {
                        prev.next = next;
                    }
                    theSize--;
                }
                prev = kv;
                kv = next;
            }
        }
    }
    
}
