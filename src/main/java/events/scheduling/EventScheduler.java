/*
 * Holds the collaborators used to schedule events: a backend registry, a work queue, an event
 * store, a clock and an executor. EventScheduleTask reads the registry, the queue and the shared
 * logger.
 */
package events.scheduling;

import execution.Clock;

import queue.WorkQueue;

import registry.BackendRegistry;

import store.EventStore;

import transport.Scheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class EventScheduler implements CheckedChangeListener {
    /**
     * Named after transport.Scheduler rather than this class, so messages are logged under that
     * name.
     */
    public static final Logger logger = Logger.getLogger(Scheduler.class.getName());
    public final BackendRegistry backends;
    public final Clock clock;
    public final Executor executor;
    public final WorkQueue workQueue;
    public final EventStore store;

    public EventScheduler(Executor executor, BackendRegistry backends, EventStore eventStore, Clock clock, WorkQueue workQueue) {
        this.executor = executor;
        this.backends = backends;
        this.store = eventStore;
        this.clock = clock;
        this.workQueue = workQueue;
    }
}
