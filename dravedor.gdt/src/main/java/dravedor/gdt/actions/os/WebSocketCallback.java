package dravedor.gdt.actions.os;

/** Placeholder: completed by its issue. */
public interface WebSocketCallback {
	void onMessage(String message);

	void onClose();
}
