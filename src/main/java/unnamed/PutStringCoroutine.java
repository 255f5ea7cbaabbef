/*
 * Writes one string under a key into the SharedPreferences picked by the options, packaged as a
 * two-argument suspend block. invoke asks create for a fresh copy bound to the given continuation
 * and runs that copy's body at once. The body rethrows a failed incoming result, then edits and
 * applies the pair and returns Unit. Both kind values take identical paths.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class PutStringCoroutine extends SuspendLambdaBase implements BinaryFunction {
    public final byte kind;
    public final PreferencesFactory factory;
    public final SharedPreferencesPigeonOptions options;
    public final String key;
    public final String value;

    public PutStringCoroutine(PreferencesFactory preferencesFactory, SharedPreferencesPigeonOptions sharedPreferencesPigeonOptions, String key, String value, Continuation continuation, byte b) {
        // Arity 2 matches invoke's two arguments, the scope and the continuation.
        super(2, continuation);
        this.kind = b;
        this.factory = preferencesFactory;
        this.options = sharedPreferencesPigeonOptions;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj, Object completionArg) {
        byte kind = this.kind;
        kotlinx.coroutines.CoroutineScope storageScope = (kotlinx.coroutines.CoroutineScope) obj;
        Continuation continuation = (Continuation) completionArg;
        switch (kind) {
            case 0:
                return ((PutStringCoroutine) create(storageScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PutStringCoroutine) create(storageScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies all fields into a new instance for the continuation. Kind 0 stays 0 and any other
        // value becomes 1.
        switch (this.kind) {
            case 0:
                return new PutStringCoroutine(this.factory, this.options, this.key, this.value, continuation, (byte) 0);
            default:
                return new PutStringCoroutine(this.factory, this.options, this.key, this.value, continuation, (byte) 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        byte kind = this.kind;
        CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
        switch (kind) {
            case 0:
                // A failed Result passed in on resume is rethrown here, so nothing is written.
                ResultKt.throwOnFailure(obj);
                // apply updates the in-memory preferences at once and persists them in the
                // background without reporting success, unlike commit.
                this.factory.preferencesFor(this.options).edit().putString(this.key, this.value).apply();
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(obj);
                this.factory.preferencesFor(this.options).edit().putString(this.key, this.value).apply();
                return Unit.INSTANCE;
        }
    }
}
