// Stand-in for the Paper server API: a task that a scheduler queued.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
