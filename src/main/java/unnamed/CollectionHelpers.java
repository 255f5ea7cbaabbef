/*
 * Static forwarders that give Java callers Kotlin's list and set operations. joinToString fills in
 * defaults itself, while joinToSet and appendCopy simply call toSet and plus. combine and
 * sizeOrDefault are worked out here rather than forwarded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin's collection extensions, callable from Java; each hands on to kotlin.collections.CollectionsKt.
 * The arguments of joinToString that are null take Kotlin's defaults; the trailing int is the
 * caller's mask of defaulted arguments and changes nothing here.
 */
public abstract class CollectionHelpers {

    public static <T> String joinToString(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int defaults) {
        // A limit of -1 means no truncation, so "..." never appears. For example, [1, 2] with
        // every optional argument null gives "1, 2".
        return CollectionsKt.joinToString(items, separator == null ? ", " : separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, "...", transform);
    }

    public static <T> List<T> listOf(T[] items) {
        return CollectionsKt.listOf(items);
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    public static <T> Set<T> joinToSet(Iterable<? extends T> items) {
        return toSet(items);
    }

    /**
     * Throws NoSuchElementException when the iterable is empty.
     */
    public static <T> T first(Iterable<? extends T> items) {
        return CollectionsKt.first(items);
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public static <T> T firstOrNull(List<? extends T> items) {
        return CollectionsKt.firstOrNull(items);
    }

    /**
     * Throws NoSuchElementException on an empty list and IllegalArgumentException when there is
     * more than one element.
     */
    public static <T> T single(List<? extends T> items) {
        return CollectionsKt.single(items);
    }

    /**
     * A negative count throws IllegalArgumentException, and a count above the size returns every
     * element.
     */
    public static <T> List<T> take(int count, Iterable<? extends T> items) {
        return CollectionsKt.take(items, count);
    }

    public static <T> List<T> takeLast(int count, List<? extends T> items) {
        return CollectionsKt.takeLast(items, count);
    }

    public static <T> List<T> distinct(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static <T> List<T> plus(Collection<? extends T> items, T element) {
        return CollectionsKt.plus(items, element);
    }

    public static <T> List<T> plus(Collection<? extends T> items, Iterable<? extends T> elements) {
        return CollectionsKt.plus(items, elements);
    }

    public static <T> List<T> appendCopy(Collection<? extends T> items, T element) {
        return plus(items, element);
    }

    /** A new ArrayList holding both lists in order. */
    public static <T> ArrayList<T> combine(Collection<? extends T> first, Collection<? extends T> second) {
        // The capacity is sized for both lists, so neither addAll has to grow the array. A null
        // argument throws NullPointerException here.
        ArrayList<T> all = new ArrayList<>(first.size() + second.size());
        all.addAll(first);
        all.addAll(second);
        return all;
    }

    /** The iterable's size when it is a Collection, else 10 (a capacity hint). */
    public static int sizeOrDefault(Iterable<?> items) {
        // For example, a three-element list gives 3, while an Iterable that is not a Collection
        // gives 10.
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    public static void throwIndexOverflow() {
        // Throws ArithmeticException to report an index that ran past Int.MAX_VALUE, so it never
        // returns normally.
        CollectionsKt.throwIndexOverflow();
    }
}
