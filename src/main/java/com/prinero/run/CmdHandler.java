package com.prinero.run;

public interface CmdHandler {
	
	/**
	 * 执行cmd
	 * @param str 参数，文本数据
	 * @return 执行结果，文本数据
	 */
	public String execute(String str);

}
