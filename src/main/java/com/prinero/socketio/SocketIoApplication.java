/*
 * Module with priority 1 that starts the socket.io server on the configured port. It stops the
 * server on the "frame_exit" event and pushes every fired event name and parameter to all
 * connected clients.
 */
package com.prinero.socketio;

import com.alibaba.fastjson.JSON;
import com.prinero.run.EventHandler;
import com.prinero.socketio.utils.SocketIoConfig;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;
import com.yongboy.socketio.MainServer;

@Module(
priority	= 1
)
public class SocketIoApplication extends ModuleApplication {
	
	private MainServer mainserver = null;
	private AppIOHandlerAbs handler = null;

	@Override
	public void onInit() {
		handler = new AppIOHandlerAbs();
	    mainserver = new MainServer(handler, SocketIoConfig.getPort());
	    mainserver.start();
	    
	    //接收后台的关闭事件，用来关闭socketio
        registerEvent("frame_exit", new EventHandler(){
        	//当关闭应用程序时，同时关闭掉服务器
			@Override
			public boolean execute(String event, String paramstr) {
				if(mainserver != null){
					try {
						mainserver.stop();
					} catch (Exception e) {
					}
				}
				// Returning true lets any later "frame_exit" handlers run; errors from stop are
				// ignored.
				return true;
			}
        });
        registerGlobalEvent(new EventHandler(){
			@Override
			public boolean execute(String event, String paramstr) {
				push(event,paramstr);
				return true;
			}
        });
	}
	
	private void push(String event, String msg){
		if (msg != null)
			msg = JSON.toJSONString(msg);
		// toJSONString quotes and escapes the text, and the substring removes the outer quotes:
		// say "hi" becomes "say \"hi\"" and then say \"hi\", which is ready for emit's quoted
		// template; null is sent as an empty string.
		handler.emit(event, (msg == null ? "" : msg.substring(1, msg.length() - 1)));
	}

}
