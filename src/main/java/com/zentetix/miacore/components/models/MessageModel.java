/*
 * Mutable holder for a message payload, extra data, sender identity and trigger event. Every field
 * can be replaced through its setter, and print() writes the combined toString() text to the
 * Android debug log.
 */
package com.zentetix.miacore.components.models;

import android.util.Log;

public class MessageModel {
    /**
     * Payload and extra data are typed as Object, so any value fits, and toString() prints them
     * through their own string form.
     */
    private Object message;
    private Object extra_info;
    private String sender_component_id;
    private String sender_component_name;
    private String trigger_event;

    /**
     * Every field starts as an empty string, so the getters return null only after a setter stores
     * null.
     */
    public MessageModel() {
        message = "";
        extra_info = "";
        sender_component_id = "";
        sender_component_name = "";
        trigger_event = "";
    }

    /**
     * Sender id and name start empty here; the payload, extra data and event are stored as passed,
     * including null.
     */
    public MessageModel(Object message, Object extra_info, String trigger_event) {
        sender_component_id = "";
        sender_component_name = "";
        this.message = message;
        this.extra_info = extra_info;
        this.trigger_event = trigger_event;
    }



    public String getSender_component_id() {
        return sender_component_id;
    }

    public void setSender_component_id(String sender_component_id) {
        this.sender_component_id = sender_component_id;
    }

    public String getSender_component_name() {
        return sender_component_name;
    }

    public void setSender_component_name(String sender_component_name) {
        this.sender_component_name = sender_component_name;
    }

    public String getTrigger_event() {
        return trigger_event;
    }

    public void setTrigger_event(String trigger_event) {
        this.trigger_event = trigger_event;
    }



    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Object getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(Object extra_info) {
        this.extra_info = extra_info;
    }

    @Override
    public String toString() {
        // Values and labels are joined without separators, so message "hi" and extra_info "x" give
        // "message : hiextra_info : x…".
        return "message : " + message +
                "extra_info : " + extra_info +
                "sender_component_id : " + sender_component_id +
                "sender_component_name : " +sender_component_name +
                "trigger_event : " + trigger_event;
    }

    public void print() {
        // The log tag is the runtime class's simple name, so a subclass logs under its own name.
        Log.d(getClass().getSimpleName(), this.toString());
    }
}
