/*
 * Holds one JSON-coded message channel, "flutter/system" or "flutter/keyevent", depending on which
 * constructor builds it.
 */
package unnamed;

public final class SystemChannel {
   public final BasicMessageChannel channel;

   public SystemChannel(DartExecutor messenger) {
      this.channel = new BasicMessageChannel(messenger, "flutter/system", JsonMessageCodec.INSTANCE);
   }

   /**
    * The argument's static type picks this constructor over the other, and with it the channel
    * name.
    */
   public SystemChannel(BinaryMessenger keyHandler) {
      this.channel = new BasicMessageChannel(keyHandler, "flutter/keyevent", JsonMessageCodec.INSTANCE);
   }
}
