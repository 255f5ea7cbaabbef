/*
 * Builds, once at class load, the list of service factories, here one DefaultServiceFactory, by
 * wrapping its iterator in a single-use sequence and collecting it.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

public abstract class ServiceRegistry {
    public static final List providers;

    static {
        // bundled providers, collected the way a ServiceLoader would
        Iterator iterator;
        try {
            iterator = Arrays.asList(new ServiceFactory[]{new DefaultServiceFactory()}).iterator();
        } catch (Throwable th) {
            // A failure building the iterator becomes ServiceConfigurationError and aborts class
            // initialization.
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        iterator.getClass();
        IteratorWrapper iteratorWrapper = new IteratorWrapper(iterator, (byte) 1);
        // constrainOnce makes a second pass over the sequence throw; toList reads it once.
        providers = Sequences.toList(kotlin.sequences.SequencesKt.constrainOnce(iteratorWrapper));
    }
}
