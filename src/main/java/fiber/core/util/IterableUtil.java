/*
 * Static helpers over commons-collections15 for filtering and transforming. filter is lazy and
 * tests elements as they are iterated, while the two collection methods do all the work when
 * called.
 */
package fiber.core.util;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.IteratorUtils;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IterableUtil {

    private IterableUtil() {
    }

    // The elements are tested as the result is iterated
    public static <T> Iterable<T> filter(Iterable<T> iterable, Predicate<? super T> predicate) {
        return () -> IteratorUtils.filteredIterator(iterable.iterator(), predicate);
    }

    /**
     * Adds the elements that pass the test to a new ArrayList, keeping their iteration order.
     */
    public static <T> List<T> filterCollection(Collection<T> collection, Predicate<? super T> predicate) {
        return CollectionUtils.select(collection, predicate, new ArrayList<>());
    }

    /**
     * Applies the transformer to every element right away and returns the results in a new
     * collection.
     */
    public static <I, O> Collection<O> transformCollection(Collection<I> collection, Transformer<? super I, ? extends O> transformer) {
        return CollectionUtils.collect(collection, transformer);
    }
}
