/*
 * Chart point for the MPAndroidChart library that keeps its plotted value and x index and also
 * carries a separate temperature, a color and its source TemperatureModel.
 */
package cn.belvatix.android.thermometer.temperature.storage;

import android.annotation.SuppressLint;

import com.github.mikephil.charting.data.Entry;

@SuppressLint("ParcelCreator")
public class TemperatureEntry extends Entry {

	/**
	 * Separate from the plotted value passed to the constructor; stays 0 until setRealTem is
	 * called, as does color.
	 */
	private float realTem;
	private int color;
	private TemperatureModel bbt;

	/**
	 * Only bbt is stored here.
	 */
	public TemperatureEntry(float val, int xIndex, TemperatureModel bbt) {
		super(val, xIndex);
		this.bbt = bbt;
	}

	public float getRealTem() {
		return realTem;
	}

	public void setRealTem(float realTem) {
		this.realTem = realTem;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public TemperatureModel getBbt() {
		return bbt;
	}

	public void setBbt(TemperatureModel bbt) {
		this.bbt = bbt;
	}
}
