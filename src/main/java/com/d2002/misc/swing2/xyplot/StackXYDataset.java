package com.d2002.misc.swing2.xyplot;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.util.PublicCloneable;

/**
 * JFreeChart dataset of StackXYSerie ring buffers. Keys and stacks are parallel lists: an entry
 * must be added to or removed from both at the same index.
 */
public class StackXYDataset extends AbstractXYDataset implements XYDataset, PublicCloneable {
	private static final long serialVersionUID = 2202959746496763881L;
	private List<Comparable> keys;
	private List<StackXYSerie> stacks;

	/**
	 * Creates a new, empty <code>StackXYDataset</code> instance.
	 */
	public StackXYDataset() {
		super();
		this.keys = new ArrayList<Comparable>();
		this.stacks = new ArrayList<StackXYSerie>();
	}

	/**
	 * Returns the number of series in the dataset.
	 * 
	 * @return The series count.
	 */
	public int getSeriesCount() {
		return this.stacks.size();
	}

	/**
	 * Returns the key for a serie within the dataset.
	 * 
	 * @param serie
	 *            the serie index (in the range <code>0</code> to <code>getSeriesCount() - 1</code>).
	 * 
	 * @return The key for serie
	 */
	public Comparable getSeriesKey(int serie) {
		if (serie >= 0 && serie < this.getSeriesCount()) {
			return this.keys.get(serie);
		} else {
			throw new IllegalArgumentException("Series index out of bounds");

		}
	}

	/**
	 * Returns the index of the series with the specified key, or <code>-1</code> if there is no such series in the dataset.
	 * 
	 * @param key
	 *            the key.
	 * 
	 * @return The index, or <code>-1</code>.
	 */
	public int indexOf(Comparable key) {
		return this.keys.indexOf(key);
	}

	/**
	 * Returns the order of the domain (x) values in the dataaset.
	 * 
	 * @return The order ({@link DomainOrder#NONE}).
	 */
	public DomainOrder getDomainOrder() {
		// Items come back newest first and x values are whatever callers supplied, so no order is
		// promised.
		return DomainOrder.NONE;
	}

	public StackXYSerie getSerie(int serie) {
		if (serie >= 0 && serie < this.getSeriesCount()) {
			return this.stacks.get(serie);
		} else {
			throw new IllegalArgumentException("Series index out of bounds");

		}
	}

	/**
	 * Returns the number of items in the specified series.
	 * 
	 * @param series
	 *            the series index (in the range <code>0</code> to <code>getSeriesCount() - 1</code>).
	 * 
	 * @return The item count.
	 * 
	 */
	public int getItemCount(int series) {
		if (series >= 0 && series < this.getSeriesCount()) {
			// Grows with each added sample until the series wraps, then stays at its capacity.
			return this.stacks.get(series).getSampleCount();
		} else {
			throw new IllegalArgumentException("Series index out of bounds");

		}

	}

	/**
	 * Returns the x-value for an item within a series.
	 * 
	 * @param serie
	 *            the series index (in the range <code>0</code> to <code>getSeriesCount() - 1</code>).
	 * @param item
	 *            the item index (in the range <code>0</code> to <code>getItemCount(serie) - 1</code>).
	 * 
	 * @return The x-value.
	 */
	public Number getX(int serie, int item) {
		if (serie >= 0 && serie < this.getSeriesCount()) {
			// Item 0 is the most recently added sample.
			return this.stacks.get(serie).getX(item);
		} else {
			throw new IllegalArgumentException("Series index out of bounds");

		}
	}

	/**
	 * Returns the y-value for an item within a series.
	 * 
	 * @param serie
	 *            the series index (in the range <code>0</code> to <code>getSeriesCount() - 1</code>).
	 * @param item
	 *            the item index (in the range <code>0</code> to <code>getItemCount(serie) - 1</code>).
	 * 
	 * @return The y-value.
	 */
	public Number getY(int serie, int item) {
		if (serie >= 0 && serie < this.getSeriesCount()) {
			return this.stacks.get(serie).getY(item);
		} else {
			throw new IllegalArgumentException("Series index out of bounds");

		}
	}

	public StackXYSerie addSerie(Comparable key, int sampleCount, double defaultValue) {
		if (key == null) {
			throw new IllegalArgumentException("The 'key' cannot be null.");
		}

		// Keys must be unique because indexOf returns only the first match.
		if (this.keys.contains(key)) {
			throw new IllegalArgumentException("The 'key' is already used.");
		}

		this.keys.add(key);
		// The serie constructor clears itself and already notifies listeners once, before it is in
		// the lists.
		StackXYSerie serie = new StackXYSerie(this, sampleCount, defaultValue);
		this.stacks.add(serie);
		// Second notification, now including the new series.
		this.notifyListeners();

		return serie;
	}

	void removeSeries(StackXYSerie stack) {
		// StackXYSerie does not override equals, so this finds this exact instance.
		int index = this.stacks.indexOf(stack);

		this.keys.remove(index);
		this.stacks.remove(index);

		this.notifyListeners();
	}

	void removeAllSeries() {
		// Series objects are not told and keep their dataset reference, so their later samples
		// still notify this dataset.
		this.keys.clear();
		this.stacks.clear();
		this.notifyListeners();
	}

	/**
	 * Tests the storage for equality with an arbitrary object. This implementation returns <code>true</code> only for this same instance.
	 * 
	 * @param obj
	 *            the object (<code>null</code> permitted).
	 * 
	 * @return <code>true</code> if <code>obj</code> is this instance.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	/**
	 * Returns a hash code for this instance.
	 * 
	 * @return A hash code.
	 */
	@Override
	public int hashCode() {
		int result;
		result = this.keys.hashCode();
		result = 29 * result + this.stacks.hashCode();
		return result;
	}

	/**
	 * Cloning is not supported.
	 * 
	 * @throws CloneNotSupportedException
	 *             always.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	void notifyListeners() {
		// The dataset is both event source and group.
		this.notifyListeners(new DatasetChangeEvent(this, this));
	}
}
