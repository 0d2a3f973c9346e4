package common.websocket;

//用户websocket连接
public class WebSocket {
}
