package com.prinero.run;

public interface EventHandler {
	
	/**
	 * 执行事件
	 * @param event 事件名称
	 * @param str 事件参数，文本数据
	 * @return
	 */
	public boolean execute(String event,String str);

}
