/*
 * Stand-in for the socket.io server library com.yongboy.socketio, which no registry serves: a small
 * working socket.io 0.9 server that hands the networking on to Netty. A page's io.connect shakes hands
 * at /socket.io/1/ and opens its WebSocket at /socket.io/1/websocket/<session id>; each event packet
 * (5:...) reaches OnMessage whole, and what is sent reaches the page as the event packet 5:::<message>.
 * Plain HTTP GETs on the same port are served from the class-path folder web/.
 */
package com.yongboy.socketio.server;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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
import io.netty.util.CharsetUtil;

/** One connection: a page's handshake or WebSocket, or a plain GET of a file under web/. */
public class IOChannelHandler extends SimpleChannelInboundHandler<Object> {
	/** Seconds: the heartbeat and close timeouts announced to pages, and how often a heartbeat goes out. */
	private static final int TIMEOUT = 60, HEARTBEAT = 25;
	private static final String WEBSOCKET = "/socket.io/1/websocket/";
	private final IOHandlerAbs handler;
	private WebSocketServerHandshaker handshaker;
	private IOClient client;
	private ScheduledFuture<?> heartbeat;

	public IOChannelHandler(IOHandlerAbs handler) {
		this.handler = handler;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof FullHttpRequest) {
			FullHttpRequest req = (FullHttpRequest) msg;
			String path = new QueryStringDecoder(req.uri()).path();
			if (path.matches("/socket\\.io/1/?")) {
				handshake(ctx, req);
				return;
			}
			if (!path.startsWith(WEBSOCKET)
					|| !"websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
				serve(ctx, path);
				return;
			}
			handshaker = new WebSocketServerHandshakerFactory("ws://" + req.headers().get(HttpHeaderNames.HOST)
					+ req.uri(), null, true).newHandshaker(req);
			if (handshaker == null) {
				WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
				return;
			}
			client = new Client(ctx, path.substring(WEBSOCKET.length()));
			handshaker.handshake(ctx.channel(), req).addListener(f -> {
				if (f.isSuccess()) {
					ctx.writeAndFlush(new TextWebSocketFrame("1::"));
					handler.clients.add(client);
					handler.OnConnect(client);
					heartbeat = ctx.executor().scheduleAtFixedRate(
							() -> ctx.writeAndFlush(new TextWebSocketFrame("2::")), HEARTBEAT, HEARTBEAT, TimeUnit.SECONDS);
				}
			});
		} else if (msg instanceof TextWebSocketFrame) {
			String packet = ((TextWebSocketFrame) msg).text();
			if (packet.startsWith("5:")) {
				handler.OnMessage(client, packet);
			} else if (packet.startsWith("0:")) {
				ctx.close();
			}
		} else if (msg instanceof PingWebSocketFrame) {
			ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
		} else if (msg instanceof CloseWebSocketFrame) {
			handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		if (heartbeat != null) {
			heartbeat.cancel(false);
		}
		if (client != null && handler.clients.remove(client)) {
			handler.OnDisconnect(client);
		}
	}

	/** Answers the session id, the timeouts and the one transport; a page of another origin may read it. */
	private void handshake(ChannelHandlerContext ctx, FullHttpRequest req) {
		FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.copiedBuffer(UUID.randomUUID() + ":" + TIMEOUT + ":" + TIMEOUT + ":websocket",
						CharsetUtil.US_ASCII));
		String origin = req.headers().get(HttpHeaderNames.ORIGIN);
		if (origin != null) {
			resp.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, origin)
					.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
		}
		resp.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain");
		answer(ctx, resp);
	}

	private void serve(ChannelHandlerContext ctx, String path) throws Exception {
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
		answer(ctx, resp);
	}

	private static void answer(ChannelHandlerContext ctx, FullHttpResponse resp) {
		resp.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes());
		ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
	}

	private static class Client implements IOClient {
		private final ChannelHandlerContext ctx;
		private final String sessionId;

		Client(ChannelHandlerContext ctx, String sessionId) {
			this.ctx = ctx;
			this.sessionId = sessionId;
		}

		public String getId() {
			return ctx.channel().id().asShortText();
		}

		public String getSessionID() {
			return sessionId;
		}

		/** Sends the event packet; waits for the write (a second at most) unless on the connection's own thread. */
		public void send(String message) {
			ChannelFuture f = ctx.writeAndFlush(new TextWebSocketFrame("5:::" + message));
			if (!ctx.executor().inEventLoop()) {
				f.awaitUninterruptibly(1000);
			}
		}
	}
}
