/*
 * Keeps suspension state for the registrar's getAll call, so result, codec and label survive
 * between resumes. invokeSuspend records the resumed value, sets the sign bit of label and calls
 * getAll again, passing this continuation.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class GetAllContinuation extends ContinuationImpl {
    public final SharedPreferencesApiRegistrar registrar;
    public Object result;
    public ExtendedValueCodec codec;
    public int label;

    public GetAllContinuation(SharedPreferencesApiRegistrar sharedPreferencesApiRegistrar, Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesApiRegistrar;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.registrar.getAll(null, null, this);
    }
}
