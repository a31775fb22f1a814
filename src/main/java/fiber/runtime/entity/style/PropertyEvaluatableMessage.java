/*
 * Holds the compiled evaluators for a message's bundle, key, tokens and text, as built from a
 * message aspect or validation. All four are set once in the constructor and only read back
 * afterwards.
 */
package fiber.runtime.entity.style;

import fiber.runtime.entity.PropertyEvaluatable;

// The evaluators of a message's parts; each may be null
public class PropertyEvaluatableMessage {

    private final PropertyEvaluatable bundle;

    private final PropertyEvaluatable key;

    private final PropertyEvaluatable tokens;

    private final PropertyEvaluatable text;

    public PropertyEvaluatableMessage(PropertyEvaluatable bundle, PropertyEvaluatable key, PropertyEvaluatable tokens, PropertyEvaluatable text) {
        this.bundle = bundle;
        this.key = key;
        this.tokens = tokens;
        this.text = text;
    }

    public PropertyEvaluatable getBundle() {
        return bundle;
    }

    public PropertyEvaluatable getKey() {
        return key;
    }

    public PropertyEvaluatable getTokens() {
        return tokens;
    }

    public PropertyEvaluatable getText() {
        return text;
    }
}
