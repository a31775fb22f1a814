/*
 * A group of functions that are looked up by function name.
 */
package fiber.core.api.service;

public interface Service {

    Function getFunction(String name);
}
