package fiber.runtime.entity;

import fiber.core.api.Model;
import fiber.runtime.property.PropertyUtility;

import java.util.Map;

// Implements the functions of every service that has no implementation of its own
public interface AllModelServices {

    /**
     * The service is named on each call, since one object answers for all of them.
     */
    Object evaluate(Model model, String serviceName, String functionName, Map<String, Object> arguments, PropertyUtility propertyUtil);
}
