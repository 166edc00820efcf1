package unnamed;

/**
 * Each constructor binds channel to a different name: "flutter/system" or "flutter/keyevent".
 */
public final class dc {
   public final o0 channel;

   public dc(i4 messenger) {
      this.channel = new o0(messenger, "flutter/system", mb.a);
   }

   public dc(KeyHandler keyHandler) {
      this.channel = new o0(keyHandler, "flutter/keyevent", mb.a);
   }
}
