package unnamed;

/**
 * Each constructor binds channel to a different name: "flutter/system" or "flutter/keyevent".
 */
public final class dc {
   public final o0 channel;

   public dc(i4 messenger) {
      this.channel = new o0(messenger, "flutter/system", JsonMessageCodec.INSTANCE);
   }

   public dc(BinaryMessenger keyHandler) {
      this.channel = new o0(keyHandler, "flutter/keyevent", JsonMessageCodec.INSTANCE);
   }
}
