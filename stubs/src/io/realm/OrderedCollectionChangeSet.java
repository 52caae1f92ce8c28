// Stand-in for Realm Java's OrderedCollectionChangeSet: deleted, inserted and changed index ranges of a live result.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OrderedCollectionChangeSet {

    public enum State {
        INITIAL, UPDATE
    }

    public static final class Range {
        public final int startIndex;
        public final int length;

        Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    static final OrderedCollectionChangeSet INITIAL =
            new OrderedCollectionChangeSet(State.INITIAL, new Range[0], new Range[0], new Range[0]);

    private final State state;
    private final Range[] deletions;
    private final Range[] insertions;
    private final Range[] changes;

    private OrderedCollectionChangeSet(State state, Range[] deletions, Range[] insertions, Range[] changes) {
        this.state = state;
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    public State getState() {
        return state;
    }

    /** Indexes in the old list. */
    public Range[] getDeletionRanges() {
        return deletions;
    }

    /** Indexes in the new list. */
    public Range[] getInsertionRanges() {
        return insertions;
    }

    /** Indexes in the new list of objects kept in place whose fields changed. */
    public Range[] getChangeRanges() {
        return changes;
    }

    /**
     * Compares two snapshots by primary key. Objects in both lists that keep their relative order
     * (a longest increasing run of old indexes) stay; every other old object counts as deleted and
     * every other new one as inserted, so removing, then inserting, turns the old list into the new.
     * Returns null when nothing changed.
     */
    static OrderedCollectionChangeSet compare(List<Object> oldKeys, List<Object[]> oldRows, List<Object> newKeys, List<Object[]> newRows) {
        Map<Object, Integer> oldIndex = new HashMap<>();
        for (int i = 0; i < oldKeys.size(); i++) {
            oldIndex.put(oldKeys.get(i), i);
        }
        int[] common = new int[newKeys.size()];
        int[] commonOld = new int[newKeys.size()];
        int n = 0;
        for (int j = 0; j < newKeys.size(); j++) {
            Integer i = oldIndex.get(newKeys.get(j));
            if (i != null) {
                common[n] = j;
                commonOld[n++] = i;
            }
        }
        int[] tails = new int[n];
        int[] previous = new int[n];
        int length = 0;
        for (int p = 0; p < n; p++) {
            int low = 0;
            int high = length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (commonOld[tails[mid]] < commonOld[p]) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            previous[p] = low > 0 ? tails[low - 1] : -1;
            tails[low] = p;
            if (low == length) {
                length++;
            }
        }
        boolean[] keptOld = new boolean[oldKeys.size()];
        boolean[] keptNew = new boolean[newKeys.size()];
        boolean[] changed = new boolean[newKeys.size()];
        for (int p = length > 0 ? tails[length - 1] : -1; p >= 0; p = previous[p]) {
            keptOld[commonOld[p]] = true;
            keptNew[common[p]] = true;
            changed[common[p]] = !Arrays.deepEquals(oldRows.get(commonOld[p]), newRows.get(common[p]));
        }
        boolean[] inserted = new boolean[newKeys.size()];
        for (int j = 0; j < inserted.length; j++) {
            inserted[j] = !keptNew[j];
        }
        boolean[] deleted = new boolean[oldKeys.size()];
        for (int i = 0; i < deleted.length; i++) {
            deleted[i] = !keptOld[i];
        }
        Range[] d = ranges(deleted);
        Range[] in = ranges(inserted);
        Range[] c = ranges(changed);
        if (d.length == 0 && in.length == 0 && c.length == 0) {
            return null;
        }
        return new OrderedCollectionChangeSet(State.UPDATE, d, in, c);
    }

    private static Range[] ranges(boolean[] marked) {
        List<Range> ranges = new ArrayList<>();
        for (int i = 0; i < marked.length; i++) {
            if (marked[i]) {
                int start = i;
                while (i + 1 < marked.length && marked[i + 1]) {
                    i++;
                }
                ranges.add(new Range(start, i - start + 1));
            }
        }
        return ranges.toArray(new Range[0]);
    }
}
