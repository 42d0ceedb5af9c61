// Stand-in for the sing-box engine's Java binding ("libbox"), which no registry here serves:
// the hasNext()/next() list type libbox hands to the app.
package libbox;

import java.util.ArrayList;
import java.util.List;

public final class StringIterator {
    private final List<String> values;
    private int index;

    StringIterator(List<String> values) {
        this.values = new ArrayList<>(values);
    }

    public synchronized boolean hasNext() {
        return index < values.size();
    }

    public synchronized String next() {
        return index < values.size() ? values.get(index++) : "";
    }
}
