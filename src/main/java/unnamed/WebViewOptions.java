/*
 * Holds two WebView flags and a header map, with equals, hashCode and toString built from all
 * three fields.
 */
package unnamed;

import java.util.Map;

public final class WebViewOptions {
    public final boolean enableJavaScript;
    public final boolean enableDomStorage;
    public final Map headers;

    public WebViewOptions(boolean enableJavaScript, boolean enableDomStorage, Map headers) {
        this.enableJavaScript = enableJavaScript;
        this.enableDomStorage = enableDomStorage;
        this.headers = headers;
    }

    public final boolean equals(Object obj) {
        // Only an object of exactly this class can be equal; the null check comes first so
        // getClass is never called on null.
        if (obj == null || !obj.getClass().equals(WebViewOptions.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        WebViewOptions settings = (WebViewOptions) obj;
        return BaseTask.equal(this.enableJavaScript, settings.enableJavaScript) && BaseTask.equal(this.enableDomStorage, settings.enableDomStorage) && BaseTask.equal(this.headers, settings.headers);
    }

    public final int hashCode() {
        // Starts from the class's hash and folds in each field with multiplier 31, over the same
        // three fields that equals compares.
        return (((((WebViewOptions.class.hashCode() * 31) + BaseTask.hashOf(this.enableJavaScript)) * 31) + BaseTask.hashOf(this.enableDomStorage)) * 31) + BaseTask.hashOf(this.headers);
    }

    public final String toString() {
        return "WebViewOptions(enableJavaScript=" + this.enableJavaScript + ", enableDomStorage=" + this.enableDomStorage + ", headers=" + this.headers + ")";
    }
}
