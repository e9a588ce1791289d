/*
 * Runs a redeem-code system on a Bukkit server. Staff create, edit, list and delete codes, and
 * players redeem them so that stored commands run for them. onCommand routes each command name to
 * one handler, and all handlers share three YAML trees loaded in onEnable and re-read on reload.
 * Codes live under codes.<code> in config.yml with uses, permission and commands keys, and
 * redemptions live under usedCodes.<playerName>.<code> in playerstats.yml. Replies are message
 * keys looked up in messages.yml, with & color codes translated.
 */
package TesT;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class MyRedeem extends JavaPlugin {
    /**
     * Tree holding every code. It is the same object saveConfig writes back, and it is reassigned
     * after reloadConfig.
     */
    private FileConfiguration config;
    /**
     * Reply texts, looked up by key. The shown code only reads them and never saves them.
     */
    private FileConfiguration messages;
    /**
     * Records which player names have redeemed which codes. It is saved to playerstats.yml by
     * hand, since saveConfig only covers config.yml.
     */
    private FileConfiguration playerstats;
    /**
     * Pool for generated codes: 26 lowercase letters, the ten digits, 26 uppercase letters and
     * five symbols, 67 characters in all.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ@$%!?";

    @Override
    public void onEnable() {
        // saveDefaultConfig and saveResource with false copy the bundled files only when they are
        // absent, so edited files on disk survive restarts.
        saveDefaultConfig();
        config = getConfig();
        saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
        saveResource("playerstats.yml", false);
        playerstats = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "playerstats.yml"));
    }

    /**
     * Every handler returns true, so Bukkit shows its usage text only for a command name this
     * switch does not list.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName gives the registered command name rather than the typed alias, so aliases reach
        // the same handler.
        switch (command.getName().toLowerCase()) {
            case "listcodes":
                return handleListCodesCommand(sender);
            case "deletecode":
                return handleDeleteCodeCommand(sender, args);
            case "createcode":
                return handleCreateCodeCommand(sender, args);
            case "redeem":
                return handleRedeemCommand(sender, args);
            case "addreward":
                return handleAddRewardCommand(sender, args);
            case "mrreset":
                return handleResetCommand(sender, args);
            case "myredeemreload":
                return handleReloadCommand(sender);
            case "mrhelp":
                return handleHelpCommand(sender);
            case "createrandomcode":
                return handleCreateRandomCodeCommand(sender, args);
            case "setuses":
                return handleSetUsesCommand(sender, args);
            default:
                return false;
        }
    }

    private boolean handleListCodesCommand(CommandSender sender) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        // getKeys(false) returns only the top-level keys under codes. These are the code names,
        // not their nested uses, permission or commands entries.
        Set<String> codes = config.getConfigurationSection("codes").getKeys(false);
        if (codes.isEmpty()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_codes")));
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("codes_header")));
            for (String code : codes) {
                sender.sendMessage("- " + code);
            }
        }
        return true;
    }

    private boolean handleDeleteCodeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("deletecode_usage")));
            return true;
        }
        if (!config.isSet("codes." + args[0])) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_code")));
            return true;
        }
        // Nulling the codes.<code> node removes uses, permission and commands together. Entries in
        // playerstats for that code are left in place.
        config.set("codes." + args[0], null);
        saveConfig();
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("code_deleted")));
        return true;
    }

    /**
     * Expects the code, then uses, then the reward words. For /createcode VIP 5 give %player%
     * diamond 1, the code is VIP, uses is 5, and the words from index 2 join into one reward,
     * "give %player% diamond 1".
     */
    private boolean handleCreateCodeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 4) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("createcode_usage")));
            return true;
        }
        String code = args[0];
        // An existing code is refused rather than overwritten, so its uses and rewards stay
        // intact.
        if (config.isSet("codes." + code)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("code_exists")));
            return true;
        }
        try {
            // A non-integer such as "five" throws before set runs, so the handler returns with
            // nothing stored. A value of -1 is accepted and later means unlimited.
            int uses = Integer.parseInt(args[1]);
            config.set("codes." + code + ".uses", uses);
        } catch (Exception e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("uses_invalid")));
            return true;
        }

        List<String> rewards = new ArrayList<>();
        rewards.add(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        String codePermission = "myredeem.code." + code;
        // The per-code permission is registered now, and its name is stored for redeem to check. A
        // player needs myredeem.code.<code> granted before they can redeem it.
        Bukkit.getServer().getPluginManager().addPermission(new Permission(codePermission));
        config.set("codes." + code + ".permission", codePermission);
        config.set("codes." + code + ".commands", rewards);
        saveConfig();
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("code_created")));
        return true;
    }

    /**
     * Checks run in a fixed order: player sender, redeem.use, argument, existing code, code
     * permission, earlier redemption, then remaining uses. Nothing is changed until all of them
     * pass.
     */
    private boolean handleRedeemCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("only_players")));
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("redeem.use")) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("redeem_usage")));
            return true;
        }
        String code = args[0];
        ConfigurationSection codeSection = config.getConfigurationSection("codes." + code);

        // Validação de código
        if (codeSection == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_code")));
            return true;
        }

        String codePermission = codeSection.getString("permission");
        if (codePermission != null) {
            // A stored permission outside the myredeem.code. prefix makes the code count as
            // invalid. A code with no permission key skips both checks.
            if (!codePermission.startsWith("myredeem.code.")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_code")));
                return true;
            }
            if (!player.hasPermission(codePermission)) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
                return true;
            }
        }

        // Verifica se o jogador já utilizou este código
        if (playerstats.isSet("usedCodes." + player.getName() + "." + code)) {
            // The record is keyed by player name, so each name can redeem a given code once, until
            // mrreset clears the entry.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("already_redeemed")));
            return true;
        }

        // Verifica o número de usos
        int uses = codeSection.getInt("uses");
        // -1 means unlimited, while 0 and any other negative value mean used up. With uses 1 the
        // redeem passes and stores 0, so the next attempt is refused as expired.
        if (uses <= 0 && uses != -1) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("code_expired")));
            return true;
        }

        // Decrementa o número de usos se não for ilimitado
        if (uses != -1) {
            // The decrement is saved before any reward runs, so the count is already lowered if a
            // reward command fails.
            codeSection.set("uses", uses - 1);
            saveConfig();
        }

        // Recupera a lista de comandos
        List<String> rewards = codeSection.getStringList("commands");
        String playerName = player.getName();
        for (String reward : rewards) {
            // In each reward, %player% is replaced with the redeemer's name, and the command runs
            // as the console sender rather than as the player.
            String formattedReward = reward.replace("%player%", playerName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedReward);
        }

        // Marca o código como usado pelo jogador
        playerstats.set("usedCodes." + player.getName() + "." + code, true);
        saveConfig();
        try {
            // The used mark is written only after the rewards are dispatched. If this save throws,
            // the trace is printed and the player still gets the success reply.
            playerstats.save(new File(getDataFolder(), "playerstats.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        player.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("redeem_success")));
        return true;
    }

    /**
     * Words after the code name join into one command, which is appended to the end of the code's
     * list. For /addreward VIP say hi %player%, the list gains "say hi %player%".
     */
    private boolean handleAddRewardCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("addreward_usage")));
            return true;
        }
        String code = args[0];
        if (!config.isSet("codes." + code)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_code")));
            return true;
        }
        // getStringList returns the current rewards, or an empty list if there are none. The whole
        // extended list is then written back.
        List<String> commands = config.getStringList("codes." + code + ".commands");
        commands.add(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        config.set("codes." + code + ".commands", commands);
        saveConfig();
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("reward_added")));
        return true;
    }

    /**
     * Clears one player's redemption of one code. The arguments are the player name, matched as
     * stored, and then the code.
     */
    private boolean handleResetCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("reset_usage")));
            return true;
        }

        String playerName = args[0];
        String code = args[1];

        // Verificação se o código existe
        if (!config.contains(String.format("codes.%s", code))) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_code")));
            return true;
        }

        // Verificação se o jogador já resgatou o código anteriormente
        String path = String.format("usedCodes.%s.%s", playerName, code);
        // A reset is refused unless the code still exists and the player has a stored redemption
        // for it.
        if (!playerstats.contains(path)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_reset")));
            return true;
        }

        // Remover a entrada do jogador e salvar o playerstats.yml
        playerstats.set(path, null);
        try {
            playerstats.save(new File(getDataFolder(), "playerstats.yml"));
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed save the success reply is skipped, though the entry is already gone from
            // memory.
            return true;
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("code_reset")));
        return true;
    }


    /**
     * Reloading re-reads all three files and replaces the fields, so any unsaved in-memory changes
     * are dropped. The success reply uses the newly loaded messages.
     */
    private boolean handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        try {
            reloadConfig();
            config = getConfig();
            messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
            playerstats = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "playerstats.yml"));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("reload_success")));
        } catch (Exception e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("error_reload")));
        }
        return true;
    }

    /**
     * Sends each help entry from messages.yml in a fixed order, with an empty line between
     * entries. Only staff can see it.
     */
    private boolean handleHelpCommand(CommandSender sender) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_header")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_redeem")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_code_reset")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_listcodes")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_addreward")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_createcode")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_deletecode")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_createrandomcode")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_myredeemreload")));
        sender.sendMessage("");
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("help_setuses")));
        return true;
    }

    // cria um código randômico
    private boolean handleCreateRandomCodeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("createrandomcode_usage")));
            return true;
        }

        String reward = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        String code;
        do {
            code = generateRandomCode();
        } while (config.isSet("codes." + code));

        try {
            // As with createcode, an invalid uses value returns before anything is stored, and the
            // drawn code is dropped.
            int uses = Integer.parseInt(args[0]);
            config.set("codes." + code + ".uses", uses);
        } catch (Exception e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("uses_invalid")));
            return true;
        }

        // Stored as a list with exactly one command. addreward can extend it later because it
        // rebuilds the list from getStringList.
        List<String> rewards = Collections.singletonList(reward);
        String codePermission = "myredeem.code." + code;
        Bukkit.getServer().getPluginManager().addPermission(new Permission(codePermission));
        config.set("codes." + code + ".permission", codePermission);
        config.set("codes." + code + ".commands", rewards);
        saveConfig();
        // random_code is used as a String.format pattern, so it needs a %s where the new code
        // appears.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', String.format(messages.getString("random_code"), code)));
        return true;
    }

    /**
     * Overwrites the uses value of an existing code with any integer, such as -1 for unlimited or
     * 0 to stop further redemptions. The other keys are left unchanged.
     */
    private boolean handleSetUsesCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("myredeem.staff")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("no_permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("setuses_usage")));
            return true;
        }
        String code = args[0];
        if (config.isSet("codes." + code)) {
            try {
                int uses = Integer.parseInt(args[1]);
                config.set("codes." + code + ".uses", uses);
                saveConfig();
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("uses_changed")));
                return true;
            } catch (Exception e) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("uses_invalid")));
                return true;
            }
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', messages.getString("invalid_code")));
        return true;
    }

    /**
     * Each of the eight positions picks one of the 67 ALPHABET characters uniformly. For example,
     * nextInt returning 0 gives 'a', 26 gives '1' and 36 gives 'A', for 67^8 possible codes.
     */
    private String generateRandomCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) { // Length of the code
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
