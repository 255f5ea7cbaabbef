/*
 * A two-argument suspend lambda that writes one string through the SharedPreferences of a
 * PrefsHolder and returns commit's Boolean. Which constructor is used fixes mode, and create
 * copies the task with the same mode. Mode 0 stores the pair directly. Mode 1 first checks the key
 * against three reserved prefixes and writes only when none of them match.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class StringStorageTask extends SuspendLambdaBase implements BinaryFunction {
    public final byte mode;
    public final PrefsHolder storage;
    public final String key;
    public final String value;

    public StringStorageTask(PrefsHolder storage, String key, String value, Continuation continuation) {
        // The arity 2 passed to the base class matches invoke's scope and continuation arguments.
        super(2, continuation);
        this.mode = (byte) 0;
        this.storage = storage;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object invoke(Object scope, Object continuationArg) {
        byte currentMode = this.mode;
        kotlinx.coroutines.CoroutineScope storageScope = (kotlinx.coroutines.CoroutineScope) scope;
        Continuation continuation = (Continuation) continuationArg;
        // Both branches build a fresh copy bound to the given continuation and run its body at
        // once.
        switch (currentMode) {
            case 0:
                return ((StringStorageTask) create(storageScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((StringStorageTask) create(storageScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        byte currentMode = this.mode;
        String storedValue = this.value;
        PrefsHolder prefsHolder = this.storage;
        String storedKey = this.key;
        CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
        Boolean stored = null;
        switch (currentMode) {
            case 0:
                // throwOnFailure rethrows when the incoming result carries a failure, so no write
                // happens.
                ResultKt.throwOnFailure(result);
                // commit writes synchronously and returns whether the value reached storage.
                return Boolean.valueOf(prefsHolder.getPreferences().edit().putString(storedKey, storedValue).commit());
            default:
                ResultKt.throwOnFailure(result);
                // Strings starting with one of the reserved type prefixes must not be stored as plain strings
                boolean matches = CharUtils.startsWith(storedKey, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu");
                // clash is null whenever a prefix did not match, so each later prefix is tested
                // only after the previous one missed.
                Boolean clash = Boolean.valueOf(matches);
                if (!matches) {
                    clash = null;
                }
                if (clash == null) {
                    matches = storedKey.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy");
                    clash = Boolean.valueOf(matches);
                    if (!matches) {
                        clash = null;
                    }
                    if (clash == null) {
                        matches = storedKey.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu");
                        clash = Boolean.valueOf(matches);
                        if (!matches) {
                            clash = null;
                        }
                    }
                }
                if (clash == null) {
                    // The preference key here is storedValue and the stored string is storedKey.
                    stored = Boolean.valueOf(prefsHolder.getPreferences().edit().putString(storedValue, storedKey).commit());
                } else {
                    // When a prefix matches, ThrowHelper.throwRuntime is called instead of
                    // writing, and stored stays null.
                    ThrowHelper.throwRuntime("StorageError: This string cannot be stored as it clashes with special identifier prefixes");
                }
                return stored;
        }
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        byte currentMode = this.mode;
        String storedValue = this.value;
        PrefsHolder prefsHolder = this.storage;
        String storedKey = this.key;
        switch (currentMode) {
            case 0:
                return new StringStorageTask(prefsHolder, storedKey, storedValue, continuation);
            default:
                // Routing through the second constructor keeps mode 1 in the copy.
                return new StringStorageTask(storedKey, prefsHolder, storedValue, continuation);
        }
    }

    /**
     * The different parameter order is what sets this constructor apart from the mode-0 one.
     */
    public StringStorageTask(String key, PrefsHolder prefsHolder, String value, Continuation continuation) {
        super(2, continuation);
        this.mode = (byte) 1;
        this.key = key;
        this.storage = prefsHolder;
        this.value = value;
    }
}
