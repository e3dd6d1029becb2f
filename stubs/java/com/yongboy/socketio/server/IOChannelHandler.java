/*
 * Stand-in for the socket.io server library com.yongboy.socketio, which no registry serves: a small
 * working server that hands the networking on to Netty. Pages connect by WebSocket on any path; each
 * text frame reaches OnMessage whole, and what is sent reaches the page as one text frame. Plain
 * HTTP GETs on the same port are served from the class-path folder web/.
 */
package com.yongboy.socketio.server;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.UUID;

import com.yongboy.socketio.server.transport.IOClient;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

/** One connection: a page's WebSocket, or a plain GET of a file under web/. */
public class IOChannelHandler extends SimpleChannelInboundHandler<Object> {
	private final IOHandlerAbs handler;
	private WebSocketServerHandshaker handshaker;
	private IOClient client;

	public IOChannelHandler(IOHandlerAbs handler) {
		this.handler = handler;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof FullHttpRequest) {
			FullHttpRequest req = (FullHttpRequest) msg;
			if (!"websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
				serve(ctx, req);
				return;
			}
			handshaker = new WebSocketServerHandshakerFactory("ws://" + req.headers().get(HttpHeaderNames.HOST)
					+ req.uri(), null, true).newHandshaker(req);
			if (handshaker == null) {
				WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
				return;
			}
			handshaker.handshake(ctx.channel(), req);
			client = new Client(ctx);
			handler.clients.add(client);
			handler.OnConnect(client);
		} else if (msg instanceof TextWebSocketFrame) {
			handler.OnMessage(client, ((TextWebSocketFrame) msg).text());
		} else if (msg instanceof PingWebSocketFrame) {
			ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
		} else if (msg instanceof CloseWebSocketFrame) {
			handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		if (client != null && handler.clients.remove(client)) {
			handler.OnDisconnect(client);
		}
	}

	private void serve(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
		String path = new QueryStringDecoder(req.uri()).path();
		FullHttpResponse resp;
		InputStream in = path.contains("..") || path.endsWith("/") ? null
				: IOHandlerAbs.class.getResourceAsStream("/web" + path);
		if (in == null) {
			resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
		} else {
			try (InputStream is = in) {
				resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
						Unpooled.wrappedBuffer(is.readAllBytes()));
			}
			String type = URLConnection.guessContentTypeFromName(path);
			resp.headers().set(HttpHeaderNames.CONTENT_TYPE, type == null ? "application/octet-stream" : type);
		}
		resp.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes());
		ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
	}

	private static class Client implements IOClient {
		private final ChannelHandlerContext ctx;
		private final String sessionId = UUID.randomUUID().toString();

		Client(ChannelHandlerContext ctx) {
			this.ctx = ctx;
		}

		public String getId() {
			return ctx.channel().id().asShortText();
		}

		public String getSessionID() {
			return sessionId;
		}

		/** Waits for the write (a second at most) unless called on the connection's own thread. */
		public void send(String message) {
			ChannelFuture f = ctx.writeAndFlush(new TextWebSocketFrame(message));
			if (!ctx.executor().inEventLoop()) {
				f.awaitUninterruptibly(1000);
			}
		}
	}
}
