/*
 * Presentation and validation settings of a property: validation rules, named message aspects and
 * masks chosen by a mask type string.
 */
package fiber.core.api.style;

import java.util.Collection;
import java.util.Map;

public interface Style {

    Collection<Validation> getValidations();

    MessageAspect getMessageAspect(String name);

    Map<String, MessageAspect> getMessageAspects();

    Mask getDisplayMask();

    // "display-mask" or "edit-mask"
    Mask getMaskByType(String maskType);
}
