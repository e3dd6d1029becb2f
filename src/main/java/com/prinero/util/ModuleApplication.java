/*
 * Abstract module base; each subclass supplies its own onInit.
 */
package com.prinero.util;

public abstract class ModuleApplication extends BaseOperation {
	public abstract void onInit();// 模块初始化完成，在此方法中可以进行全局初始化工作
}
