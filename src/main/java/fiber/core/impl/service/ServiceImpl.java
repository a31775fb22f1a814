/*
 * Service filled by chained addFunction calls; getFunction returns null for unknown names, and a
 * later add with the same name replaces the earlier function.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.service.Service;

import java.util.HashMap;
import java.util.Map;

public class ServiceImpl implements Service {

    private final Map<String, Function> functions = new HashMap<>();

    public ServiceImpl addFunction(String name, Function function) {
        functions.put(name, function);
        return this;
    }

    public Function getFunction(String name) {
        return functions.get(name);
    }
}
