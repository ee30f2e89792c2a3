package dravedor.gdt.actions.os;

/**
 * 远程OS WebSocket消息回调
 */
public interface WebSocketCallback {

    /**
     * 收到OS推送的消息
     * 
     * @param message 消息
     */
    void onMessage(String message);

    /**
     * 连接关闭
     */
    void onClose();

}
