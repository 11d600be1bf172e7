// Stand-in for the server's online players and op list.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<NameAndId> ops = ConcurrentHashMap.newKeySet();

    public List<ServerPlayer> getPlayers() { return players; }

    public boolean isOp(NameAndId who) { return ops.contains(who); }

    /** The host's side: a player logs in. */
    public void add(ServerPlayer player, boolean op) {
        if (op) ops.add(new NameAndId(player.getGameProfile()));
        players.add(player);
    }

    /**
     * The overlay flag is ignored and each player gets the message as chat, while Minecraft shows
     * an overlay message above the hotbar.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[Server] " + message.getString());
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
