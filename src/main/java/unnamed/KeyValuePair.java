package unnamed;

/**
 * One entry of a reply map.
 */
public final class KeyValuePair {

    public final String key;
    public final Object value;

    public KeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
