/*
 * Holds one scheduled task's time, handler, listener and claim owner; started and cancelled are
 * mutable flags, cancelled volatile so writes are seen across threads.
 */
package unnamed;

public final class ScheduledTask {
   public final VpnServiceAction claimOwner;
   public final ScheduleHandler handler;
   public final ScheduleListener listener;
   public boolean started;
   public final long timeMillis;
   public volatile boolean cancelled;

   public ScheduledTask(long timeMillis, ScheduleHandler handler, ScheduleListener listener, VpnServiceAction claimOwner) {
      this.timeMillis = timeMillis;
      this.handler = handler;
      this.listener = listener;
      this.claimOwner = claimOwner;
   }
}
