/*
 * Holds the settings for one browser window. The URL is fixed by the constructor; width and height
 * start at 800 by 600 and have setters. The title and the fullscreen and resizeable flags have
 * only getters.
 */
package com.prinero.webkit;

/**
 * 浏览器窗口参数
 */
public class WindowParam {
	private String url;
	private int width = 800;
	private int height = 600;
	private String title;
	private boolean fullscreen = false;
	private boolean resizeable = true;

	public WindowParam(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public boolean isResizeable() {
		return resizeable;
	}
}
