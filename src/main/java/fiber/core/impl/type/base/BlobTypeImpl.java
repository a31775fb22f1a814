/*
 * Singleton blob type: the private constructor and eager static instance make getInstance return
 * one shared object.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.BlobType;
import fiber.core.impl.type.AbstractType;

public class BlobTypeImpl extends AbstractType implements BlobType {

    private static final BlobTypeImpl INSTANCE = new BlobTypeImpl();

    private BlobTypeImpl() {
        super("blob");
    }

    public static BlobTypeImpl getInstance() {
        return INSTANCE;
    }
}
