/*
 * Holds the evaluators built from one property's style, as the factory passes them in. The
 * validations list and the message map are stored and returned as given. Messages are looked up by
 * the aspect name they were registered under.
 */
package fiber.runtime.entity.style;

import fiber.runtime.entity.PropertyEvaluatable;

import java.util.List;
import java.util.Map;

// The evaluators of a property's style: validations, messages by name and masks (null when none)
public class PropertyEvaluatableStyle {

    private final List<PropertyEvaluatableValidation> validations;

    private final Map<String, PropertyEvaluatableMessage> messages;

    private final PropertyEvaluatable displayMask;

    private final PropertyEvaluatable editMask;

    public PropertyEvaluatableStyle(List<PropertyEvaluatableValidation> validations, Map<String, PropertyEvaluatableMessage> messages,
                                    PropertyEvaluatable displayMask, PropertyEvaluatable editMask) {
        this.validations = validations;
        this.messages = messages;
        this.displayMask = displayMask;
        this.editMask = editMask;
    }

    public List<PropertyEvaluatableValidation> getAllValidations() {
        return validations;
    }

    /**
     * Returns null for a name that has no aspect, because Map.get does.
     */
    public PropertyEvaluatableMessage getMessageEvaluator(String messageName) {
        return messages.get(messageName);
    }

    /**
     * Null when the style has no "display-mask" mask.
     */
    public PropertyEvaluatable getDisplayMask() {
        return displayMask;
    }

    public PropertyEvaluatable getEditMask() {
        return editMask;
    }
}
