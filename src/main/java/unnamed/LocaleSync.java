/*
 * Bridges Android locale settings and a platform channel. The constructor installs a
 * ResourceHandler on the given channel. parseLocale turns a tag string into a Locale.
 * sendLocaleList flattens a Configuration's locales into one list and sends it as "setLocale"
 * through the channel's method channel.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Locale;

public final class LocaleSync {
  public final Context context;
  public final LocaleChannel channel;

  public LocaleSync(Context context, LocaleChannel channel) {
    ResourceHandler handler;
    handler = new ResourceHandler(9, this);
    this.context = context;
    this.channel = channel;
    channel.messageHandler = handler;
  }

  /**
   * Underscores become hyphens and the first part is the language. A four-character second part is
   * the script, and the next part of two or three characters is the region; any other parts are
   * dropped. For example, "zh_Hant_TW" gives zh, Hant, TW, and "en-US" gives en with region US.
   */
  public static Locale parseLocale(String languageTag) {
    Locale.Builder builder = new Locale.Builder();
    int i;
    String[] split = languageTag.replace('_', '-').split("-");
    builder.setLanguage(split[0]);
    i = 1;
    if (split.length > 1 && split[1].length() == 4) {
      builder.setScript(split[1]);
      i = 2;
    }
    if (split.length > i && split[i].length() >= 2 && split[i].length() <= 3) {
      builder.setRegion(split[i]);
    }
    return builder.build();
  }

  public final void sendLocaleList(Configuration config) {
    int i;
    ArrayList<Locale> arrayList = new ArrayList<>();
    LocaleList locales = config.getLocales();
    int size = locales.size();
    for (i = 0; i < size; ++i) {
      arrayList.add(locales.get(i));
    }
    // Holds four strings per locale, in the order language, country, script, variant, so the
    // receiver reads the flat list in groups of four.
    ArrayList localeData = new ArrayList();
    for (Locale local : arrayList) {
      local.getLanguage();
      local.getCountry();
      local.getVariant();
      localeData.add(local.getLanguage());
      localeData.add(local.getCountry());
      localeData.add(local.getScript());
      localeData.add(local.getVariant());
    }
    this.channel.methodChannel.invokeMethod("setLocale", localeData, null);
  }
}
