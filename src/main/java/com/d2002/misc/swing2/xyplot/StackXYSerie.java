/*
 * Fixed-size ring buffer of x/y samples that backs one series of a StackXYDataset, read newest
 * sample first. Once full, addSample overwrites the oldest slot, and each change notifies the
 * owning dataset's listeners so a chart redraws.
 */
package com.d2002.misc.swing2.xyplot;

import java.lang.ref.WeakReference;

public class StackXYSerie {
	private double[] x;
	private double[] y;
	private int index;
	private int sampleCount;
	private double defaultValue;
	/**
	 * Set once the write index wraps; from then on the full capacity counts as stored samples.
	 */
	private boolean overload = false;
	private WeakReference<StackXYDataset> datasetWR;

	public StackXYSerie(StackXYDataset dataset, int sampleCount, double defaultValue) {
		datasetWR = new WeakReference<StackXYDataset>(dataset);
		this.sampleCount = sampleCount;
		this.defaultValue = defaultValue;
		y = new double[sampleCount];
		x = new double[sampleCount];
		this.clear();
	}

	public StackXYSerie(StackXYDataset dataset, double defaultValue) {
		this(dataset, 32, defaultValue);
	}

	public StackXYSerie(StackXYDataset dataset) {
		this(dataset, 32, 0);
	}

	public StackXYDataset getDataset() {
		return datasetWR.get();
	}

	public void clear() {
		for (int i = 0; i < sampleCount; i++) {
			y[i] = defaultValue;
			x[i] = 0;
		}
		index = 0;
		overload = false;

		this.getDataset().notifyListeners();
	}

	public void addSample(double x, double y) {

		this.x[index] = x;
		this.y[index] = y;
		index++;

		// round the index
		if (index >= sampleCount) {
			index = 0;
			overload = true;
		}

		this.getDataset().notifyListeners();
	}

	public double getX(int index) {
		// Maps item 0 to the newest sample: with capacity 4 and index 1, item 0 reads slot 0 and
		// item 3 reads slot 1, the oldest.
		return x[(this.index - index - 1 + sampleCount) % sampleCount];
	}

	public double getY(int index) {
		return y[(this.index - index - 1 + sampleCount) % sampleCount];
	}

	public int getSampleCount() {
		if (overload) {
			return sampleCount;
		} else {
			return index;
		}
	}

	public void remove() {
		this.getDataset().removeSeries(this);
		datasetWR = null;
	}

}
