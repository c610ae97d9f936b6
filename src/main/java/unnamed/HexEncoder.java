package unnamed;

public final class HexEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexEncoder() {
    }

    // Each byte becomes two lowercase digits, high nibble first: {0x0a, (byte) 0xff} gives "0aff".
    public static String encode(byte[] bytes, HexFormatter format) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return out.toString();
    }
}
