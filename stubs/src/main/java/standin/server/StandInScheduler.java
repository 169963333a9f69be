// Stand-in for Paper's scheduler: a main thread that ticks 20 times a second and runs the sync tasks,
// and a thread pool for the asynchronous ones.
package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private record Task(Runnable runnable, long due, long period, long order) implements BukkitTask {
    }

    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private long tick;
    private long order;
    private volatile boolean running = true;

    private synchronized BukkitTask sync(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + Math.max(1, delay), period, order++);
        tasks.add(task);
        return task;
    }

    private BukkitTask async(Runnable runnable, long delay, long period) {
        Runnable guarded = () -> run(runnable);
        if (period > 0) {
            async.scheduleAtFixedRate(guarded, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        } else {
            async.schedule(guarded, delay * 50, TimeUnit.MILLISECONDS);
        }
        return new Task(runnable, delay, period, 0);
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
                run(task.runnable);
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
            tasks.add(new Task(task.runnable, tick + task.period, task.period, order++));
        }
        return task;
    }

    void stop() {
        running = false;
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(task, delay, Math.max(1, period));
    }
}
