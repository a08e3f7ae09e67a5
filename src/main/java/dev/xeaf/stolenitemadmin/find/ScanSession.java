package dev.xeaf.stolenitemadmin.find;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One {@code /find} run: the hits so far (added from any thread, up to
 * {@link WorldScanner#ABSOLUTE_HIT_CEILING}), the chunk counters, and the reports to the admin who
 * asked. The scan goes on only while that admin is online.
 *
 * @param <T> the kind of hit
 */
public final class ScanSession<T> {

    /** How many hits the final report lists, nearest first. */
    private static final int LISTED_HITS = 50;

    private final Plugin plugin;
    private final Player admin;
    private final String noun;
    private final Comparator<T> nearestFirst;
    private final Function<T, Component> describe;
    private final List<T> hits = new ArrayList<>();
    private final AtomicInteger chunksScanned = new AtomicInteger();
    private final AtomicInteger chunksTotal = new AtomicInteger();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean done = new AtomicBoolean();

    /**
     * @param noun         what a hit is called in the reports, plural ("containers")
     * @param nearestFirst the order of the final report
     * @param describe     one report line for a hit
     */
    public ScanSession(Plugin plugin, Player admin, String noun, Comparator<T> nearestFirst, Function<T, Component> describe) {
        this.plugin = plugin;
        this.admin = admin;
        this.noun = noun;
        this.nearestFirst = nearestFirst;
        this.describe = describe;
    }

    /** Adds a hit; false, and nothing added, once the ceiling is reached. */
    public boolean tryAddHit(T hit) {
        synchronized (hits) {
            if (hits.size() >= WorldScanner.ABSOLUTE_HIT_CEILING) {
                return false;
            }
            return hits.add(hit);
        }
    }

    /** True once {@link WorldScanner#ABSOLUTE_HIT_CEILING} hits were added. */
    public boolean hitCeilingReached() {
        synchronized (hits) {
            return hits.size() >= WorldScanner.ABSOLUTE_HIT_CEILING;
        }
    }

    /** Counts chunks scanned. */
    public void addChunksScanned(int count) {
        chunksScanned.addAndGet(count);
    }

    /** Counts saved chunks queued for scanning. */
    public void addToChunksTotal(int count) {
        chunksTotal.addAndGet(count);
    }

    /** True once the admin who asked went offline. */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /** Tells the admin that the loaded chunks are done, and the hits so far. */
    public void completePhase1() {
        admin.sendMessage(Component.text("Scanned " + chunksScanned.get() + " loaded chunks: " + hitCount() + " "
                + noun + " so far. Now scanning saved chunks...", NamedTextColor.GRAY));
    }

    /** Runs the next batch on the global region while the admin is online, else cancels the scan. */
    public void continueIfNeeded(Runnable nextBatch) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            if (admin.isOnline()) {
                nextBatch.run();
            } else {
                cancelled.set(true);
            }
        });
    }

    /** Reports once: the number of hits, then the nearest of them. */
    public void markDone() {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        List<T> sorted;
        synchronized (hits) {
            sorted = new ArrayList<>(hits);
        }
        sorted.sort(nearestFirst);
        admin.sendMessage(Component.text("Found " + sorted.size() + " " + noun + " in " + chunksScanned.get()
                + " chunks (" + chunksTotal.get() + " of them saved).", NamedTextColor.GREEN));
        sorted.stream().limit(LISTED_HITS).forEach(hit -> admin.sendMessage(describe.apply(hit)));
        if (sorted.size() > LISTED_HITS) {
            admin.sendMessage(Component.text("... and " + (sorted.size() - LISTED_HITS) + " more.", NamedTextColor.GRAY));
        }
    }

    private int hitCount() {
        synchronized (hits) {
            return hits.size();
        }
    }
}
