/*
 * Adds an Exit tray menu item and a frame_doexit command, and starts the remote command client
 * when both hostcode and socketport are configured. Exit fires frame_exit first, so listeners such
 * as the socket client can shut down, and then exits the tray application; frame_doexit exits
 * without firing the event.
 */
package com.prinero.frame;

import com.prinero.frame.socket.client.SocketClientHelper;
import com.prinero.run.Application;
import com.prinero.run.CmdHandler;
import com.prinero.run.TrayApplication2;
import com.prinero.util.Config;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

@Module(priority=200)
public class FrameModueApplication extends ModuleApplication{
	@Override
	public void onInit() {
		this.addMenuItem("Exit", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug("Start exit...");
				Application.get().fireEvent("frame_exit", null,true);
				TrayApplication2.get().exit();
			}
		});
		this.addHandler("frame_doexit", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				TrayApplication2.get().exit();
				return null;
			}
		});
		//配置了本机标识和远程指令端口时，连接远程服务器接收指令
		if (!isNull(Config.getProperty("hostcode")) && !isNull(Config.getProperty("socketport"))) {
			try {
				// Construction errors are only logged, so module init still completes without
				// remote commands.
				SocketClientHelper.getClient();
			} catch (Exception e) {
				log.error("启动远程指令客户端失败，原因：" + e.getMessage(), e);
			}
		}
	}
}
