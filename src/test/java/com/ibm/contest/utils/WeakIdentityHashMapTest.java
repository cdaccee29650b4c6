package com.ibm.contest.utils;

import org.junit.jupiter.api.Test;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A key that the collector has cleared stays in the map until its reference is polled from the
 * queue; clearing the entry's reference by hand leaves the map in that state.
 */
class WeakIdentityHashMapTest {

	@Test
	void iterationEndsWhenOnlyAnUnpolledDeadEntryRemains() {
		Map<Object, String> map = new WeakIdentityHashMap<>(4);
		Object key = new Object();
		map.put(key, "collected");
		((Reference<?>) map.entrySet().iterator().next()).clear();
		assertFalse(map.entrySet().iterator().hasNext());
	}

	@Test
	void aResizeThatDropsAnUnpolledDeadEntryTakesItOffTheSize() {
		Map<Object, String> map = new WeakIdentityHashMap<>(2);
		Object first = new Object(), second = new Object();
		map.put(first, "collected");
		Reference<?> dead = (Reference<?>) map.entrySet().iterator().next();
		dead.clear();
		map.put(second, "live");  // past the threshold: resizes
		dead.enqueue();
		assertEquals("live", map.get(second));
		assertEquals(1, map.size());
	}

	@Test
	void removingThroughTheIteratorPastAnUnpolledDeadEntryTakesItOffTheSize() {
		Map<Object, String> map = new WeakIdentityHashMap<>(1, 10f);  // one bucket: newest first
		Object first = new Object(), second = new Object(), third = new Object();
		map.put(first, "removed");
		map.put(second, "collected");
		map.put(third, "live");
		Iterator<Map.Entry<Object, String>> entries = map.entrySet().iterator();
		entries.next();
		Reference<?> dead = (Reference<?>) entries.next();
		dead.clear();
		entries = map.entrySet().iterator();
		entries.next();
		entries.next();
		entries.remove();
		dead.enqueue();
		assertEquals("live", map.get(third));
		assertEquals(1, map.size());
	}
}
