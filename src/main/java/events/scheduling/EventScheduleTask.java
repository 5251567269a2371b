/*
 * Looks up the transport backend named by the request, lets it decorate the event, and queues an
 * EventDispatch on the scheduler's work queue. The result goes to the callback: null once the
 * dispatch is queued, or the exception on failure.
 */
package events.scheduling;

import backend.EventBackend;

import execution.SerialQueue;

import queue.WorkQueue;

import registry.TransportBackend;

import tasks.TaskCallback;

import transport.EventContext;
import transport.EventRequest;
import transport.TransportContext;

import java.util.logging.Logger;

public final class EventScheduleTask implements Runnable {
    public final EventContext event;
    public final TaskCallback callback;
    public final EventRequest request;
    public final EventScheduler scheduler;

    /**
     * The TransportContext argument is stored as request and the EventContext argument as event.
     */
    public EventScheduleTask(EventScheduler scheduler, TransportContext eventContext, TaskCallback taskCallback, EventContext eventRequest) {
        this.scheduler = scheduler;
        this.request = eventContext;
        this.callback = taskCallback;
        this.event = eventRequest;
    }

    @Override
    public final void run() {
        EventRequest eventRequest = this.request;
        TaskCallback taskCallback = this.callback;
        EventContext eventRequest2 = this.event;
        EventScheduler eventScheduler = this.scheduler;
        Logger logger = EventScheduler.logger;
        try {
            // The request is cast back to TransportContext to read backendName, which is the key
            // into the backend registry.
            TransportBackend transportBackend = eventScheduler.backends.get(((TransportContext) eventRequest).backendName);
            // An unregistered name is logged and reported as an IllegalArgumentException, and
            // nothing is queued.
            if (transportBackend == null) {
                String message = String.format("Transport backend '%s' is not registered", ((TransportContext) eventRequest).backendName);
                logger.warning(message);
                taskCallback.complete(new IllegalArgumentException(message));
            } else {
                // Let the backend adjust the event before it is handed to the work queue
                EventContext decorated = ((EventBackend) transportBackend).decorate(eventRequest2);
                WorkQueue workQueue = eventScheduler.workQueue;
                // The dispatch gets the scheduler, the original request and the decorated event;
                // the work queue is cast to SerialQueue to enqueue it.
                EventDispatch dispatch = new EventDispatch(eventScheduler, eventRequest, decorated, 0);
                ((SerialQueue) workQueue).enqueue(dispatch);
                taskCallback.complete(null);
            }
        } catch (Exception e) {
            // Any exception from lookup, decoration or enqueueing ends here, so it reaches the
            // callback instead of the thread that runs this task.
            logger.warning("Error scheduling event " + e.getMessage());
            taskCallback.complete(e);
        }
    }
}
