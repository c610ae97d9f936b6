package unnamed;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    // Null-safe equality: two nulls are equal, a null and a value are not.
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
