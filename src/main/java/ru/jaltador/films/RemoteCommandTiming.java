/*
 * Holds the timing of one remote command and renders it as JSON: receipt and start times, queue
 * delay, poll round trip and, once finished, execution time.
 */
package ru.jaltador.films;

import org.json.JSONObject;

final class RemoteCommandTiming {
    private final long receivedAt, receivedTick, startedAt, startedTick, pollRtt;
    private long finishedAt = -1, finishedTick = -1;

    RemoteCommandTiming(long receivedAt, long receivedTick, long startedAt,
                        long startedTick, long pollRtt) {
        this.receivedAt = receivedAt;
        this.receivedTick = receivedTick;
        this.startedAt = startedAt;
        this.startedTick = startedTick;
        this.pollRtt = pollRtt;
    }

    /**
     * The finish time is stored only on the first finished call and reused afterwards;
     * synchronized so concurrent snapshots agree on it.
     */
    synchronized JSONObject snapshot(boolean finished, long finishedAt, long finishedTick) {
        JSONObject result = new JSONObject();
        try {
            result.put("received_at_ms", receivedAt)
                    .put("started_at_ms", startedAt)
                    .put("ui_queue_ms", Math.max(0, startedTick - receivedTick));
            // A negative round trip is left out of the snapshot.
            if (pollRtt >= 0) result.put("poll_round_trip_ms", pollRtt);
            if (finished && this.finishedTick < 0) {
                this.finishedAt = finishedAt;
                this.finishedTick = finishedTick;
            }
            if (this.finishedTick >= 0)
                result.put("finished_at_ms", this.finishedAt)
                        .put("execution_ms", Math.max(0, this.finishedTick - startedTick));
        } catch (Exception ignored) {}
        return result;
    }
}
