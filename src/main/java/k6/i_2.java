package k6;

/**
 * Text helpers: blank check, contains, zero padding.
 */
public final class i_2 {
    private i_2() {
    }

    public static boolean w0(CharSequence s) {
        return s.chars().allMatch(Character::isWhitespace);
    }

    public static boolean q0(CharSequence s, CharSequence other) {
        return s.toString().contains(other);
    }

    public static String A0(int length, String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
