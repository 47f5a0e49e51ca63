package unnamed;

import java.util.List;

import org.json.JSONArray;

/**
 * One batch of queued track points with their row ids, so that exactly the sent rows are removed.
 */
public final class BatchResult {
    public final List<Long> ids;
    public final JSONArray points;

    public BatchResult(List<Long> ids, JSONArray points) {
        this.ids = ids;
        this.points = points;
    }
}
