/*
 * Builds a SpannableString from text, range spans, a URL and a language tag. It applies the listed
 * range spans first, then a link and a locale that each cover the whole text. Two smaller helpers
 * locate the flutter library file and pass formatted messages on.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class StyledText {
   public Serializable text;
   public Object language;
   public Object url;
   public Object spans;

   public final SpannableString buildSpannable() {
      // A null text yields null, and no other field is read.
      if ((String)this.text == null) {
         return null;
      } else {
         SpannableString spannable = new SpannableString((String)this.text);
         List spanList = (List)this.spans;
         if (spanList != null) {
            Iterator iterator = spanList.iterator();

            while(iterator.hasNext()) {
               Span span = (Span)iterator.next();
               // Dispatches on the enum's declaration order: ordinal 0 adds a verbatim TtsSpan,
               // ordinal 1 adds a LocaleSpan built from the span's tag, and any other ordinal is
               // ignored. Reordering the enum changes this mapping.
               switch (span.type.ordinal()) {
                  case 0:
                     TtsSpan ttsSpan = (new TtsSpan.Builder("android.type.verbatim")).build();
                     // start and end must lie within the text, or setSpan throws
                     // IndexOutOfBoundsException.
                     spannable.setSpan(ttsSpan, span.start, span.end, 0);
                     break;
                  case 1:
                     Locale locale = Locale.forLanguageTag(((LocaleSpanData)span).localeTag);
                     spannable.setSpan(new LocaleSpan(locale), span.start, span.end, 0);
               }
            }
         }

         String urlText = (String)this.url;
         if (urlText != null) {
            // An empty URL or language tag is skipped. Non-empty ones span 0 to the text length,
            // for example 0 to 2 for "Hi".
            if (!urlText.isEmpty()) {
               URLSpan urlSpan = new URLSpan((String)this.url);
               spannable.setSpan(urlSpan, 0, ((String)this.text).length(), 0);
            }
         }

         String languageTag = (String)this.language;
         if (languageTag != null) {
            if (!languageTag.isEmpty()) {
               Locale languageLocale = Locale.forLanguageTag((String)this.language);
               spannable.setSpan(new LocaleSpan(languageLocale), 0, ((String)this.text).length(), 0);
            }
         }

         return spannable;
      }
   }

   public final File getLibraryFile(Context context) {
      // Throws NullPointerException when language is null, before any file is built.
      this.language.getClass();
      String libraryName = System.mapLibraryName("flutter");
      // getDir creates the private "lib" directory when missing; the library name is the platform
      // form, such as "libflutter.so".
      return new File(context.getDir("lib", 0), libraryName);
   }

   public final void logFormatted(String format, Object... args) {
      // Locale.US keeps number formatting independent of the device locale; the message is passed
      // on only when spans is non-null.
      String message = String.format(Locale.US, format, args);
      if (this.spans != null) {
         FlutterJNI.a(message);
      }

   }
}
