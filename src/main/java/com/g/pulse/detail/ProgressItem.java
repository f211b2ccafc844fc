/*
 * Pairs a color with a percentage value, holding no behavior itself.
 */
package com.g.pulse.detail;

public class ProgressItem {

	public int color;

	public float progressItemPercentage;
}
