// Stand-in for the Bukkit API: the static entry points that MyRedeem calls, handed on to the running server.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Replaces any earlier server, unlike Bukkit, which throws once one is set.
        Bukkit.server = server;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }
}
