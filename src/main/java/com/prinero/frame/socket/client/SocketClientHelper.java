/*
 * Lazily creates one shared SocketClient from configuration: hostcode as identity, the host part
 * of the remote URL, and socketport. Server requests are passed to Application.invoke. On first
 * creation it registers a frame_exit handler that shuts the client down. Construction errors are
 * wrapped and leave client null, so a later call tries again.
 */
package com.prinero.frame.socket.client;

import com.sun.jndi.toolkit.url.Uri;
import com.prinero.run.Application;
import com.prinero.run.EventHandler;
import com.prinero.util.Config;

public class SocketClientHelper {
	private static SocketClient client;
	public static synchronized SocketClient getClient(){
		if(client==null){
			try {
				client = new SocketClient(Config.getProperty("hostcode"),new Uri(Config.getRemoteHostUrl()).getHost(),Integer.parseInt(Config.getProperty("socketport")),new RequestHandler() {
					
					@Override
					public String request(String cmd, String data) throws Exception{
						return processReq(cmd,data);
					}
				});
			} catch (Exception e) {
				throw new RuntimeException("Create socket client error, cause:"+e.getMessage(),e);
			}
			Application.get().registerEvent("frame_exit", new EventHandler() {
				@Override
				public boolean execute(String event,String paramStr){
					client.exit("程序退出");
					return false;
				}
			});
		}
		return client;
	}
	
	protected static String processReq(String cmd, String data){
		Application app = Application.get();
		return app.invoke(cmd,data);
	}
}
