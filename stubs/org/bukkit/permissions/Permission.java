// Stand-in for the Bukkit API: a permission with its default ("true" for everybody, "op" for operators).
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final String defaultValue;

    public Permission(String name) {
        this(name, "op");
    }

    public Permission(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefault() {
        return defaultValue;
    }
}
