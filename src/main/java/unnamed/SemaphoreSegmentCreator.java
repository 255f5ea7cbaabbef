/*
 * Two-argument function object that builds a new PermitSegment from a long id and the previous
 * segment.
 */
package unnamed;

public final class SemaphoreSegmentCreator extends FunctionBase implements BinaryFunction {
    /**
     * One shared instance; its arity, name and signature describe createSegment for FunctionBase.
     */
    public static final SemaphoreSegmentCreator CREATE_SEGMENT = new SemaphoreSegmentCreator(2, SemaphoreSupport.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

    public SemaphoreSegmentCreator(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj, Object previousSegment) {
        // The id arrives boxed as any Number and is read as a long.
        long longValue = ((Number) obj).longValue();
        PermitSegment segment = (PermitSegment) previousSegment;
        // Reading the constant initialises SemaphoreSupport
        int segmentSize = SemaphoreSupport.SEGMENT_SIZE;
        return new PermitSegment(longValue, segment, 0);
    }
}
