package sampling;

import random.NumberGenerator;
import ranges.IntSpan;

public final class RangeRandom {
    private RangeRandom() {
    }

    // One value of the span drawn at random; an empty span throws IllegalArgumentException
    public static int nextInt(IntSpan span) {
        if (span.step <= 0 || span.last < span.first) {
            throw new IllegalArgumentException("empty range: " + span.first + ".." + span.last);
        }
        long count = ((long) span.last - span.first) / span.step + 1;
        return span.first + span.step * (int) (NumberGenerator.DEFAULT.nextInt((int) Math.min(count, Integer.MAX_VALUE)));
    }
}
