package random;

public final class NumberGenerator {
    public static final RetryLoadTask DEFAULT = new RetryLoadTask();

    private NumberGenerator() {
    }
}
