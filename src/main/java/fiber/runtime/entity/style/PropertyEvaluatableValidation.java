/*
 * A message whose extra evaluator is the validation's own expression. The factory builds it from a
 * Validation alongside the inherited bundle, key, tokens and text.
 */
package fiber.runtime.entity.style;

import fiber.runtime.entity.PropertyEvaluatable;

public class PropertyEvaluatableValidation extends PropertyEvaluatableMessage {

    /**
     * May be null, like the message parts, when the validation has no expression.
     */
    private final PropertyEvaluatable validationExpression;

    public PropertyEvaluatableValidation(PropertyEvaluatable validationExpression, PropertyEvaluatable bundle, PropertyEvaluatable key,
                                         PropertyEvaluatable tokens, PropertyEvaluatable text) {
        super(bundle, key, tokens, text);
        this.validationExpression = validationExpression;
    }

    public PropertyEvaluatable getValidationExpression() {
        return validationExpression;
    }
}
