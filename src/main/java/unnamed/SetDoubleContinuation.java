/*
 * Continuation state for a suspended setDouble call: invokeSuspend stores the resumed result, sets
 * the sign bit of bitmask and re-enters the registrar's setDouble with placeholder arguments and
 * itself as continuation.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SetDoubleContinuation extends ContinuationImpl {
   public Object result;
   public int bitmask;
   public final SharedPreferencesAsyncApiRegistrar registrar;

   public SetDoubleContinuation(SharedPreferencesAsyncApiRegistrar registrar, Continuation completion) {
      super(completion);
      this.registrar = registrar;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.bitmask |= -2147483648;
      return this.registrar.setDouble(null, 0.0, null, this);
   }
}
