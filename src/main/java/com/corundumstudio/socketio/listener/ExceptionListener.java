package com.corundumstudio.socketio.listener;

import com.corundumstudio.socketio.SocketIOClient;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

/**
 * Exception handler for socket.io namespace
 *
 */
public interface ExceptionListener {
    /**
     * Exception during event
     * @param e Exception object
     * @param args
     * @param client which sent event
     */
    void onEventException(Exception e, List<Object> args, SocketIOClient client);

    /**
     * Exception during disconnect
     * @param e Exception object
     * @param client
     */
    void onDisconnectException(Exception e, SocketIOClient client);

    /**
     * Exception during connect
     * @param e Exception object
     * @param client
     */
    void onConnectException(Exception e, SocketIOClient client);

    /**
     * Exception during ping
     * @param e Exception object
     * @param client
     */
    @Deprecated
    void onPingException(Exception e, SocketIOClient client);

    /**
     * Exception during pong
     * @param e Exception object
     * @param client
     */
    void onPongException(Exception e, SocketIOClient client);

    /**
     * Exception during network channel activity
     * @param ctx ChannelHandlerContext
     * @param e Exception object
     * @return true if processing should be stopped
     * @throws Exception when thrown by user handler
     */
    boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception;

}
