/*
 * Stand-in for HoloGraphLibrary's Bar, which no registry here serves: one bar of a BarGraph,
 * written from what DataUsageActivityMain calls.
 */
package com.echo.holographlibrary;

public class Bar {
	int color;
	String name = "";
	float value;

	public void setColor(int color) {
		this.color = color;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
