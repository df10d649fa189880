package com.zentetix.miacore.permissions;

/**
 * A permission or permission group name with its request code (see PermissionMapper).
 */
public class Permission {

    public int code;
    public String name;

    public Permission(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
