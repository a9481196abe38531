package com.quavenia.im.chat.common.config;

/**
 * 服务器配置
 */
public class Server {

    /** ICE servers for calls: full URIs such as stun:host:3478 and turn:host:3478?transport=udp, with the TURN credentials. */
    public static class McsICE {
        /**
         * stun and turn are full URIs with scheme and port, not bare hosts.
         */
        public String stun;
        public String turn;
        public String username;
        public String password;
    }
}
