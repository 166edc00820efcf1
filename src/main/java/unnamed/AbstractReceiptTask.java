/*
 * Declares an abstract subclass of BaseTask that adds no members.
 */
package unnamed;

public abstract class AbstractReceiptTask extends BaseTask {
}
