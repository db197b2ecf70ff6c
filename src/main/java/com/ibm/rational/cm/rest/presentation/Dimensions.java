package com.ibm.rational.cm.rest.presentation;

/**
 * Width and height, in pixels, of a form or dialog. A dimension that was never set is 0.
 */
public class Dimensions {

	/**
	 * Zero stands for "never set". The setters accept any int, including 0 and negative values.
	 */
	private int fWidth = 0;
	private int fHeight = 0;

	/**
	 * @return the width in pixels
	 */
	public int getWidth() {
		return fWidth;
	}

	/**
	 * @param width the width in pixels
	 */
	public void setWidth(int width) {
		fWidth = width;
	}

	/**
	 * @return the height in pixels
	 */
	public int getHeight() {
		return fHeight;
	}

	/**
	 * @param height the height in pixels
	 */
	public void setHeight(int height) {
		fHeight = height;
	}
}
