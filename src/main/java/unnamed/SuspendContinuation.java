package unnamed;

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
      // The sign bit marks resumption, so process continues from the saved label.
      this.label |= -2147483648;
      return this.owner.process(null, this);
   }
}
