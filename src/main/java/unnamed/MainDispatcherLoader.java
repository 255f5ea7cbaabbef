/*
 * Creates the main-thread coroutine dispatcher once, during class initialization. It takes the
 * first factory from a one-element factory list, then wraps a Handler on the main Looper in a
 * LooperDispatcher. If no factory or no main Looper is found, initialization throws
 * IllegalStateException inside ExceptionInInitializerError, and later uses of the class fail.
 */
package unnamed;

import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class MainDispatcherLoader {
    public static final LooperDispatcher mainDispatcher;

    static {
        // Reading the field makes sure CoroutineSystemProps is initialized first.
        int availableProcessors = CoroutineSystemProps.availableProcessors;
        Object mainDispatcherFactory = null;
        String property = null;
        try {
            // A SecurityException here is ignored and the property is treated as unset.
            property = System.getProperty("kotlinx.coroutines.fast.service.loader");
        } catch (SecurityException unused) {
        }
        if (property != null) {
            Boolean.parseBoolean(property);
        }
        Iterator it;
        try {
            it = Arrays.asList(new AndroidMainDispatcherFactory[]{new AndroidMainDispatcherFactory()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
        IteratorWrapper iteratorWrapper = new IteratorWrapper(it, (byte) 1);
        // constrainOnce makes the sequence single-pass, and toList drains it into a list before
        // the first element is taken.
        Iterator factoryIterator = Sequences.toList(kotlin.sequences.SequencesKt.constrainOnce(iteratorWrapper)).iterator();
        if (factoryIterator.hasNext()) {
            mainDispatcherFactory = factoryIterator.next();
            // Further factories are stepped past without use; only the first is kept.
            if (factoryIterator.hasNext()) {
                do {
                    factoryIterator.next();
                } while (factoryIterator.hasNext());
            }
        }
        if (mainDispatcherFactory != null) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                mainDispatcher = new LooperDispatcher(HandlerDispatchers.createHandler(mainLooper), false);
            } else {
                ThrowHelper.throwIllegalStateMessage("The main looper is not available");
                // Never reached, because the helper always throws. It ends the branch for the
                // compiler, so the final field counts as assigned on every path that completes.
                throw null;
            }
        } else {
            ThrowHelper.throwIllegalStateMessage("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
            throw null;
        }
    }
}
