/*
 * Takes text messages at three severity levels: error, warning and info.
 */
package fiber.core.api;

public interface BuildContext {

    void error(String message);

    void warn(String message);

    void info(String message);
}
