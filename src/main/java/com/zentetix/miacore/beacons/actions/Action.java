package com.zentetix.miacore.beacons.actions;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

/**
 * One configured beacon action: its id, the event that fires it (its type) and its "args"
 * (alert_title, alert_body, controller_class, controller_instance_id, controller_args,
 * controller_context). Region events fire BackgroundActions, proximities fire ProximityActions.
 */
public abstract class Action {

    public enum Type {
        REGION_ENTERING, REGION_LEAVING, IMMEDIATE, NEAR, FAR, NONE
    }

    private final String action_id;
    private final Type actionType;
    private final LinkedTreeMap<String, Object> args;

    protected Action(String action_id, Type actionType, LinkedTreeMap<String, Object> args) {
        this.action_id = action_id;
        this.actionType = actionType;
        this.args = args;
    }

    /**
     * The event is named by "type", or by "proximity" (immediate, near, far), ignoring case.
     */
    public static Action createFromMap(Map map) {
        Type type = typeOf(map.get("type"));
        if (type == Type.NONE) {
            type = typeOf(map.get("proximity"));
        }
        LinkedTreeMap<String, Object> args = new LinkedTreeMap<>();
        if (map.get("args") instanceof Map) {
            args.putAll((Map<String, Object>) map.get("args"));
        }
        String id = map.get("action_id") != null ? map.get("action_id").toString()
                : (args.get("action_id") != null ? args.get("action_id").toString() : "0");
        if (type == Type.REGION_ENTERING || type == Type.REGION_LEAVING) {
            return new BackgroundAction(id, type, args);
        }
        return new ProximityAction(id, type, args);
    }

    private static Type typeOf(Object value) {
        for (Type type : Type.values()) {
            if (value != null && type.name().equalsIgnoreCase(value.toString())) {
                return type;
            }
        }
        return Type.NONE;
    }

    public String getActionId() {
        return action_id;
    }

    public Type getActionType() {
        return actionType;
    }

    public LinkedTreeMap<String, Object> getArgs() {
        return args;
    }
}
