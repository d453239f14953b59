package random;

import java.util.Random;

/**
 * A source of random numbers.
 */
public class RetryLoadTask {
    private final Random random = new Random();

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
