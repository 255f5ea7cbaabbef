/*
 * Channel state meaning closed, with an optional cause. Two instances are equal when their causes
 * are both null or equal, and the hash is the cause's hash or zero, so equal states always hash
 * alike.
 */
package unnamed;

public final class Closed extends ChannelState {
   public final Throwable cause;

   public Closed(Throwable cause) {
      this.cause = cause;
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof Closed) {
         Throwable otherCause = ((Closed)other).cause;
         if (SharedHelpers.bothNullOrEqual(this.cause, otherCause)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      Throwable cause = this.cause;
      int hash;
      if (cause != null) {
         hash = cause.hashCode();
      } else {
         hash = 0;
      }

      return hash;
   }

   @Override
   public final String toString() {
      return "Closed(" + this.cause + ")";
   }
}
