/*
 * Receives the text messages and the close of a remote OS WebSocket session.
 */
package dravedor.gdt.actions.os;

/** 远程OS WebSocket消息回调 */
public interface WebSocketCallback {
	void onMessage(String message);

	void onClose();
}
