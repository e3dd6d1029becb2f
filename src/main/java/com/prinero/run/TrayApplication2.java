/*
 * Starts the desktop side of the program: main schedules run on the Swing event thread, run loads
 * Config, adds a tray icon and then starts Application.init on a separate thread. A tray failure
 * is only logged, but a failure of Config.init or of module startup ends the process through exit.
 */
package com.prinero.run;

import com.prinero.util.Config;
import com.prinero.util.UiUtils;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrayApplication2 implements Runnable {
	public static String CURRENT_SKIN = "org.pushingpixels.substance.api.skin.CremeSkin";
	public static void main(String[] args) {
		SwingUtilities.invokeLater(get());
	}
	private TrayApplication2(){}
	private static TrayApplication2 instance;
	public static TrayApplication2 get() {
		if(instance==null){
			instance = new TrayApplication2();
		}
		return instance;
	}
	
	protected static Log log = LogFactory.getLog(TrayApplication2.class);
	
	/**
	 * 通过启动类在此完成初始化操作
	 */
	@Override
	public void run() {
		try{
			Config.init();
			//初始化托盘
			try{
				initTray();
			}catch(Exception e){
				log.info("初始化托盘程序失败!",e);
			}
			
			//初始化系统
			final Application app = Application.get();
			// Module scanning and onInit run off the event thread, so run returns without waiting
			// for them; their exceptions are handled inside this thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						app.init();
					}catch(Exception e){
						log.error("", e);
						exit();
					}
				}
				
			}).start();
		}catch(Exception e){
			log.error("初始化系统失败，原因："+e.getMessage(),e);
			UiUtils.showError("初始化系统失败，原因："+e.getMessage()+",更多详情请查看日志文件.",null);
			exit();
		}
	}
	
	public static TrayIcon trayIcon = null;
	public static PopupMenu popMenu = null;
	private void initTray() throws Exception{
		SystemTray tray = SystemTray.getSystemTray();
		// Without tray support the method returns without an icon, and trayIcon stays null.
		if(!SystemTray.isSupported()){
			return;
		}
		ImageIcon i = new ImageIcon(getClass().getResource("/config/icon/app.png"));
		// The same configured title labels the popup menu and serves as the icon tooltip.
		String title = Config.getProperty("cef.ui.apptitle");
		popMenu = new PopupMenu(title);
		
		trayIcon = new TrayIcon(i.getImage(),title);
		trayIcon.setPopupMenu(popMenu);
		tray.add(trayIcon);
	}
	
	public void exit(){
		SystemTray tray = SystemTray.getSystemTray();
		try{
			// The icon is removed first so that it does not stay in the tray after the process
			// ends; errors during removal are ignored so that the exit still happens.
			if(trayIcon!=null){
				tray.remove(trayIcon);
			}
		}catch(Exception e){}
		
		log.debug("System will kill...");
		System.exit(1); 
	}
}
