// Stand-in for a Bukkit server, which this machine can't have: it loads the plug-in from its plugin.yml,
// enables it and dispatches command lines to it; commands that belong to the real server are printed as run.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission, even one whose default is false, unlike Bukkit's console,
            // which is an operator and still lacks those.
            return true;
        }
    };
    private final JavaPlugin plugin;

    /** Loads the plug-in that plugin.yml on the class path names into pluginsFolder/<name>/ and enables it. */
    public Server(File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            // A permission in plugin.yml without a default gets the text null below and so reaches
            // nobody, unlike Bukkit, which gives it to operators.
            description = new Yaml().load(in);
        }
        ((Map<?, ?>) description.get("commands")).keySet()
                .forEach(name -> commands.put(name.toString().toLowerCase(), new Command(name.toString())));
        ((Map<?, ?>) description.get("permissions")).forEach((name, attributes) -> pluginManager.addPermission(
                new Permission(name.toString(), String.valueOf(((Map<?, ?>) attributes).get("default")))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.setDataFolder(new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** The player of that name, made on first use. */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name, StandInPlayer::new);
    }

    /** A plug-in command goes to the plug-in; `op <name>` makes an operator; any other command is printed as run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command != null) {
            return plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        if (words[0].equals("op") && words.length == 2) {
            operators.add(words[1]);
        }
        out.println("[server] " + String.join(" ", words));
        return true;
    }

    /** Reads console lines until their end or `stop`; `as <player> <command line>` runs it as that player. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (words[0].equals("as") && words.length == 3) {
                    server.dispatchCommand(server.getPlayer(words[1]), words[2]);
                } else if (!line.isBlank()) {
                    server.dispatchCommand(server.console, line);
                }
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    private class StandInPlayer implements Player {
        private final String name;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println(name + ": " + message);
        }

        /** Granted when the permission's default is true, or op for an operator; unregistered ones default to op. */
        @Override
        public boolean hasPermission(String permission) {
            Permission registered = pluginManager.getPermission(permission);
            String defaultValue = registered == null ? "op" : registered.getDefault();
            // A notop default grants to nobody here, unlike Bukkit, which gives it to every player
            // who is not an operator.
            return defaultValue.equals("true") || defaultValue.equals("op") && operators.contains(name);
        }
    }
}
