package com.zentetix.miacore.attendances.data;

/**
 * What one attendances call asks for: events or tickets, all or one, within an event, by id, and
 * an optional text filter applied to the items answered.
 */
public class AttendanceData {

    private final Type type;
    private final Quantity quantity;
    private final String event;
    private final String id;
    private final String query;

    public AttendanceData(Type type, Quantity quantity, String event, String id, String query) {
        this.type = type;
        this.quantity = quantity;
        this.event = event;
        this.id = id;
        this.query = query;
    }

    public Type getType() {
        return type;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public String getEvent() {
        return event;
    }

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The key the answer is kept under for offline use.
     */
    public String getKey() {
        return "attendances." + type + "." + quantity + "." + event + "." + id;
    }
}
