// Stand-in for the Bukkit API: the server's registry of permissions.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.permissions.Permission;

public class PluginManager {
    private final Map<String, Permission> permissions = new HashMap<>();

    public void addPermission(Permission perm) {
        // Replaces a same-named one, unlike Bukkit, which throws.
        permissions.put(perm.getName(), perm);
    }

    public Permission getPermission(String name) {
        return permissions.get(name);
    }
}
