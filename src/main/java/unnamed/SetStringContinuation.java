/*
 * Holds the resume state of a suspended setString call on the shared-preferences registrar and
 * re-enters setString when the coroutine resumes.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SetStringContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final SharedPreferencesApiRegistrar registrar;

    public SetStringContinuation(SharedPreferencesApiRegistrar sharedPreferencesApiRegistrar, Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesApiRegistrar;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The sign bit set on label marks this call as a resumption. Both string arguments are
        // passed as null, together with this continuation.
        return this.registrar.setString(null, null, this);
    }
}
