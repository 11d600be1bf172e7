// Stand-in for Minecraft's dedicated server: its folder, players and the queue of tasks that run
// on the server thread. standin.Server runs the tick loop around it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final Path directory;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public MinecraftServer(Path directory) { this.directory = directory; }

    public void execute(Runnable task) { tasks.add(task); }

    public void halt(boolean waitForShutdown) { running = false; }

    public boolean isRunning() { return running; }

    public PlayerList getPlayerList() { return playerList; }

    public Path getServerDirectory() { return directory; }

    /** Runs the posted tasks on the calling (server) thread; one failing task does not stop the rest. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
