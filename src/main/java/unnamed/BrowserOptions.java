/*
 * Immutable value holding a single showTitle flag, with equality, hashing and text form all
 * derived from that flag through BaseTask helpers.
 */
package unnamed;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public final boolean equals(Object obj) {
        // Null and any object of another class return false before the identity check is reached.
        if (obj == null || !obj.getClass().equals(BrowserOptions.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return BaseTask.equal(this.showTitle, ((BrowserOptions) obj).showTitle);
    }

    @Override
    public final int hashCode() {
        return BaseTask.hashOf(this.showTitle) + (BrowserOptions.class.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "BrowserOptions(showTitle=" + this.showTitle + ')';
    }
}
