/*
 * Bridges socket.io clients to the Application command table. Each incoming message names a
 * command and carries a parameter string and a transaction id; the command's reply or error is
 * sent back to the same client as an "execmd" event tagged with that id. The emit overloads build
 * event frames by hand, either for one client or broadcast to all clients. On shutdown it
 * force-kills two helper processes.
 */
package com.prinero.socketio;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinero.run.Application;
import com.prinero.util.CodeUtils;
import com.yongboy.socketio.server.IOHandlerAbs;
import com.yongboy.socketio.server.transport.IOClient;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppIOHandlerAbs extends IOHandlerAbs {
	protected Log log = LogFactory.getLog(getClass()); 

	/* (non-Javadoc)
	 * @see com.yongboy.socketio.server.IOHandlerAbs#OnConnect(com.yongboy.socketio.server.transport.IOClient)
	 */
	@Override
	public void OnConnect(IOClient client) {
		log.debug("建立新的连接："+client.getId());
	}

	/* (non-Javadoc)
	 * @see com.yongboy.socketio.server.IOHandlerAbs#OnDisconnect(com.yongboy.socketio.server.transport.IOClient)
	 */
	@Override
	public void OnDisconnect(IOClient client) {
		log.debug("断开连接："+client.getId()+",sid:"+client.getSessionID());
	}

	/* (non-Javadoc)
	 * @see com.yongboy.socketio.server.IOHandlerAbs#OnMessage(com.yongboy.socketio.server.transport.IOClient, java.lang.String)
	 */
	@Override
	public void OnMessage(IOClient client, String oriMessage) {
		log.debug("接收消息："+client.getId()+",msg:"+oriMessage);
		// Anything before the first '{' is dropped. For example,
		// x{"name":"echo","args":["a%20b",7]} leaves the JSON object, whose args hold the encoded
		// parameter and the transaction id 7.
		String jsonString = oriMessage.substring(oriMessage.indexOf('{'));
        JSONObject jsonObject = JSON.parseObject(jsonString);
        String eventName = jsonObject.get("name").toString();
        JSONArray argsArray = jsonObject.getJSONArray("args");
        String paramstr = argsArray.getString(0);
        paramstr = CodeUtils.decodeURIComponent(paramstr);
        // The transaction id is echoed back so that the client can match this reply to its
        // request.
        int txid = argsArray.getIntValue(1);
        JSONObject result = new JSONObject();
        result.put("txid", txid);
        try{
        	// Both an unknown command and a handler exception end up in the catch, so the client
        	// always gets a reply, with success set to false and the exception message on failure.
        	String data = Application.get().invoke(eventName, paramstr);
        	result.put("data",CodeUtils.encodeURIComponent(data));
    		result.put("success",true);
        }catch(Exception e){
        	result.put("error", e.getMessage());
    		result.put("success",false);
    		log.debug("Execute web cmd ["+eventName+"] error, cause:"+e.getMessage(),e);
        }
        String tostr = JSONObject.toJSONString(result);
		emit(client, "execmd", tostr);
	}

	/* (non-Javadoc)
	 * @see com.yongboy.socketio.server.IOHandlerAbs#OnShutdown()
	 */
	@Override
	public void OnShutdown() {
		log.debug("服务器即将停止");

		//关闭adl.exe
		try{
	        // Windows taskkill with /F forces the process to end; waitFor keeps the two kills in
	        // sequence, and failures are only logged so that shutdown continues.
	        Process pc = Runtime.getRuntime().exec("taskkill /F /IM adl.exe");
	        pc.waitFor();
		}catch(Exception e){
			log.debug("Kill adl.exe unsuccessful!");
		}
		
		try{
			Process pc = Runtime.getRuntime().exec("taskkill /F /IM PrineroClient.exe");
	        pc.waitFor();
		}catch(Exception e){
			log.debug("Kill PrineroClient.exe unsuccessful!");
		}
		
	}
	
	/**
	 * Broadcast to all clients, with the map serialized as a JSON object argument.
	 */
	protected void emit(String eventName, Map<String, String> nicknames) {
		String content = String.format("{\"name\":\"%s\",\"args\":[%s]}",
				eventName, JSON.toJSONString(nicknames));
		super.broadcast(content);
	}
	
	/**
	 * The message is inserted into the quoted argument as given, so callers must pass text that is
	 * already escaped for a JSON string. Synchronized, so broadcasts through this method go out
	 * one at a time.
	 */
	protected synchronized void emit(String eventName, String message) {
		String content = String.format("{\"name\":\"%s\",\"args\":[\"%s\"]}",
				eventName, message);
		log.debug("sendmsg:"+content);
		super.broadcast(content);
	}
	
	protected void emit(IOClient client, String eventName, String message, String message2) {
		String content = String.format("{\"name\":\"%s\",\"args\":[\"%s\",\"%s\"]}",
				eventName, message, message2);
		client.send(content);
	}
	
	/**
	 * The reply is itself JSON, so backslashes are escaped first and then quotes: {"txid":7}
	 * becomes {\"txid\":7}, which keeps the frame valid JSON.
	 */
	protected void emit(IOClient client, String eventName, String message) {

		if (message != null)
			message = message.replace("\\", "\\\\").replace("\"", "\\\"");

		String content = String.format("{\"name\":\"%s\",\"args\":[\"%s\"]}",
				eventName, message);
		client.send(content);
	}
}
