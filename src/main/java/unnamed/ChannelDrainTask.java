/*
 * Serves as a RouteHook whose invoke takes a Throwable in both kinds and always returns Unit. Kind
 * 0 hands the work to the activity's mainHandler by posting an ErrorRunnable that carries the
 * error, text, activity and command. The other kind first passes the cause to the failure handler.
 * It then gives the undelivered callback each element it can still pull from the channel held in
 * PlatformViewHost.third, and stops at the first result that yields no element.
 */
package unnamed;

import kotlin.Unit;

import st.nexoro.vpn.MainActivity;

/**
 * Runs one of two callbacks, chosen by kind. Kind 0 reports a Throwable to MainActivity, with
 * owner, source and callback holding MainActivity, String and VpnCommand. Any other kind closes a
 * Channel and drains it, with owner, source and callback holding the failure handler (a
 * Function1), PlatformViewHost and the undelivered-element callback (a BinaryFunction).
 */
public final class ChannelDrainTask implements RouteHook {
    /**
     * 0 selects the error-report path and any other value selects the channel drain.
     */
    public final byte kind;
    public final Object owner;
    public final Object source;
    public final Object callback;

    public ChannelDrainTask(Object owner, Object source, Object callback, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.source = source;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                Throwable error = (Throwable) value;
                MainActivity mainActivity = (MainActivity) this.owner;
                String text = (String) this.source;
                VpnCommand vpnCommand = (VpnCommand) this.callback;
                if (error != null) {
                    // Nothing is posted for a null error, and the result is Unit either way.
                    mainActivity.mainHandler.post(new ErrorRunnable(error, text, mainActivity, vpnCommand, (byte) 0));
                }
                return Unit.INSTANCE;
            default:
                kotlin.jvm.functions.Function1 failureHandler = (kotlin.jvm.functions.Function1) this.owner;
                PlatformViewHost platformViewHost = (PlatformViewHost) this.source;
                BinaryFunction undeliveredCallback = (BinaryFunction) this.callback;
                Throwable cause = (Throwable) value;
                // The failure handler runs before the channel is touched.
                failureHandler.invoke(cause);
                Channel channel = (Channel) platformViewHost.third;
                channel.c(cause, false);
                // Hand every element still left in the cancelled channel to the callback
                while (true) {
                    Object result = SharedHelpers.sharedState;
                    // Both longs are re-read with volatile reads on every pass of the outer loop.
                    long receiveIndex = UnsafeAccess.UNSAFE.getLongVolatile(channel, Channel.r);
                    long sendState = UnsafeAccess.UNSAFE.getLongVolatile(channel, Channel.t);
                    if (!channel.s(sendState, true)) {
                        // Slots are read only while receiveIndex is below the low 60 bits of
                        // sendState; otherwise result keeps the sharedState value read at the top
                        // of the pass.
                        if (receiveIndex < (sendState & 1152921504606846975L)) {
                            kotlinx.coroutines.internal.Symbol nullMarker = Constants.nullMarker;
                            BufferSegment segment = (BufferSegment) UnsafeAccess.UNSAFE.getObjectVolatile(channel, Channel.q);
                            while (true) {
                                if (channel.t()) {
                                    result = new Closed(channel.j());
                                    break;
                                }
                                long andIncrement = Channel.g.getAndIncrement(channel);
                                long segmentSize = Constants.SEGMENT_SIZE;
                                // The claimed index is split into a segment id and a slot, so with
                                // a segment size of 32, index 70 lands in segment 2, slot 6.
                                long segmentId = andIncrement / segmentSize;
                                int slot = (int) (andIncrement % segmentSize);
                                BufferSegment bufferSegment;
                                if (segment.id != segmentId) {
                                    bufferSegment = channel.g(segmentId, segment);
                                    if (bufferSegment == null) {
                                        // When no segment comes back for that id, the loop claims
                                        // a fresh index and tries again.
                                        continue;
                                    }
                                } else {
                                    bufferSegment = segment;
                                }
                                result = channel.D(bufferSegment, slot, andIncrement, nullMarker);
                                // A waiting marker ends the pass with sharedState, a retry marker
                                // keeps the found segment and claims again, the no-waiter marker
                                // goes to ThrowHelper, and any other value is taken as the
                                // received element.
                                if (result != Constants.waitingMarker) {
                                    if (result != Constants.retryMarker) {
                                        if (result != Constants.noWaiterMarker) {
                                            bufferSegment.clearPrev();
                                            break;
                                        }
                                        ThrowHelper.throwIllegalStateMessage("unexpected");
                                        result = null;
                                        break;
                                    } else {
                                        // On retry, clearPrev runs only when the claimed index is
                                        // below channel.o().
                                        if (andIncrement < channel.o()) {
                                            bufferSegment.clearPrev();
                                        }
                                        segment = bufferSegment;
                                    }
                                } else {
                                    // nullMarker is checked against Waiter to decide whether a
                                    // waiter is attached to this slot.
                                    Waiter waiter = (Object) nullMarker instanceof Waiter ? (Waiter) (Object) nullMarker : null;
                                    if (waiter != null) {
                                        waiter.attach(bufferSegment, slot);
                                    }
                                    channel.G(andIncrement);
                                    bufferSegment.onSlotCleaned();
                                    result = SharedHelpers.sharedState;
                                    break;
                                }
                            }
                        }
                    } else {
                        // When the check on sendState holds, the pass yields a Closed result built
                        // from channel.j() without reading any slot.
                        result = new Closed(channel.j());
                    }
                    // A failed result (ChannelState) ends the drain. Any other value is handed over
                    // and the loop polls again.
                    Object element = result instanceof ChannelState ? null : result;
                    if (element == null) {
                        return Unit.INSTANCE;
                    }
                    // Each element is handed over with the original cause, not a per-element
                    // error.
                    undeliveredCallback.invoke(element, cause);
                }
        }
    }
}
