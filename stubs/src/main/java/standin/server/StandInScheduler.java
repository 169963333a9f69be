// Stand-in for Paper's scheduler: a main thread that ticks 20 times a second and runs the sync tasks,
// and a thread pool for the asynchronous ones, which, as on Paper, the main thread's tick hands on.
package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private record Task(Runnable runnable, long due, long period, long order, boolean async) implements BukkitTask {
    }

    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private final ExecutorService async = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private long tick;
    private long order;
    private volatile boolean running = true;

    private synchronized BukkitTask schedule(Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(runnable, tick + Math.max(1, delay), period, order++, async);
        tasks.add(task);
        return task;
    }

    private static void run(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            StandInServer.LOG.warn("A task generated an exception", t);
        }
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            Task task;
            synchronized (this) {
                tick++;
            }
            while ((task = nextDue()) != null) {
                Runnable runnable = task.runnable;
                if (task.async) {
                    async.execute(() -> run(runnable));
                } else {
                    run(runnable);
                }
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private synchronized Task nextDue() {
        Task task = tasks.peek();
        if (task == null || task.due > tick) {
            return null;
        }
        tasks.poll();
        if (task.period > 0) {
            tasks.add(new Task(task.runnable, tick + task.period, task.period, order++, task.async));
        }
        return task;
    }

    void stop() {
        running = false;
        async.shutdownNow();
    }

    /**
     * The plugin argument of this and the other run methods is ignored in this stub; Bukkit
     * rejects a null or disabled plugin.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period becomes one tick, so the task repeats every tick; Bukkit also
        // turns zero into one but treats a negative period as a task that runs only once.
        return schedule(task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period), true);
    }
}
