package unnamed;

public final class PairFactory {

    private PairFactory() {
    }

    /**
     * Value first, key second: pair(Boolean.TRUE, "ok") is the entry "ok" = true.
     */
    public static KeyValuePair pair(Object value, String key) {
        return new KeyValuePair(key, value);
    }
}
