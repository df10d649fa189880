/*
 * Holds one pending row event for a list: its kind, the row position and a left flag, all given to
 * the constructor. The kind and position can be read back, and each value can be replaced later,
 * so the same event can be updated in place.
 */
package com.zentetix.miacore.components.recycler;

/**
 * The pending row event of a list, handled once its animations end.
 */
public class ItemAnimatorListenerEvent {

    public enum Type {
        NONE,
        REMOVED,
        PINNED,
        UNPINNED
    }

    private Type type;
    private int position;
    private boolean left;

    public ItemAnimatorListenerEvent(Type type, int position, boolean left) {
        this.type = type;
        this.position = position;
        this.left = left;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }
}
