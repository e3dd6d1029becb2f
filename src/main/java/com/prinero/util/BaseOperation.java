/*
 * Abstract base that gives each subclass a logger and thin helpers: a null check, the shared HTTP
 * port from ModelFactory, tray menu items, message boxes and the program directory. Command and
 * event calls are forwarded to the Application singleton. Apart from the logger it holds no state,
 * so each helper only delegates to a static or singleton owner.
 */
package com.prinero.util;

import com.prinero.http.HttpSessionPort;
import com.prinero.run.Application;
import com.prinero.run.CmdHandler;
import com.prinero.run.EventHandler;
import com.prinero.run.TrayApplication2;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.event.ActionListener;
import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基础对象类，提供一些基础的功能操作方法
 */
public abstract class BaseOperation {
	/**
	 * Created per instance from the runtime class, so log lines carry the concrete subclass name.
	 */
	protected Log log = LogFactory.getLog(getClass());

	public boolean isNull(Object obj) {
		// Only null and the exact empty string count; unlike Config.isNull, a whitespace-only
		// string is not treated as empty.
		if (obj == null || obj.equals("")) {
			return true;
		}
		return false;
	}



	protected HttpSessionPort getPort() {
		return ModelFactory.getPort();
	}




	/**
	 * 给系统托盘增加菜单(此方法仅用于系统托盘应用)
	 * 
	 * @param menuname
	 * @param action
	 * @return
	 */
	public MenuItem addMenuItem(String menuname, ActionListener action) {
		try {
			MenuItem mi = new MenuItem(menuname);
			mi.addActionListener(action);
			// The item is appended to the shared static tray popup menu, so it appears after any
			// items added before it; any failure is rethrown unchecked.
			TrayApplication2.popMenu.add(mi);
			return mi;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 信息提思框
	 * 
	 * @param msg
	 * @param cmp
	 */
	public void showInfo(String msg, Component cmp) {
		UiUtils.showInfo(msg, cmp);
	}

	/**
	 * 错误提示框
	 * 
	 * @param msg
	 * @param cmp
	 */
	public void showError(Object msg, Component cmp) {
		UiUtils.showError(msg, cmp);
	}

	public File getCurrentPath() {
		return Config.getCurrentPath();
	}

	
	public String invoke(String cmd,String paramstr){
		return Application.get().invoke(cmd, paramstr);
	}
	
	public void fireEvent(String event,String paramstr){
		Application.get().fireEvent(event, paramstr);
	}
	
	public void registerGlobalEvent(EventHandler h){
		Application.get().registerGlobalEvent(h);
	}
	
	public void registerEvent(String event,EventHandler h){
		Application.get().registerEvent(event, h);
	}
	
	public void addHandler(String cmd,CmdHandler h){
		Application.get().addHandler(cmd, h);
	}
	
	public void removeEvent(String event,EventHandler h){
		Application.get().removeEvent(event, h);
	}
	
	public void removeAllEventHandler(String event){
		Application.get().removeAllEventHandler(event);
	}
}
