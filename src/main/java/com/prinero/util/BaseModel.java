/*
 * Abstract base for models, adding an empty onInit hook that subclasses may override.
 */
package com.prinero.util;

public abstract class BaseModel extends BaseOperation{

	/**
	 * 初始化执行
	 */
	public void onInit() {

	}
}
