/*
 * Continuation state for two suspending calls. On resume each stores the incoming value, sets the
 * sign bit of its label while keeping the lower bits, and re-enters its owner's method, process or
 * retry, with a null first argument and itself as continuation. The remaining fields keep values
 * across suspension points.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.Flow;

public final class SuspendContinuation extends ContinuationImpl {
   public Object collector;
   public Flow flow;
   public Object input;
   public Object first;
   public ResultHolder result;
   public Object second;
   public final SuspendOwner owner;
   public int label;

   public SuspendContinuation(SuspendOwner owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object input) {
      this.input = input;
      this.label |= -2147483648;
      return this.owner.process(null, this);
   }

   /** The continuation of a RetryPolicy's retry (kept here: it shares this class's name). */
   public static final class Retry extends ContinuationImpl {
       public final RetryPolicy policy;
       public Object captured;
       public Object input;
       public Object result;
       public int label;

       public Retry(RetryPolicy retryPolicy, ContinuationImpl continuation) {
           super(continuation);
           this.policy = retryPolicy;
       }

       @Override
       public final Object invokeSuspend(Object obj) {
           this.input = obj;
           this.label |= Integer.MIN_VALUE;
           return this.policy.retry(null, this);
       }
   }
}
