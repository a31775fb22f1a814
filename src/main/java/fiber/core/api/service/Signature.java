/*
 * Counts parameters and gives each parameter's name by zero-based position.
 */
package fiber.core.api.service;

public interface Signature {

    int getArity();

    String getParameterName(int index);
}
