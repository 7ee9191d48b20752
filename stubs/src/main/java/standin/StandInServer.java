// Stand-in for a Minecraft server, with a stand-in economy and Bitcoin price API: runs a plug-in from the console.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Hosts one plug-in from a console and acts at once as its Server, its services registry and the
 * Economy it looks up. A local HTTP endpoint serves the price that the "price" console line sets.
 * start reads plugin.yml from the given classpath root to build the commands and create the main
 * class. Console lines are then routed to those commands, with senders that print to the shared
 * output.
 */
public class StandInServer implements Server, Server.ServicesManager, Economy {

    private final File root;
    private final PrintStream out;
    private final HttpServer priceApi;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private volatile double price;
    private JavaPlugin plugin;
    private boolean economy;

    public StandInServer(File root, PrintStream out, int port) throws IOException {
        this.root = root;
        this.out = out;
        // Answers {"bitcoin":{"usd":<price>}}, or an error while the price is 0 or less
        priceApi = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        priceApi.createContext("/", exchange -> {
            byte[] body = ("{\"bitcoin\":{\"usd\":" + price + "}}").getBytes();
            exchange.sendResponseHeaders(price > 0 ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        priceApi.start();
        Bukkit.setServer(this);
    }

    public int getPort() {
        return priceApi.getAddress().getPort();
    }

    // Loads the plug-in in a jar or classes folder, registers its commands and enables it
    public void start(File jar, boolean economy) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, String>>) description.get("commands"))
                .forEach((name, command) -> commands.put(name, new Command(name, command.get("usage"))));
        this.economy = economy;
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + description.get("name")), commands);
        plugin.setEnabled(true);
    }

    // Runs "<player> <command> [args...]", "console <command> [args...]" or "price <usd>"
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("price")) {
            price = Double.parseDouble(words[1]);
        } else if (words.length < 2 || !commands.containsKey(words[1])) {
            out.println("Unknown command: " + line);
        } else {
            // A player exists only after its first console line, and no player ever leaves.
            CommandSender sender = words[0].equals("console") ? out::println : players.computeIfAbsent(words[0], name -> new Player() {
                public String getName() {
                    return name;
                }

                public void sendMessage(String message) {
                    out.println("[" + name + "] " + message);
                }
            });
            commands.get(words[1]).execute(sender, Arrays.copyOfRange(words, 2, words.length));
        }
    }

    public void stop() {
        plugin.setEnabled(false);
        priceApi.stop(0);
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return economy && service == Economy.class ? new RegisteredServiceProvider<>((T) this) : null;
    }

    public PluginManager getPluginManager() {
        return plugin -> plugin.setEnabled(false);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public Player getPlayer(String name) {
        // Only an exact name matches here, while Bukkit's getPlayer also accepts a unique prefix
        // of a name.
        return players.get(name);
    }

    // The economy: accounts start with $100000; each change is printed
    public double getBalance(Player player) {
        return balances.getOrDefault(player.getName(), 100000.0);
    }

    public void withdrawPlayer(Player player, double amount) {
        depositPlayer(player, -amount);
    }

    public void depositPlayer(Player player, double amount) {
        double balance = getBalance(player) + amount;
        balances.put(player.getName(), balance);
        out.println(player.getName() + "'s balance: $" + balance);
    }

    // Settings: -Dprice (USD), -Dport (the price API's)
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out, Integer.getInteger("port", 8765));
        server.price = Double.parseDouble(System.getProperty("price", "65000"));
        server.start(new File(args[0]), true);
        Scanner console = new Scanner(System.in);
        for (String line; console.hasNextLine() && !(line = console.nextLine()).equals("stop"); ) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
