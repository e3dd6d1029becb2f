/*
 * Discovers module classes on the classpath, starts them in priority order, and then routes named
 * commands and events to registered handlers through one shared instance. init walks the classpath
 * root, instantiates each class annotated with Module, sorts the modules and calls onInit on each.
 * Each command name maps to a single CmdHandler that invoke calls. Events go first to the handlers
 * registered under that name and then to the global handlers; a handler returning false stops its
 * list unless the caller asks for all handlers to run.
 */
package com.prinero.run;

import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Application {
	private Application(){}
	private static Application app = null;
	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls cannot
	 * create two instances.
	 */
	public static synchronized Application get(){
		if(app == null){
			app = new Application();
		}
		return app;
	}

	protected Log log = LogFactory.getLog(getClass()); 
	
	/**
	 * Lists are created on first registration and are never removed, so an event cleared by
	 * removeAllEventHandler keeps an empty list under its name.
	 */
	private Map<String, List<EventHandler>> eventHanderMap = new HashMap<String,List<EventHandler>>();
	private List<EventHandler> globalHandlers = new Vector<EventHandler>();
	/**
	 * One handler per command name; a later addHandler with the same name replaces the earlier
	 * one.
	 */
	private Map<String, CmdHandler> handlers = new HashMap<String, CmdHandler>();
	
	protected List<ModuleApplication> modules = new ArrayList<ModuleApplication>();
	
	
	/**
	 * 用于初始化模块应用
	 */
	public void init(){
		// The URL of the classpath root has spaces encoded as %20, and they are turned back into
		// spaces so the path resolves to the real folder.
		File dir = new File(Application.class.getResource("/").getFile().replace("%20", " "));
		initModuleApplication(dir,modules,dir.getAbsolutePath());
		// Ascending priority: a module with priority 1 starts before one with priority 5, because
		// 1-5 = -4.
		Collections.sort(modules, new Comparator<ModuleApplication>(){
			@Override
			public int compare(ModuleApplication o1, ModuleApplication o2) {
				Module m1 = o1.getClass().getAnnotation(Module.class);
				Module m2 = o2.getClass().getAnnotation(Module.class);
				return m1.priority()-m2.priority();
			}
		});
		for(ModuleApplication app : modules){
			app.onInit();
			log.debug("Init module:"+app.getClass().getName());
		}
	}
	
	/**
	 * 向系统添加一个可用指令
	 * @param cmd
	 * @param h
	 */
	public void addHandler(String cmd, CmdHandler h){
		handlers.put(cmd, h);
	}
	
	/**
	 * 注册一个响应事件
	 * @param event
	 * @param h
	 */
	public void registerEvent(String event, EventHandler h){
		List<EventHandler> ls = eventHanderMap.get(event);
		if(ls == null){
			ls = new Vector<EventHandler>();
			eventHanderMap.put(event, ls);
		}
		// A handler equal to one already in the list is skipped, so registering twice does not
		// make it run twice.
		if(ls.indexOf(h)<0)
			ls.add(h);
	}
	
	public void removeEvent(String event, EventHandler h){
		List<EventHandler> ls = eventHanderMap.get(event);
		if(ls == null || ls.isEmpty()) return;
		for(int i=0;i<ls.size();i++){
			// Matches by identity and removes only the first matching entry.
			if(ls.get(i)==h){
				ls.remove(i);
				i--;
				break;
			}
		}
	}
	
	/**
	 * 移除该事件的所有处理器
	 * @param event
	 */
	public void removeAllEventHandler(String event){
		List<EventHandler> ls = eventHanderMap.get(event);
		if(ls == null || ls.isEmpty()) return;
		ls.clear();
	}
	
	/**
	 * 注册全局事件
	 * @param h
	 */
	public void registerGlobalEvent(EventHandler h){
		this.globalHandlers.add(h);
	}
	
	/**
	 * 触发一个事件
	 * @param event 事件名称
	 * @param paramstr 参数
	 */
	public void fireEvent(String event, String paramstr){
		this.fireEvent(event, paramstr,false);
	}
	
	/**
	 * 触发一个事件
	 * @param event 事件名称
	 * @param paramstr 参数
	 * @param allflag 是否执行所有事件的标识
	 */
	public void fireEvent(String event, String paramstr, boolean allflag){
		EventHandler h;
		List<EventHandler> ls = eventHanderMap.get(event);
		Iterator<EventHandler> it = null;
		if(ls!=null){
			it = ls.iterator();
			while(it.hasNext()){
				h = it.next();
				// For example, with handlers A, B, C and B returning false, C is skipped unless
				// allflag is true; the global handlers below still run either way.
				if(!h.execute(event,paramstr) && !allflag){
					break;
				}
			}
		}
		it = this.globalHandlers.iterator();
		while(it.hasNext()){
			h = it.next();
			if(!h.execute(event,paramstr) && !allflag){
				break;
			}
		}
	}
	
	/**
	 * 执行一个指令
	 * @param cmd
	 * @param paramstr
	 * @return
	 * @throws Exception 如果指令存在，那么会抛出指令的异常
	 */
	public String invoke(String cmd, String paramstr){
		CmdHandler h = handlers.get(cmd);
		// Unknown names fail here; any exception thrown by the handler itself also reaches the
		// caller.
		if(h == null) throw new RuntimeException("Not found cmd ["+cmd+"]!");
		return h.execute(paramstr);
	}
	
	private void initModuleApplication(File dir, List<ModuleApplication> ls, String basepath){
		log.debug("Init dir:"+dir.getAbsolutePath());
		for(File f : dir.listFiles()){
			if(f.isDirectory()){
				initModuleApplication(f, ls, basepath);
			}else{
				String name = f.getName();
				if(name != null && (name.endsWith(".class") || name.endsWith(".jrclass") )){
					// For example, basepath /app/classes and file /app/classes/com/a/B.class give
					// /com/a/B.class, then .com.a.B.class, then .com.a.B, and finally com.a.B.
					String path = f.getAbsolutePath().substring(basepath.length());
					path = path.replace('/', '.');
					path = path.replace('\\', '.');
					path = path.substring(0,path.lastIndexOf("."));
					if(path.startsWith(".")){
						path = path.substring(1);
					}
					try {
						Class cla = Class.forName(path);
						//在这里初始化一下，如果是模块，会执行对应的static方法
						Module m = (Module) cla.getAnnotation(Module.class);
						if(m != null){
							//模块
							try {
								// Needs an accessible no-arg constructor; a failure is wrapped,
								// caught by the outer catch and logged, and the scan goes on with
								// the next file.
								ModuleApplication ma = (ModuleApplication)cla.newInstance();
								modules.add(ma);
							} catch (Exception e) {
								throw new RuntimeException("构建"+path+"实例失败!",e);
							}
						}
					} catch (Exception e) {
						log.error("INIT Module ERROR:"+e.getMessage(),e);
					}
				}
			}
		}
	}

}
