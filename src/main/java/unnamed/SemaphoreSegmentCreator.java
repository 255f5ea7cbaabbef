package unnamed;

public final class SemaphoreSegmentCreator extends FunctionBase implements BinaryFunction {
    /**
     * Function object for SemaphoreSupport.createSegment. It takes a numeric segment id and the
     * previous segment.
     */
    public static final SemaphoreSegmentCreator CREATE_SEGMENT = new SemaphoreSegmentCreator(2, SemaphoreSupport.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

    public SemaphoreSegmentCreator(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        long longValue = ((Number) obj).longValue();
        PermitSegment segment = (PermitSegment) obj2;
        // Reading the constant initialises SemaphoreSupport
        int segmentSize = SemaphoreSupport.SEGMENT_SIZE;
        // Builds the segment from the id and the previous segment, with the third argument fixed
        // at 0.
        return new PermitSegment(longValue, segment, 0);
    }
}
