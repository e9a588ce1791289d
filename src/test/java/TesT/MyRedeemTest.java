/*
 * Runs the plug-in end to end: each test gets a fresh plugins folder and a new Server that enables
 * the plug-in in it, and everything either sender is told lands in one shared byte buffer. The
 * console and asPlayer helpers clear that buffer, dispatch one command line and return only what
 * that line printed, so each assertion sees a single command's output. Expected replies come from
 * messages.yml as the plug-in wrote it, colour-translated by told, so the tests hold whatever
 * wording that file has. Stored results are checked by reading config.yml and playerstats.yml back
 * from disk after the command returns.
 */
package TesT;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads MyRedeem from its plugin.yml into a stand-in server and types command lines. */
class MyRedeemTest {
    /**
     * JUnit injects a new empty folder for every test, so no file outlives one test; a second
     * start within a test reuses the same folder.
     */
    @TempDir
    File plugins;
    /**
     * Receives all server and plug-in output; the helpers reset it before each command so older
     * lines never leak into an answer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Building the Server enables the plug-in at once, so each test starts with its files
        // already written; calling start again inside a test acts as a restart and replaces the
        // server that Bukkit hands out.
        server = new Server(plugins, new PrintStream(output, true, UTF_8));
    }

    /**
     * The console sender prints each message bare, so its replies compare directly with told(key).
     */
    private String console(String line) {
        output.reset();
        server.dispatchCommand(server.getConsoleSender(), line);
        return output.toString(UTF_8);
    }

    /**
     * Messages to a player come back as the name, a colon and a space before the text, hence
     * expected values such as "Alice: " plus told(key); the player is made on first use.
     */
    private String asPlayer(String player, String line) {
        output.reset();
        server.dispatchCommand(server.getPlayer(player), line);
        return output.toString(UTF_8);
    }

    /**
     * The tests take the plug-in's data folder to be plugins/MyRedeem, the name plugin.yml gives
     * it.
     */
    private File file(String name) {
        return new File(plugins, "MyRedeem/" + name);
    }

    /**
     * Loads the file afresh on every call, so a check sees only what was saved to disk; a missing
     * file yields an empty configuration.
     */
    private YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    /** The line a sender is told for a messages.yml key. */
    private String told(String key) {
        // The trailing newline matches the println each sender does; for example '&aback' becomes
        // "§aback\n", as myredeemreloadReadsEditedFiles expects.
        return ChatColor.translateAlternateColorCodes('&', yaml("messages.yml").getString(key)) + "\n";
    }

    @Test
    void enableWritesItsFilesAndKeepsThemOnRestart() throws Exception {
        assertTrue(file("config.yml").isFile() && file("messages.yml").isFile() && file("playerstats.yml").isFile());
        // These steps leave a redeem record, a spent use and an edited message, all of which the
        // restart must keep.
        console("createcode vip 2 give %player% diamond");
        console("op Alice");
        asPlayer("Alice", "redeem vip");
        YamlConfiguration messages = yaml("messages.yml");
        messages.set("no_codes", "nothing here");
        messages.save(file("messages.yml"));

        // A second Server over the same folder enables the plug-in again; the checks after it fail
        // if enabling overwrote the saved files with defaults.
        start();
        assertTrue(yaml("playerstats.yml").isSet("usedCodes.Alice.vip"));
        assertEquals(1, yaml("config.yml").getInt("codes.vip.uses"));
        console("deletecode vip");
        // With vip gone no code is left, so listcodes must answer with the edited no_codes text.
        assertEquals("nothing here\n", console("listcodes"));
    }

    @Test
    void createcodeStoresUsesPermissionAndReward() {
        // The leading slash is accepted because the server strips it before looking the command
        // up.
        assertEquals(told("code_created"), console("/createcode vip 5 give %player% diamond 1"));
        YamlConfiguration config = yaml("config.yml");
        assertEquals(5, config.getInt("codes.vip.uses"));
        // The permission is built from the code name, so vip gives myredeem.code.vip.
        assertEquals("myredeem.code.vip", config.getString("codes.vip.permission"));
        assertEquals(List.of("give %player% diamond 1"), config.getStringList("codes.vip.commands"));
    }

    @Test
    void createrandomcodeStoresANamedEightCharacterCode() {
        String answer = console("createrandomcode 3 say hi");
        // With only one code stored, the first key of the codes section is the generated name.
        String code = yaml("config.yml").getConfigurationSection("codes").getKeys(false).iterator().next();
        assertEquals(8, code.length());
        // The random_code text serves as a format string with the generated name as its argument.
        assertEquals(String.format(told("random_code"), code), answer);
        assertEquals(3, yaml("config.yml").getInt("codes." + code + ".uses"));
        assertEquals(List.of("say hi"), yaml("config.yml").getStringList("codes." + code + ".commands"));
    }

