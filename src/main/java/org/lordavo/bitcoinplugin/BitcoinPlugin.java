/*
 * Lets players trade a virtual Bitcoin holding against their Vault economy money at a USD rate
 * fetched over HTTP. On enable it reads config.yml, opens players.yml and rate.yml, hooks Vault,
 * then fetches the rate off the main thread now and on a repeating timer. Each new rate is saved
 * to rate.yml and broadcast. One onCommand serves all six registered commands: buy and sell
 * convert between money and holdings at the current rate, give moves holdings between players, and
 * the rest report values or help. Holdings live in players.yml keyed by player name and are
 * written to disk on every change.
 */
package org.lordavo.bitcoinplugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BitcoinPlugin extends JavaPlugin {

    /**
     * Vault economy set by setupEconomy; the buy and sell handlers read, charge and credit
     * balances through it.
     */
    private static Economy econ = null;
    /**
     * Every price is amount times this value. It starts at 0.0, then takes the value stored in
     * rate.yml and later each successfully fetched value.
     */
    private double bitcoinRate = 0.0; // Store the Bitcoin rate
    private String bitcoinApiUrl; // API URL for fetching Bitcoin rate
    private long refreshInterval; // Refresh interval in ticks
    private File playersFile; // File to store player Bitcoin data
    private FileConfiguration playersConfig; // Configuration for players.yml
    private File rateFile; // File to store Bitcoin rate data
    private FileConfiguration rateConfig; // Configuration for rate.yml

    /**
     * Order matters: the API URL and interval are read before the tasks use them, and the stored
     * rate is loaded before any fetch so prices have a value meanwhile. If no economy is found the
     * plugin disables itself and returns before any task starts or command is bound.
     */
    @Override
    public void onEnable() {
        // Save the default config
        saveDefaultConfig();
        loadConfigValues();
        createFiles();

        // Setup Economy API (Vault)
        if (!setupEconomy()) {
            getLogger().severe("Vault dependency not found! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Load Bitcoin rate immediately when the plugin starts
        loadBitcoinRate();

        // Start periodic refresh of the Bitcoin rate
        startBitcoinRateTask();

        // Register commands
        registerCommands();
    }

    /**
     * Both files sit in the plugin data folder. A failed createNewFile is only printed and loading
     * still proceeds. A rate.yml without a btc-usd key leaves the rate at 0.0 until the first
     * fetch succeeds.
     */
    private void createFiles() {
        // Define the files where player Bitcoin data and the rate will be stored
        playersFile = new File(getDataFolder(), "players.yml");
        rateFile = new File(getDataFolder(), "rate.yml");

        // Create the files if they do not exist
        if (!playersFile.exists()) {
            try {
                playersFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!rateFile.exists()) {
            try {
                rateFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Load the configuration for the files
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);
        rateConfig = YamlConfiguration.loadConfiguration(rateFile);
        bitcoinRate = rateConfig.getDouble("btc-usd", 0.0);
    }

    private void loadConfigValues() {
        // Load values from config.yml
        bitcoinApiUrl = getConfig().getString("api-url", "https://api.coingecko.com/api/v3/simple/price?ids=bitcoin&vs_currencies=usd");
        // The config value is in seconds and times 20 gives ticks, so the default 3600 becomes
        // 72000 ticks, one hour at a full 20 ticks per second.
        refreshInterval = getConfig().getLong("refresh-interval", 3600) * 20; // Convert seconds to ticks (1 second = 20 ticks)
    }

    /**
     * All six names share this class's onCommand, which tells them apart by command.getName();
     * getCommand returns null for a name the plugin does not declare.
     */
    private void registerCommands() {
        getCommand("buybitcoin").setExecutor(this);
        getCommand("sellbitcoin").setExecutor(this);
        getCommand("givebitcoin").setExecutor(this);
        getCommand("bitcoinrate").setExecutor(this);
        getCommand("bitcoin").setExecutor(this);
        getCommand("help").setExecutor(this);
    }

    /**
     * Looks up the Economy provider another plugin registered through Vault; returns false when
     * none is registered, which onEnable treats as fatal.
     */
    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    private void loadBitcoinRate() {
        // Each call schedules one asynchronous fetch. On success the rate is stored, saved and
        // announced in that order, so both the file and the broadcast carry the new value.
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(bitcoinApiUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");

                    // Parse the JSON response with Gson
                    InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                    // The response must have the shape {"bitcoin":{"usd":number}}. A missing key
                    // or a non-numeric value throws before the assignment, is logged below, and
                    // leaves bitcoinRate at its previous value.
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    bitcoinRate = json.getAsJsonObject("bitcoin").get("usd").getAsDouble();

                    // Save the new rate to rate.yml
                    rateConfig.set("btc-usd", bitcoinRate);
                    saveRateConfig();

                    // Announce the Bitcoin rate to all players
                    announceBitcoinRate();

                    // Log the successful fetch of Bitcoin rate
                    getLogger().info("Bitcoin rate updated: $" + bitcoinRate);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Failed to fetch Bitcoin rate", e);
                }
            }
        }.runTaskAsynchronously(this); // Run async to prevent blocking the main thread
    }

    /**
     * The text is built from the field at call time, so it reports the rate the fetch has just
     * stored.
     */
    private void announceBitcoinRate() {
        String message = "The current Bitcoin rate is: $" + bitcoinRate;
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    private void startBitcoinRateTask() {
        // The timer does not fetch by itself; it calls loadBitcoinRate, which schedules a separate
        // async fetch each period. A delay of 0 makes the first run happen at once, in addition to
        // the fetch onEnable starts just before.
        new BukkitRunnable() {
            @Override
            public void run() {
                loadBitcoinRate();
            }
        }.runTaskTimerAsynchronously(this, 0, refreshInterval); // Set interval from config
    }

    /**
     * Failures are printed and ignored, so the in-memory rate stays current even if rate.yml is
     * not updated.
     */
    private void saveRateConfig() {
        try {
            rateConfig.save(rateFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away because balances and holdings are tied to a
        // player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        switch (command.getName().toLowerCase()) {
            case "buybitcoin":
                if (args.length != 1) {
                    player.sendMessage("Usage: /buybitcoin <amount>");
                    return true;
                }
                double amountToBuy;
                try {
                    amountToBuy = Double.parseDouble(args[0]);
                } catch (NumberFormatException e) {
                    player.sendMessage("Please enter a valid number.");
                    return true;
                }
                // The negated comparison rejects NaN along with zero and negatives. "Infinity"
                // passes here but fails the balance check, since its price is infinite or NaN.
                if (!(amountToBuy > 0)) {
                    player.sendMessage("Amount must be greater than 0.");
                    return true;
                }

                // The price uses the rate at this moment: buying 0.5 at a rate of 40000 costs
                // 20000, withdrawn before the holding is credited.
                double price = amountToBuy * bitcoinRate;
                if (econ.getBalance(player) >= price) {
                    econ.withdrawPlayer(player, price);
                    updatePlayerBitcoinAmount(player.getName(), amountToBuy);
                    player.sendMessage("You bought " + amountToBuy + " BTC for $" + price);
                } else {
                    player.sendMessage("You don't have enough money to buy this amount of Bitcoin.");
                }
                return true;

            case "sellbitcoin":
                if (args.length != 1) {
                    player.sendMessage("Usage: /sellbitcoin <amount>");
                    return true;
                }
                double amountToSell;
                try {
                    amountToSell = Double.parseDouble(args[0]);
                } catch (NumberFormatException e) {
                    player.sendMessage("Please enter a valid number.");
                    return true;
                }
                if (!(amountToSell > 0)) {
                    player.sendMessage("Amount must be greater than 0.");
                    return true;
                }

                // Holdings come from players.yml and read as 0.0 for a name with no entry, so a
                // player who never bought cannot sell.
                double currentBitcoin = getPlayerBitcoinAmount(player.getName());
                if (currentBitcoin < amountToSell) {
                    player.sendMessage("You don't have enough Bitcoin. You currently have " + currentBitcoin + " BTC.");
                    return true;
                }

                // Selling 0.25 at 40000 deposits 10000 and lowers a holding of 1.0 to 0.75 through
                // a negative delta.
                double sellPrice = amountToSell * bitcoinRate;
                econ.depositPlayer(player, sellPrice);
                updatePlayerBitcoinAmount(player.getName(), -amountToSell);
                player.sendMessage("You sold " + amountToSell + " BTC for $" + sellPrice);
                return true;

            case "givebitcoin":
                if (args.length != 2) {
                    player.sendMessage("Usage: /givebitcoin <player> <amount>");
                    return true;
                }

                // The recipient is resolved before the amount is parsed, so a name with no
                // matching online player reports Player not found even when the amount is invalid.
                Player recipient = Bukkit.getPlayer(args[0]);
                if (recipient != null) {
                    double amountToGive;
                    try {
                        amountToGive = Double.parseDouble(args[1]);
                    } catch (NumberFormatException e) {
                        player.sendMessage("Please enter a valid number.");
                        return true;
                    }

                    if (!(amountToGive > 0)) {
                        player.sendMessage("Amount must be greater than 0.");
                        return true;
                    }

                    double senderBitcoin = getPlayerBitcoinAmount(player.getName());
                    if (senderBitcoin < amountToGive) {
                        player.sendMessage("You don't have enough Bitcoin. You currently have " + senderBitcoin + " BTC.");
                        return true;
                    }

                    // Debit then credit, each saving players.yml. When the recipient is the
                    // sender, the two deltas cancel and the holding is unchanged.
                    updatePlayerBitcoinAmount(player.getName(), -amountToGive);
                    updatePlayerBitcoinAmount(recipient.getName(), amountToGive);
                    player.sendMessage("You gave " + amountToGive + " BTC to " + recipient.getName());
                    recipient.sendMessage(player.getName() + " gave you " + amountToGive + " BTC.");
                } else {
                    player.sendMessage("Player not found.");
                }
                return true;

            case "bitcoinrate":
                player.sendMessage("Current Bitcoin rate: $" + bitcoinRate);
                return true;

            case "bitcoin":
                double bitcoinAmount = getPlayerBitcoinAmount(player.getName());
                player.sendMessage("Your Bitcoin amount: " + bitcoinAmount);
                return true;

            case "help":
                // Only /help bitcoinplugin is handled here. Any other arguments fall through to
                // return false, which makes Bukkit show the command's usage text.
                if (args.length == 1 && args[0].equalsIgnoreCase("bitcoinplugin")) {
                    player.sendMessage("Bitcoin Plugin Commands:");
                    player.sendMessage("/buybitcoin <amount> - Buy Bitcoin with in-game currency");
                    player.sendMessage("/sellbitcoin <amount> - Sell Bitcoin for in-game currency");
                    player.sendMessage("/givebitcoin <player> <amount> - Give Bitcoin to another player");
                    player.sendMessage("/bitcoinrate - View the current Bitcoin price");
                    player.sendMessage("/bitcoin - View your Bitcoin amount");
                    return true;
                }
                break;
        }

        return false;
    }

    // Method to get the Bitcoin amount for a player from players.yml
    private double getPlayerBitcoinAmount(String playerName) {
        // Holdings are stored at players.<name>.amount, so a name with no entry reads as the 0.0
        // default.
        return playersConfig.getDouble("players." + playerName + ".amount", 0.0);
    }

    // Method to update the Bitcoin amount for a player in players.yml
    private void updatePlayerBitcoinAmount(String playerName, double amount) {
        // Applies a signed delta: positive for buys and received gifts, negative for sales and
        // gifts sent. Each call writes the whole file at once, so onDisable has nothing left to
        // save.
        double currentAmount = getPlayerBitcoinAmount(playerName);
        playersConfig.set("players." + playerName + ".amount", currentAmount + amount);
        savePlayersConfig();
    }

    private void savePlayersConfig() {
        try {
            playersConfig.save(playersFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs, because holdings and the rate are already written to disk whenever they change.
     */
    @Override
    public void onDisable() {
        getLogger().info("BitcoinPlugin disabled.");
    }
}
