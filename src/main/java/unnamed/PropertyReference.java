/*
 * Property reference identified by owner, name, JVM signature and bound receiver. equals compares
 * those four against another PropertyReference, or lets a different ReflectableProperty compare
 * itself with this one's reflected form. getReflected computes that form once through
 * computeReflected and caches it in the inherited reflected field; the constructor fixes
 * useSelfAsReflection to false, so that cache path is always taken.
 */
package unnamed;

public abstract class PropertyReference extends ReferenceBase implements ReflectableProperty {
   public final boolean useSelfAsReflection;

   public PropertyReference(Object receiver, Class ownerClass, String name, String signature) {
      super(receiver, ownerClass, name, signature, true);
      this.useSelfAsReflection = false;
   }

   @Override
   public final boolean equals(Object other) {
      if (other != this) {
         if (other instanceof PropertyReference) {
            ReferenceBase reference = (PropertyReference)other;
            if (this.getOwner().equals(reference.getOwner()) && this.name.equals(reference.name) && this.signature.equals(reference.signature) && SharedHelpers.bothNullOrEqual(this.receiver, reference.receiver)) {
               return true;
            }
         } else if (other instanceof ReflectableProperty) {
            return other.equals(this.getReflected());
         }

         return false;
      } else {
         return true;
      }
   }

   public final ReflectedReference getReflected() {
      if (this.useSelfAsReflection) {
         return this;
      } else {
         ReflectedReference cached = this.reflected;
         ReflectedReference reflected = cached;
         if (cached == null) {
            reflected = this.computeReflected();
            this.reflected = reflected;
         }

         return reflected;
      }
   }

   @Override
   public final int hashCode() {
      int ownerHash = this.getOwner().hashCode();
      return this.signature.hashCode() + ResultUtils.combineHash(this.name, ownerHash * 31, 31);
   }

   @Override
   public final String toString() {
      ReflectedReference reflected = this.getReflected();
      // When the reflected form is this object itself, a fixed text naming the property is shown
      // instead, e.g. "property size (Kotlin reflection is not available)".
      return reflected != this ? reflected.toString() : ResultUtils.appendMessage(new StringBuilder("property "), this.name, " (Kotlin reflection is not available)");
   }
}
