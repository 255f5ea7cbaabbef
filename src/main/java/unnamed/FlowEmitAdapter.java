/*
 * Function reference to FlowCollector.emit as a three-argument function: invoke casts its
 * arguments to collector, value and continuation and forwards them. EMIT is the shared instance,
 * carrying arity 3, owner class, name and JVM signature for the base class.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.flow.FlowCollector;

public final class FlowEmitAdapter extends FunctionBase implements Function3<Object, Object, Object, Object> {
   public static final FlowEmitAdapter EMIT;

   static {
      EMIT = new FlowEmitAdapter(3, FlowCollector.class, "emit", "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
   }

   @Override
   public final Object invoke(Object collector, Object value, Object continuation) {
      return ((FlowCollector)collector).emit(value, (Continuation)continuation);
   }

   public FlowEmitAdapter(int arity, Class ownerClass, String name, String signature, int flags) {
      super(arity, ownerClass, name, signature, flags);
   }
}
