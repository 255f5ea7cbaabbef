package unnamed;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Creates models (AndroidX's ViewModelProvider.Factory). Each overload falls back to the older one;
 * a factory that implements none cannot create anything.
 */
public interface ModelFactory {
    default Model create(Class<?> type) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    default Model createWith(Class<?> type, CreationExtras extras) {
        return create(type);
    }

    default Model createFor(KClass<?> modelClass, CreationExtras extras) {
        return createWith(JvmClassMappingKt.getJavaClass(modelClass), extras);
    }
}
