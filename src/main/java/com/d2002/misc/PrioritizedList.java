/*
 * Keeps values in a TreeSet, each wrapped with its priority and an insertion id. Iteration yields
 * higher priorities first and, at equal priority, the latest added first; the iterator unwraps
 * values and passes removal to the set.
 */
package com.d2002.misc;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Simple prioritized list. The data is returned in decreasing order of priority. That means that priority 5 comes
 * before priority 4.
 */
public class PrioritizedList<E>
{
	private static class PrioritizedItem<E> implements Comparable<PrioritizedItem<E>>
	{
		final E value;
		final int priority;
		final int id;

		public PrioritizedItem(E value, int priority, int id)
		{
			this.value = value;
			this.priority = priority;
			this.id = id;
		}

		public int compareTo(PrioritizedItem<E> other)
		{
			if (priority != other.priority)
			{
				// Subtracting as longs keeps the sign right where int subtraction could overflow,
				// e.g. Integer.MAX_VALUE against -1.
				long value = ((long) other.priority) - priority;
				return value > 0 ? 1 : -1;
			}
			// Adding A then B at priority 3 iterates B before A.
			return other.id - id;
		}

		@Override
		public boolean equals(Object obj)
		{
			PrioritizedItem<E> other = (PrioritizedItem<E>) obj;
			if (this.id == other.id) return true;
			return false;
		}
	}

	private final Set<PrioritizedItem<E>> set = new TreeSet<PrioritizedItem<E>>();
	private int lastId = 0;

	public void add(E item, int priority)
	{
		// A fresh id per add keeps duplicate values and priorities as separate entries.
		set.add(new PrioritizedItem<E>(item, priority, ++lastId));
	}

	public Iterator<E> iterator()
	{
		return new PrioritizedItemIterator<E>(set.iterator());
	}

	private static class PrioritizedItemIterator<E> implements Iterator<E>
	{
		private Iterator<PrioritizedItem<E>> iterator;

		public PrioritizedItemIterator(Iterator<PrioritizedItem<E>> iterator)
		{
			this.iterator = iterator;
		}

		public void remove()
		{
			iterator.remove();
		}

		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		public E next()
		{
			return iterator.next().value;
		}
	}
}
