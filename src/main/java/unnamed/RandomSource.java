/*
 * Random source whose backing Random is the calling thread's ThreadLocalRandom, fetched on each
 * getImpl call.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomSource extends kotlin.random.AbstractPlatformRandom {
    public Random getImpl() {
        Random rand = ThreadLocalRandom.current();
        return rand;
    }

    public RandomSource() {
        super();
    }
}
