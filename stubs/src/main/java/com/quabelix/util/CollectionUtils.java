// Stand-in for the maker's shared framework (not the original): small array and list conversions.
package com.quabelix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Static helpers to convert arrays and lists.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Applies a function to every array item.
     * @param <T> type of the items
     * @param <R> type of the results
     * @param function the conversion
     * @param items the array to convert
     * @return a new mutable list with one result per item, in the array order
     */
    @SafeVarargs
    public static <T, R> List<R> convert(Function<? super T, ? extends R> function, T... items) {
        List<R> result = new ArrayList<>(items.length);
        for (T item : items) {
            result.add(function.apply(item));
        }
        return result;
    }

    /**
     * Appends the items of one array to another.
     * @param <T> type of the items
     * @param array the first items
     * @param added the items to add after them
     * @return a new array of the type of <code>array</code>
     */
    public static <T> T[] addToArray(T[] array, T[] added) {
        T[] result = Arrays.copyOf(array, array.length + added.length);
        System.arraycopy(added, 0, result, array.length, added.length);
        return result;
    }

    /**
     * Applies a function to every list item, leaving out the items whose conversion gives
     * <code>null</code> or throws an exception.
     * @param <T> type of the items
     * @param <R> type of the results
     * @param items the list to convert
     * @param function the conversion
     * @return a new mutable list of the results, in the list order
     */
    public static <T, R> List<R> safeConvert(List<T> items, Function<? super T, ? extends R> function) {
        List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            try {
                R converted = function.apply(item);
                if (converted != null) {
                    result.add(converted);
                }
            } catch (RuntimeException e) {
                // The item is left out
            }
        }
        return result;
    }
}
