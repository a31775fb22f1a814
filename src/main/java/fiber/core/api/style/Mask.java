/*
 * A formatting picture term plus an optional date, time or date-time kind.
 */
package fiber.core.api.style;

import fiber.core.api.term.Term;
import fiber.core.impl.style.MaskImpl;

public interface Mask {

    Term getPicture();

    MaskImpl.MaskDataType getMaskDataType();
}
