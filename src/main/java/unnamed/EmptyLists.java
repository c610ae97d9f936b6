package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {

    // One shared empty, immutable list.
    public static final List<Object> EMPTY = Collections.emptyList();

    private EmptyLists() {
    }
}
