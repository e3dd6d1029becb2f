/*
 * Keeps a persistent line-based TCP connection to a command server and carries requests and
 * replies in both directions over it. Each message is JSON with newlines replaced by $LN$ and
 * ended by $ED$, written in lines of at most 1024 characters. A daemon read thread reconnects on
 * demand, reassembles messages and hands them to a pool: replies wake the invoke caller waiting on
 * the matching entry in waits, while requests go to the RequestHandler and are answered. A timer
 * sends a heartbeat every 30 seconds, and exit tears everything down and fails pending calls.
 */
package com.prinero.frame.socket.client;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketClient {
	protected Log log = LogFactory.getLog(getClass());
	public static final String END ="$ED$";
	public static final String LINE ="$LN$";
	private final String HEATBEAT ="T_HEATBEAT";
	public static final int BATCHLEN = 1024;
	private static final long HEATBEATSPLIT = 1000*30;//30秒一次心跳
	private Socket socket;
	private PrintWriter writer = null;
	private BufferedReader reader = null;
	/**
	 * Pending outgoing requests keyed by transaction id; invoke waits on the stored object until
	 * an "error" key appears, set by parseResp or notifyWaits, and a null error value means
	 * success.
	 */
	private Map<String,JSONObject> waits = new ConcurrentHashMap<String,JSONObject>();
	private ExecutorService pool = null;
	private List<Thread> threads = new ArrayList<Thread>();
	private RequestHandler handler = null;
	private String host;
	private int port;
	private String identity;
	private Thread readthread;
	private Timer heatbeattimer ;
	public SocketClient(String identity,String host,int port,RequestHandler handler){
		if(identity==null || identity.trim().equals("")){
			throw new RuntimeException("请先定义机器标识");
		}
		this.host = host;
		this.port = port;
		this.handler = handler;
		this.identity = identity;
		// Worker threads are daemons and are tracked in threads so exit can stop them; dead ones
		// are pruned whenever a new thread is created.
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				//清除所有死掉的线程
				for(int i=0;i<threads.size();i++){
					if(threads.get(i).isAlive()==false){
						threads.remove(i);
						i--;
					}
				}
				Thread th = new Thread(r);
				th.setDaemon(true);
				threads.add(th);
				return th;
			}
		});
		readthread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String s = "";
				while(true){
					try {
						checkSocket();
						String line = reader.readLine();
						// A long message arrives as several 1024-character lines, so the lines are
						// accumulated here until one carries the end marker.
						s = s.concat(line);//连接断开时line为null，抛出异常后重连
						boolean end = false;
						// The text is cut at the last end marker, and $LN$ is turned back into
						// newlines before parsing.
						int num = s.lastIndexOf(END);
						if(num>=0){
							s = s.substring(0,num).replace(LINE, "\n");
							end = true;
						}
						if(end){//结束了
							try {
								JSONObject obj = JSONObject.parseObject(s);
								pool.execute(new ResultRunnable(obj));
								s = "";
							} catch (Exception e) {
								log.error("Parse server data:"+s+" error!",e);
								s ="";
							}
						}
						
					} catch (Exception e) {
						// Any read error, including the 5-minute read timeout, drops the socket;
						// after the 10-second pause the next loop's checkSocket reconnects.
						closeCurrentSocket();
						if(e instanceof InterruptedException){
							log.debug("Thread is break, will stop scoket read!");
							return ;
						}else{
							log.debug("Read data from socket error, will reconnect after 10s...",e);
							//等待10秒后重连
							try {
								Thread.sleep(10000);
							} catch (Exception e2) {
								log.debug("Thread is break, will stop scoket read!");
								return ;
							}
						}
					}finally{
						// If the socket was dropped in this pass, every pending invoke is failed
						// instead of waiting forever.
						if(socket==null){
							SocketClient.this.notifyWaits("连接中断!");
						}
					}
				}
				
			}
		});
		readthread.setDaemon(true);
		readthread.start();
		heatbeattimer = new Timer();
		heatbeattimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				doHeatbeat();
			}
		}, 0, HEATBEATSPLIT);
	}
	/**
	 * A heartbeat failure fails every pending call, not only the heartbeat.
	 */
	protected void doHeatbeat() {
		try {
			invoke(HEATBEAT,"1");
		} catch (Exception e) {
			this.notifyWaits("心跳检查失败!");
		}
	}
	/**
	 * Synchronized so that lines from different messages never interleave. Encoded data of up to
	 * 1024 characters goes as one line; longer data is cut, e.g. 2500 characters become lines of
	 * 1024, 1024 and 452, with only the last ending in $ED$.
	 */
	private synchronized void sendData(String data){
		if(data==null) return;
		try {
			checkSocket();
		} catch (Exception e) {
			throw new RuntimeException("检查SOCKET出错!",e);
		}
		data = data.replace("\n", LINE);
		data += END;
		if(data.length()<=BATCHLEN){
			writer.println(data);
			writer.flush();
			return;
		}
		StringBuffer sb = new StringBuffer();
		int len = data.length();
		for(int i=0;i<len;i++){
			sb.append(data.charAt(i));
			if(sb.length()>=BATCHLEN){
				writer.println(sb.toString());
				writer.flush();
				sb = new StringBuffer();
			}
		}
		if(sb.length()>0){
			writer.println(sb.toString());
			writer.flush();
		}
	}
	/**
	 * Connects lazily with a 60-second connect timeout; the first line sent on each new connection
	 * is the identity, before any message.
	 */
	private synchronized void checkSocket() throws Exception{
		if(socket==null || socket.isClosed()){
			if(socket!=null){
				this.closeCurrentSocket();
			}
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port),60000);//最多60秒连接
			socket.setSoTimeout(1000 * 60 *5);//读取最多5分钟超时
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer.println(identity);
			writer.flush();
		}
	}
	/**
	 * Gives every pending call an error so its wait loop ends, then empties the map.
	 */
	private synchronized void notifyWaits(String data){
		if(waits.isEmpty()){
			return;
		}
		for(String key: waits.keySet()){
			JSONObject obj = waits.get(key);
			synchronized (obj) {
				obj.put("error", (data==null?"连接终断":data));
				obj.notifyAll();
			}
		}
		waits.clear();
	}
	private synchronized void closeCurrentSocket(){
		if(writer!=null){
			try {writer.close();} catch(Exception e){}
			writer = null;
		}
		if(reader!=null){
			try {reader.close();} catch(Exception e){}
			reader = null;
		}
		if(socket!=null){
			try {socket.close();} catch(Exception e){}
			socket = null;
		}
	}
	/**
	 * Runs on the pool: a message with "resp" is a reply to one of our invokes, one with "req" is
	 * a server request, and any other message is ignored.
	 */
	class ResultRunnable implements Runnable{
		JSONObject result;
		public ResultRunnable(JSONObject r){this.result = r;}
		@Override
		public void run() {
			if(result.containsKey("resp")){
				parseResp();
			}else if(result.containsKey("req")){
				parseReq();
			}
		}
		private void parseReq(){
			JSONObject resp = new JSONObject();
			resp.put("resp", result.getString("req"));
			String cmd = result.getString("cmd");
			try {
				String str = null;
				// Server heartbeats are answered with "1" without calling the handler.
				if(cmd.equals(HEATBEAT)){
					str = "1";
				}else{
					str = handler.request(cmd, result.getString("data"));
				}
				resp.put("data", str);
			}catch(Exception e){
				resp.put("error","客户端执行出错，原因："+e.getMessage());
				log.debug("Seo socket server invoke cmd:"+cmd+" error!",e);
				// The finally block still runs after this return, so the error reply is sent.
				return;
			}finally{
				sendData(resp.toJSONString());
			}
		}
		private void parseResp(){
			// Replies for unknown or already finished ids are dropped.
			String tid = result.getString("resp");
			JSONObject obj = waits.get(tid);
			if(obj==null){
				return;
			}
			synchronized (obj) {
				// The error key is always put, even when null, and that is what releases the
				// waiting invoke.
				obj.put("error", result.getString("error"));
				obj.put("result", result.getString("data"));
				obj.notifyAll();
			}
		}
	}
	/**
	 * Blocks until the reply or a connection failure; a null error returns the result string, and
	 * any other value throws. Data may not contain the framing markers, since they would break the
	 * message apart.
	 */
	public String invoke(String cmd,String data) throws InterruptedException{
		if(data==null){
			data="";
		}else if(data.indexOf(END)>=0 || data.indexOf(LINE)>=0){
			throw new RuntimeException("发送内容中不能含"+END+"或"+LINE);
		}
		String tid = UUID.randomUUID().toString();
		try {
			JSONObject obj = new JSONObject();
			obj.put("req", tid);
			obj.put("cmd", cmd);
			obj.put("data", data);
			// Registered before sending, so a fast reply always finds its entry.
			waits.put(tid, obj);
			sendData(obj.toJSONString());
			synchronized (obj) {
				while(!obj.containsKey("error")){
					obj.wait();
				}
			}
			String error = obj.getString("error");
			if(error!=null){
				throw new RuntimeException("客户端返回错误:"+error);
			}
			return obj.getString("result");
		}finally{
			waits.remove(tid);
		}
	}
	/**
	 * Stops the timer, the read thread and the workers, fails pending calls, then closes the
	 * socket.
	 */
	public void exit(String data){
		if(heatbeattimer!=null){
			try{heatbeattimer.cancel();}catch(Exception e){}
			this.heatbeattimer = null;
		}
		if(readthread!=null){
			try{ readthread.interrupt();} catch(Exception e){}
			readthread = null;
		}
		if(this.pool!=null){
			try { for(int i=0;i<threads.size();i++){threads.get(i).stop();}} catch (Exception e2) {	}
			try {
				pool.shutdownNow();
			} catch(Exception e){
				
			}finally{
				threads.clear();
				pool = null;
			}
		}
		notifyWaits("系统关闭");
		closeCurrentSocket();
	}
}
