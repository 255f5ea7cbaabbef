/*
 * Keeps keyed elements in a left-nested chain: each node holds one element and a left context, and
 * the innermost left is a single element. get checks the outermost element first and walks left,
 * fold visits the left side first, and minusKey rebuilds only the nodes outside a removed element.
 * equals compares element counts and then looks up every element of this chain in the other by
 * key, so chains holding the same keyed elements in a different order are equal, and hashCode is
 * order-independent to match.
 */
package unnamed;

import java.io.Serializable;

public final class CombinedContext implements KeyedContext, Serializable {
    public final KeyedContext left;
    public final Element element;

    public CombinedContext(Element element, KeyedContext left) {
        // Rejects a null left context with NullPointerException.
        left.getClass();
        this.left = left;
        this.element = element;
    }

    @Override // unnamed.KeyedContext
    public final Object fold(Object initialValue, BinaryFunction operation) {
        // Folds the left side first and applies operation to this element last, so elements reach
        // operation innermost first.
        return operation.invoke(this.left.fold(initialValue, operation), this.element);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof CombinedContext)) {
                return false;
            }
            CombinedContext other = (CombinedContext) obj;
            // Counts start at 2 because the node holds one element and the innermost left is
            // another; three nested nodes count 4.
            int otherSize = 2;
            CombinedContext otherNode = other;
            while (true) {
                KeyedContext left = otherNode.left;
                CombinedContext next = left instanceof CombinedContext ? (CombinedContext) left : null;
                if (next == null) {
                    break;
                }
                otherSize++;
                otherNode = next;
            }
            CombinedContext thisNode = this;
            int thisSize = 2;
            while (true) {
                KeyedContext left = thisNode.left;
                CombinedContext next = left instanceof CombinedContext ? (CombinedContext) left : null;
                if (next == null) {
                    break;
                }
                thisSize++;
                thisNode = next;
            }
            if (otherSize != thisSize) {
                return false;
            }
            CombinedContext node = this;
            while (true) {
                Element element = node.element;
                // A lookup miss, or a different element under the same key, ends the loop and
                // returns false.
                if (!SharedHelpers.bothNullOrEqual(other.get(element.getKey()), element)) {
                    break;
                }
                KeyedContext left = node.left;
                if (left instanceof CombinedContext) {
                    node = (CombinedContext) left;
                } else {
                    left.getClass();
                    // The innermost left is cast to Element, so any other context there throws
                    // ClassCastException.
                    Element last = (Element) left;
                    return SharedHelpers.bothNullOrEqual(other.get(last.getKey()), last);
                }
            }
            return false;
        }
        return true;
    }

    @Override // unnamed.KeyedContext
    public final KeyedContext plus(KeyedContext context) {
        context.getClass();
        // Adding the empty context returns this node unchanged.
        if (context == EmptyContext.INSTANCE) {
            return this;
        }
        // Otherwise the elements of context are folded onto this chain with a ContextOperation
        // built with byte 1.
        return (KeyedContext) context.fold(this, new ContextOperation((byte) 1));
    }

    @Override
    public final int hashCode() {
        // Sums to the hashes of all elements, matching equals in ignoring element order.
        return this.left.hashCode() + this.element.hashCode();
    }

    @Override // unnamed.KeyedContext
    public final Element get(ContextKey key) {
        CombinedContext node = this;
        key.getClass();
        while (true) {
            // Each element's own get decides a match; the first hit walking leftward wins, so an
            // outer element shadows an inner one with the same key.
            Element element = node.element.get(key);
            if (element != null) {
                return element;
            }
            KeyedContext left = node.left;
            if (!(left instanceof CombinedContext)) {
                return left.get(key);
            }
            node = (CombinedContext) left;
        }
    }

    @Override // unnamed.KeyedContext
    public final KeyedContext minusKey(ContextKey key) {
        key.getClass();
        Element element = this.element;
        Element matchedElement = element.get(key);
        KeyedContext leftContext = this.left;
        // When this node's element matches, the left context is returned as is, dropping only this
        // element.
        if (matchedElement != null) {
            return leftContext;
        }
        KeyedContext minusKey = leftContext.minusKey(key);
        // An unchanged left side means the key is absent there, so this node is reused without
        // allocating.
        if (minusKey == leftContext) {
            return this;
        }
        if (minusKey == EmptyContext.INSTANCE) {
            // When removal leaves the left side empty, the lone element is returned instead of a
            // node around the empty context.
            return element;
        }
        return new CombinedContext(element, minusKey);
    }

    @Override
    public final String toString() {
        // Folds every element into a string starting from an empty string and wraps the result in
        // square brackets.
        return "[" + ((String) fold("", new ContextOperation((byte) 0))) + "]";
    }
}
