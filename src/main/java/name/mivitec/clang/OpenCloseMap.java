/*
 * Records nested open/close ranges and answers the nesting depth at any offset. map holds each
 * range boundary with the depth that applies from that offset on. openCloseMap finds the item that
 * starts or ends at an offset. push updates both maps, getLevel reads the depth of the last
 * boundary at or before an offset, and clear empties both between runs.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class OpenCloseMap implements Serializable {
    public OpenCloseMap() {
    }

    public OpenCloseMap(boolean putZeroItem) {
        this();
        this.putZeroItem = putZeroItem;
        if (putZeroItem)
            putZeroItem();
    }

    /**
     * The 0-to-0 entry gives getLevel a key for every non-negative offset; without it, lastKey
     * throws NoSuchElementException for an offset before the first boundary.
     */
    private Integer putZeroItem() {
        return map.put(0, 0);
    }

    public void clear() {
        map.clear();
        openCloseMap.clear();
        // Re-added so that the guarantee still holds after each clear.
        if (putZeroItem)
            putZeroItem();
    }

    public void push(IOpenClosable openCloseItem) {
        // Start and end both key the same item, and a later item sharing an offset replaces it, so
        // after [0-5] and [5-9] offset 5 gives [5-9].
        if (openCloseItem.getStart() != null)
            openCloseMap.put(openCloseItem.getStart(), openCloseItem);
        if (openCloseItem.getEnd() != null)
            openCloseMap.put(openCloseItem.getEnd(), openCloseItem);

        // Existing boundaries inside the new range move one level deeper. An open-ended item
        // covers everything after its start. A boundary at the start itself (the end of a sibling
        // right before) is replaced below.
        SortedMap<Integer, Integer> inside = map.subMap(openCloseItem.getStart() + 1, openCloseItem.getEnd() != null ? openCloseItem.getEnd() : Integer.MAX_VALUE);
        if (inside != null) {
            for (Map.Entry<Integer, Integer> entry : inside.entrySet()) {
                entry.setValue(entry.getValue() + 1);
            }
        }

        // lastLevel is the depth at start before this item. Pushing [8-12] and [5-20] in either
        // order gives 5 at 1, 8 at 2, 12 at 1 and 20 at 0; [0-5] then [5-9] gives 5 at 1, 9 at 0.
        SortedMap<Integer, Integer> before = map.subMap(0, openCloseItem.getStart() + 1);
        int lastLevel;
        if (before != null && before.size() > 0)
            lastLevel = before.get(before.lastKey());
        else
            lastLevel = 0;
        if (openCloseItem.getStart() != null)
            map.put(openCloseItem.getStart(), lastLevel + 1);
        if (openCloseItem.getEnd() != null)
            map.put(openCloseItem.getEnd(), lastLevel);
    }

    /**
     * Boundary offset to depth: a start holds the depth inside its range, an end the depth outside
     * it.
     */
    private TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
    private Map<Integer, IOpenClosable> openCloseMap = new HashMap<>();
    private boolean putZeroItem;

    public static interface IOpenClosable extends Serializable {
        public Integer getStart();

        public Integer getEnd();
    }

    /**
     * A null end marks a range that was never closed.
     */
    public static class OpenClosableImpl implements IOpenClosable {
        private Integer start;
        private Integer end;

        public OpenClosableImpl() {
        }

        public OpenClosableImpl(Integer start, Integer end) {
            this();
            this.start = start;
            this.end = end;
        }

        @Override
        public Integer getStart() {
            return start;
        }

        @Override
        public Integer getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return MessageFormat.format("[{0} - {1}]", start, end);
        }
    }

    /**
     * With ranges [5-20] and [8-12], getLevel(10) finds key 8 and returns 2, and getLevel(12)
     * returns 1. Negative keys are never consulted.
     */
    public int getLevel(int start) {
        SortedMap<Integer, Integer> levels = map.subMap(0, start + 1);
        Integer lastKey = levels.lastKey();
        return levels.get(lastKey);
    }

    public IOpenClosable getOpenClosable(int start) {
        return openCloseMap.get(start);
    }
}
