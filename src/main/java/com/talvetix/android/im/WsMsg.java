package com.talvetix.android.im;

/**
 * One request to the game server: the request type and its JSON text.
 */
public class WsMsg {
    private int type;
    private String packet;

    public WsMsg(int type, String packet) {
        this.type = type;
        this.packet = packet;
    }
}
