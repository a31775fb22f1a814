/*
 * Joins strings with a separator, reading them directly from an iterator.
 */
package fiber.core.util;

import java.util.Iterator;

public final class StringUtils {

    private StringUtils() {
    }

    public static String join(Iterator<String> iterator, String separator) {
        // The lambda hands back the same iterator, so joining uses it up and a second call yields
        // an empty string.
        return String.join(separator, (Iterable<String>) () -> iterator);
    }
}
