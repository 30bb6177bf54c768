package com.velvefen.courier.model;

/** Posted on EventBus; action is one of EventAction. */
public class MessageEvent {
    public final String action;

    public MessageEvent(String action) {
        this.action = action;
    }
}
