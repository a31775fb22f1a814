package fiber.runtime.entity;

import java.util.HashSet;

// A generated evaluator of one expression of the model
public interface PropertyEvaluatable {

    Object evaluate(Object inValueObject, Object outValueObject, HashSet<String> populatedSet);
}
