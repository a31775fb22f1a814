/*
 * Style filled by chained add calls: validations in a list, message aspects by name, and masks by
 * mask type string. Getters hand out the internal list and map themselves, so callers see later
 * additions, and changes they make alter the style.
 */
package fiber.core.impl.style;

import fiber.core.api.style.Mask;
import fiber.core.api.style.MessageAspect;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StyleImpl implements Style {

    /**
     * Keeps add order and duplicates.
     */
    private final List<Validation> validations = new ArrayList<>();

    /**
     * A later aspect with the same name replaces the earlier one.
     */
    private final Map<String, MessageAspect> messageAspects = new HashMap<>();

    private final Map<String, Mask> masks = new HashMap<>();

    public StyleImpl addValidation(Validation validation) {
        validations.add(validation);
        return this;
    }

    public StyleImpl addMessageAspect(String name, MessageAspect messageAspect) {
        messageAspects.put(name, messageAspect);
        return this;
    }

    // maskType is "display-mask" or "edit-mask"
    public StyleImpl addMask(String maskType, Mask mask) {
        masks.put(maskType, mask);
        return this;
    }

    public Collection<Validation> getValidations() {
        return validations;
    }

    public MessageAspect getMessageAspect(String name) {
        return messageAspects.get(name);
    }

    public Map<String, MessageAspect> getMessageAspects() {
        return messageAspects;
    }

    public Mask getDisplayMask() {
        // Same as getMaskByType with "display-mask"; null if none was added.
        return masks.get("display-mask");
    }

    public Mask getMaskByType(String maskType) {
        return masks.get(maskType);
    }
}
