package fiber.runtime.proxy;

// A value object that reads and writes its own properties
public interface PropertyProxy {

    /**
     * Like PropertyUtility.getValue, minus the object argument: the proxy is the object.
     */
    Object getValue(String propertyName);

    void setValue(String propertyName, Object value);
}
