package unnamed;

/**
 * The fold steps of KeyedContext, chosen by kind: kind 0 appends an element to the text of a context
 * ("a, b"); kind 1 adds an element to a context, replacing any element with the same key.
 */
public final class ContextOperation implements BinaryFunction {
    public final byte kind;

    public ContextOperation(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object accumulated, Object value) {
        Element element = (Element) value;
        if (kind == 0) {
            String text = (String) accumulated;
            return text.isEmpty() ? element.toString() : text + ", " + element;
        }
        KeyedContext removed = ((KeyedContext) accumulated).minusKey(element.getKey());
        return removed == EmptyContext.INSTANCE ? element : new CombinedContext(element, removed);
    }
}