    @Test
    void listcodesListsEachCode() {
        assertEquals(told("no_codes"), console("listcodes"));
        console("createcode vip 1 say hi");
        console("createcode gold -1 say hi");
        // Codes must come in the order they were created, one "- name" line each after the header;
        // a count of -1 is stored like any other.
        assertEquals(told("codes_header") + "- vip\n- gold\n", console("listcodes"));
    }

    @Test
    void redeemRunsEveryRewardSpendsAUseAndRecordsThePlayer() {
        console("createcode vip 2 give %player% diamond");
        console("addreward vip say thanks %player%");
        // Alice needs op: staffCommandsAndCodesNeedTheirPermissions shows a player without it is
        // refused vip.
        console("op Alice");
        // Both rewards run as server commands in stored order with %player% replaced by the name,
        // and their lines come before the success reply.
        assertEquals("[server] give Alice diamond\n[server] say thanks Alice\nAlice: " + told("redeem_success"),
                asPlayer("Alice", "redeem vip"));
        assertEquals(1, yaml("config.yml").getInt("codes.vip.uses"));
        assertTrue(yaml("playerstats.yml").isSet("usedCodes.Alice.vip"));
    }

    @Test
    void addrewardAppendsACommand() {
        console("createcode vip 1 give %player% diamond");
        assertEquals(told("reward_added"), console("addreward vip say hi"));
        assertEquals(List.of("give %player% diamond", "say hi"), yaml("config.yml").getStringList("codes.vip.commands"));
    }

    @Test
    void setusesChangesTheCount() {
        console("createcode vip 1 say hi");
        assertEquals(told("uses_changed"), console("setuses vip 7"));
        assertEquals(7, yaml("config.yml").getInt("codes.vip.uses"));
    }

    @Test
    void deletecodeRemovesTheCode() {
        console("createcode vip 1 say hi");
        assertEquals(told("code_deleted"), console("deletecode vip"));
        assertFalse(yaml("config.yml").isSet("codes.vip"));
        assertEquals(told("no_codes"), console("listcodes"));
    }

    @Test
    void mrresetLetsThePlayerRedeemAgain() {
        console("createcode vip 5 say hi");
        console("op Alice");
        asPlayer("Alice", "redeem vip");
        assertEquals(told("code_reset"), console("mrreset Alice vip"));
        // Reset removes the record from playerstats.yml itself, not only from memory.
        assertFalse(yaml("playerstats.yml").isSet("usedCodes.Alice.vip"));
        // vip still has uses left (five minus one), so the second redeem runs its reward again.
        assertEquals("[server] say hi\nAlice: " + told("redeem_success"), asPlayer("Alice", "redeem vip"));
    }

    @Test
    void myredeemreloadReadsEditedFiles() throws IOException {
        // Written behind the plug-in's back; only the reload below makes it read them.
        Files.writeString(file("config.yml").toPath(), "codes:\n  hand:\n    uses: 1\n", UTF_8);
        Files.writeString(file("messages.yml").toPath(), "reload_success: '&aback'\ncodes_header: Codes\n", UTF_8);
        // '&aback' comes out as §aback, which shows the reply was read from the new messages.yml.
        assertEquals("\u00A7aback\n", console("myredeemreload"));
        // hand has neither commands nor permission yet is listed, under the new header.
        assertEquals("Codes\n- hand\n", console("listcodes"));
    }

    @Test
    void mrhelpSendsTheHelpTexts() {
        StringBuilder help = new StringBuilder(told("help_header"));
        // The expected text is the header, then each help text in this order with an empty line
        // before it: header, blank, redeem text, blank, reset text, and so on.
        for (String key : List.of("redeem", "code_reset", "listcodes", "addreward", "createcode", "deletecode",
                "createrandomcode", "myredeemreload", "setuses")) {
            help.append("\n").append(told("help_" + key));
        }
        assertEquals(help.toString(), console("mrhelp"));
    }

