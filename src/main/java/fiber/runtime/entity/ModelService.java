package fiber.runtime.entity;

import java.util.Map;

// The implementation of one service of the model; arguments by parameter name
public interface ModelService {

    Object evaluate(String functionName, Map<String, Object> arguments);
}
