/*
 * Mask holding a picture term and the date/time kind it formats, both fixed at construction.
 */
package fiber.core.impl.style;

import fiber.core.api.style.Mask;
import fiber.core.api.term.Term;

public class MaskImpl implements Mask {

    public enum MaskDataType { DATE, TIME, DATETIME }

    /**
     * The mask pattern, kept as a term rather than a plain string.
     */
    private final Term picture;

    private final MaskDataType maskDataType;

    // maskDataType is null for a mask of numbers or text
    public MaskImpl(Term picture, MaskDataType maskDataType) {
        this.picture = picture;
        this.maskDataType = maskDataType;
    }

    public Term getPicture() {
        return picture;
    }

    public MaskDataType getMaskDataType() {
        return maskDataType;
    }
}