    @Test
    void staffCommandsAndCodesNeedTheirPermissions() {
        // Bob is never made an operator, so every one of these must be refused.
        console("createcode vip 5 say hi");
        for (String line : List.of("listcodes", "deletecode vip", "createcode gold 1 say hi", "addreward vip say hi",
                "mrreset Bob vip", "myredeemreload", "mrhelp", "createrandomcode 1 say hi", "setuses vip 1")) {
            // The third argument names the command line in a failure report.
            assertEquals("Bob: " + told("no_permission"), asPlayer("Bob", line), line);
        }
        assertEquals("Bob: " + told("no_permission"), asPlayer("Bob", "redeem vip"));
        // Nothing the refused commands asked for happened: vip is still the only code, with its
        // five uses.
        assertEquals(List.of("vip"), List.copyOf(yaml("config.yml").getConfigurationSection("codes").getKeys(false)));
        assertEquals(5, yaml("config.yml").getInt("codes.vip.uses"));
    }

    @Test
    void redeemChecksTheCodesPermissionKey() throws IOException {
        // open has no permission key; odd names a permission that Bob lacks and has no commands.
        Files.writeString(file("config.yml").toPath(), "codes:\n  open:\n    uses: 1\n    commands: [say open]\n"
                + "  odd:\n    uses: 1\n    permission: other.perm\n", UTF_8);
        console("myredeemreload");
        // Bob, who is no operator, may redeem a code that has no permission key.
        assertEquals("[server] say open\nBob: " + told("redeem_success"), asPlayer("Bob", "redeem open"));
        // For odd the expected reply is invalid_code, not no_permission.
        assertEquals("Bob: " + told("invalid_code"), asPlayer("Bob", "redeem odd"));
    }

    @Test
    void redeemIsForPlayersOnlyAndOncePerPlayer() {
        console("createcode vip 5 say hi");
        console("op Alice");
        assertEquals(told("only_players"), console("redeem vip"));
        asPlayer("Alice", "redeem vip");
        assertEquals("Alice: " + told("already_redeemed"), asPlayer("Alice", "redeem vip"));
        // The refused second attempt spent no use: five minus one is four.
        assertEquals(4, yaml("config.yml").getInt("codes.vip.uses"));
    }

    @Test
    void usesRunOutUnlessUnlimited() {
        console("createcode one 1 say one");
        console("createcode free -1 say free");
        console("op Alice");
        console("op Bob");
        asPlayer("Alice", "redeem one");
        // Alice took the only use, so Bob finds the code expired.
        assertEquals("Bob: " + told("code_expired"), asPlayer("Bob", "redeem one"));
        asPlayer("Alice", "redeem free");
        // With -1 uses Bob still redeems after Alice, and the count stays -1 rather than being
        // spent.
        assertEquals("[server] say free\nBob: " + told("redeem_success"), asPlayer("Bob", "redeem free"));
        assertEquals(-1, yaml("config.yml").getInt("codes.free.uses"));
    }

    @Test
    void usesThatAreNoNumberStoreNothing() {
        // A use count that is not a number stores no code, so listcodes still reports none.
        assertEquals(told("uses_invalid"), console("createcode vip x say hi"));
        assertEquals(told("uses_invalid"), console("createrandomcode x say hi"));
        assertEquals(told("no_codes"), console("listcodes"));
        console("createcode vip 1 say hi");
        assertEquals(told("uses_invalid"), console("setuses vip x"));
        assertEquals(1, yaml("config.yml").getInt("codes.vip.uses"));
    }

    @Test
    void unknownAndExistingCodes() {
        console("createcode vip 1 say hi");
        console("op Alice");
        // A second createcode for an existing name is refused.
        assertEquals(told("code_exists"), console("createcode vip 2 say other"));
        // Every command naming an unknown code answers invalid_code.
        for (String line : List.of("deletecode nope", "addreward nope say hi", "setuses nope 1", "mrreset Alice nope")) {
            assertEquals(told("invalid_code"), console(line), line);
        }
        assertEquals("Alice: " + told("invalid_code"), asPlayer("Alice", "redeem nope"));
    }

    @Test
    void tooFewArgumentsGetTheUsage() {
        assertEquals(told("deletecode_usage"), console("deletecode"));
        // Three arguments are too few for createcode, so a reward of a single word is not
        // accepted.
        assertEquals(told("createcode_usage"), console("createcode vip 1 give"));
        assertEquals(told("addreward_usage"), console("addreward vip"));
        assertEquals(told("reset_usage"), console("mrreset Alice"));
        assertEquals(told("createrandomcode_usage"), console("createrandomcode 1"));
        assertEquals(told("setuses_usage"), console("setuses vip"));
        assertEquals("Alice: " + told("redeem_usage"), asPlayer("Alice", "redeem"));
    }

    @Test
    void mrresetNeedsAnEarlierRedeem() {
        console("createcode vip 1 say hi");
        // The code exists but Alice never redeemed it, so the answer is invalid_reset rather than
        // invalid_code.
        assertEquals(told("invalid_reset"), console("mrreset Alice vip"));
    }
}
