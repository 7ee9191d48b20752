/*
 * Each test loads the plug-in from target/classes on a StandInServer rooted in a fresh temp
 * folder, drives it with console lines, and polls the shared output for the text it expects. start
 * copies the plug-in's log messages into that output so they can be awaited as well. With an
 * economy, start also writes a config.yml that points the plug-in at the server's local price API
 * on its chosen port. expect clears the output before each line, so only text printed after that
 * line counts. The @AfterEach method disables the plug-in and shuts the API down.
 */
package org.lordavo.bitcoinplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Runs the plug-in on the stand-in server
class BitcoinPluginTest {

    /**
     * JUnit gives each test a new empty folder, so YAML saved by one test never reaches another.
     */
    @TempDir
    Path root;
    /**
     * The server, its players and the copied log messages all print here, and await searches this
     * buffer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(bytes, true);
    private final Logger log = Logger.getLogger("BitcoinPlugin");
    private StandInServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    // Logs go to the output too; with an economy the rate is 65000, fetched each second
    private void start(boolean economy) throws Exception {
        // Returning true keeps each record going to the normal handlers as well. The name matches
        // the plug-in's logger because its data folder is plugins/BitcoinPlugin.
        log.setFilter(record -> {
            out.println(record.getMessage());
            return true;
        });
        // Port 0 lets the system choose a free port, which getPort then reports for the config
        // URL.
        server = new StandInServer(root.toFile(), out, 0);
        if (economy) {
            server.console("price 65000");
            Files.writeString(Files.createDirectories(root.resolve("plugins/BitcoinPlugin")).resolve("config.yml"),
                    "api-url: http://127.0.0.1:" + server.getPort() + "/\nrefresh-interval: 1");
        }
        server.start(new File("target/classes"), economy);
        // Without an economy the plug-in is expected to disable itself during start, so the
        // disable message is awaited instead of a rate.
        await(economy ? "Bitcoin rate updated: $65000.0" : "BitcoinPlugin disabled.");
    }

    private String read(String name) throws Exception {
        return Files.readString(root.resolve("plugins/BitcoinPlugin/" + name));
    }

    // Waits at most 10 s for each text in the output
    private void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            // 200 polls of 50 ms give the 10 s limit, and the assert prints the whole output if
            // the text never appears.
            for (int i = 0; i < 200 && !bytes.toString().contains(text); i++) {
                Thread.sleep(50);
            }
            assertTrue(bytes.toString().contains(text), bytes::toString);
        }
    }

    private void expect(String line, String... texts) throws InterruptedException {
        bytes.reset();
        server.console(line);
        await(texts);
    }

    @Test
    void theRateIsFetchedStoredAnnouncedAndKeptWhenAFetchFails() throws Exception {
        start(true);
        assertTrue(read("rate.yml").contains("btc-usd: 65000.0"));
        expect("alice bitcoinrate", "[alice] Current Bitcoin rate: $65000.0");
        server.console("price 70000");
        await("[alice] The current Bitcoin rate is: $70000.0");
        // A price of 0 makes the API answer 503, so the fetch fails and the last good rate of
        // 70000 must be kept.
        server.console("price 0");
        await("Failed to fetch Bitcoin rate");
        expect("alice bitcoinrate", "[alice] Current Bitcoin rate: $70000.0");
    }

    @Test
    void withoutEconomyItSavesTheDefaultsAndDisablesItself() throws Exception {
        start(false);
        await("Vault dependency not found! Disabling plugin.");
        assertTrue(read("config.yml").contains("refresh-interval: 3600"));
        // Files.readString throws if a file is missing, so this also checks that both files exist
        // and are empty.
        assertTrue((read("players.yml") + read("rate.yml")).isEmpty());
        expect("alice bitcoin", "disabled");
    }

    @Test
    void buyAndSellMoveMoneyAndBitcoin() throws Exception {
        start(true);
        // Starting from $100000, buying 1 BTC at $65000 leaves $35000, and selling 0.5 BTC adds
        // $32500 for a total of $67500.
        expect("alice buybitcoin 1", "alice's balance: $35000.0", "[alice] You bought 1.0 BTC for $65000.0");
        expect("alice sellbitcoin 0.5", "alice's balance: $67500.0", "[alice] You sold 0.5 BTC for $32500.0");
    }

    @Test
    void givenBitcoinAndTheRateAreKeptAcrossRestarts() throws Exception {
        start(true);
        server.console("alice buybitcoin 1");
        // bob becomes a known player only once he runs a command, which givebitcoin needs in order
        // to find him.
        server.console("bob bitcoin");
        expect("alice givebitcoin bob 0.25", "[alice] You gave 0.25 BTC to bob", "[bob] alice gave you 0.25 BTC.");
        server.stop();
        // Using the same root folder lets the second start read the files that the first run
        // saved.
        server.start(new File("target/classes"), true);
        expect("alice bitcoin", "[alice] Your Bitcoin amount: 0.75");
        expect("bob bitcoin", "[bob] Your Bitcoin amount: 0.25");
        expect("bob bitcoinrate", "[bob] Current Bitcoin rate: $65000.0");
    }

    @Test
    void helpListsTheCommands() throws Exception {
        start(true);
        expect("alice help bitcoinplugin", "Commands:\n[alice] /buybitcoin <amount>", "[alice] /bitcoin -");
        expect("alice help", "[alice] /help bitcoinplugin");
    }

    @Test
    void refusals() throws Exception {
        start(true);
        // The console sender is not a Player, so the command is refused.
        expect("console bitcoinrate", "This command can only be used by players!");
        expect("alice buybitcoin", "Usage: /buybitcoin <amount>");
        expect("alice buybitcoin abc", "Please enter a valid number.");
        expect("alice sellbitcoin 0", "Amount must be greater than 0.");
        expect("alice sellbitcoin NaN", "Amount must be greater than 0.");
        // 2 BTC at $65000 costs $130000, which is more than the $100000 starting balance.
        expect("alice buybitcoin 2", "You don't have enough money to buy this amount of Bitcoin.");
        expect("alice sellbitcoin 1", "You don't have enough Bitcoin. You currently have 0.0 BTC.");
        // bob has not run a command yet, so no player with that name exists.
        expect("alice givebitcoin bob 1", "Player not found.");
        server.console("bob bitcoin");
        expect("alice givebitcoin bob 1", "You don't have enough Bitcoin. You currently have 0.0 BTC.");
        expect("alice givebitcoin bob NaN", "Amount must be greater than 0.");
    }
}
