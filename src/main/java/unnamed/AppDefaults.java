/*
 * Holds the shared default Theme and Policy instances as static constants.
 */
package unnamed;

public abstract class AppDefaults {
   public static final Theme defaultTheme = Theme.INSTANCE;
   public static final Policy defaultPolicy;

   static {
      int none = Defaults.NONE;
      defaultPolicy = Policy.INSTANCE;
   }
}
