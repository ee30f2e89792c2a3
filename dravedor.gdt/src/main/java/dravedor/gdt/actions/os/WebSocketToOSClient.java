/*
 * WebSocket client for a remote OS. It sends the message given at construction as soon as the
 * connection opens. Each received text message and the close are passed to the callback, while
 * errors are only logged.
 */
package dravedor.gdt.actions.os;

import java.net.URI;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 与远程OS通讯的WebSocket客户端，连接后发送首条消息，收到的消息及关闭交给回调处理
 */
public class WebSocketToOSClient extends WebSocketClient {

	private Logger log = Logger.getLogger(WebSocketToOSClient.class);

	private String firstMessage;

	private WebSocketCallback callback;

	public WebSocketToOSClient(URI serverUri, String firstMessage, WebSocketCallback callback) {
		super(serverUri);
		this.firstMessage = firstMessage;
		this.callback = callback;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		send(firstMessage);
	}

	@Override
	public void onMessage(String message) {
		callback.onMessage(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		log.info(String.format("WebSocket连接关闭：%d %s", code, reason));
		callback.onClose();
	}

	@Override
	public void onError(Exception ex) {
		// Errors are not passed to the callback.
		log.error("WebSocket通讯异常", ex);
	}

}
