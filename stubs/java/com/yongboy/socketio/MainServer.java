/*
 * Stand-in for the socket.io server library com.yongboy.socketio, which no registry serves: a small
 * working socket.io 0.9 server that hands the networking on to Netty. A page's io.connect shakes hands
 * at /socket.io/1/ and opens its WebSocket at /socket.io/1/websocket/<session id>; each event packet
 * (5:...) reaches OnMessage whole, and what is sent reaches the page as the event packet 5:::<message>.
 * Plain HTTP GETs on the same port are served from the class-path folder web/.
 */
package com.yongboy.socketio;

import com.yongboy.socketio.server.IOChannelHandler;
import com.yongboy.socketio.server.IOHandlerAbs;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.TimeUnit;

public class MainServer {
	private final IOHandlerAbs handler;
	private final int port;
	private EventLoopGroup group;
	private Channel channel;

	public MainServer(IOHandlerAbs handler, int port) {
		this.handler = handler;
		this.port = port;
	}

	public void start() {
		group = new NioEventLoopGroup();
		channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20),
								new IOChannelHandler(handler));
					}
				}).bind(port).syncUninterruptibly().channel();
	}

	/** Stops taking pages at once; open pages are closed half a second later, so what is sent on the way out reaches them. */
	public void stop() {
		handler.OnShutdown();
		channel.close().syncUninterruptibly();
		GlobalEventExecutor.INSTANCE.schedule(() -> group.shutdownGracefully(), 500, TimeUnit.MILLISECONDS);
	}
}
