package dravedor.gdt.actions.os;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** Placeholder: completed by its issue. */
public class WebSocketToOSClient extends WebSocketClient {
	public WebSocketToOSClient(URI uri, String firstMessage, WebSocketCallback callback) {
		super(uri);
	}

	public void onOpen(ServerHandshake handshake) {
	}

	public void onMessage(String message) {
	}

	public void onClose(int code, String reason, boolean remote) {
	}

	public void onError(Exception ex) {
	}
}
