package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * A merged handler selected by variant. Variant 9, owned by a LocaleSync, looks up the app's
 * string resources for the localization channel.
 */
public final class ResourceHandler {
    public final int variant;
    public final Object owner;

    public ResourceHandler(int variant, Object owner) {
        this.variant = variant;
        this.owner = owner;
    }

    /**
     * Returns the app's string resource named key, in the locale of localeTag when it is given,
     * or null when the app has no such string.
     */
    public String getStringResource(String key, String localeTag) {
        switch (this.variant) {
            case 9:
                Context context = ((LocaleSync) this.owner).context;
                Context localized = context;
                if (localeTag != null) {
                    Configuration config = new Configuration(context.getResources().getConfiguration());
                    config.setLocale(LocaleSync.parseLocale(localeTag));
                    localized = context.createConfigurationContext(config);
                }
                Resources resources = localized.getResources();
                int id = resources.getIdentifier(key, "string", context.getPackageName());
                return id != 0 ? resources.getString(id) : null;
            default:
                throw new IllegalStateException("Handler variant " + this.variant + " has no string resources");
        }
    }
}
