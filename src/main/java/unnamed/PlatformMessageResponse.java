/*
 * Sends one reply to a platform message back through FlutterJNI under the message's reply id. The
 * replied flag allows only one reply per instance.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlatformMessageResponse implements BinaryReply {
    public final AtomicBoolean replied = new AtomicBoolean(false);
    public final FlutterJNI flutterJni;
    public final int replyId;

    public PlatformMessageResponse(FlutterJNI flutterJni, int replyId) {
        this.flutterJni = flutterJni;
        this.replyId = replyId;
    }

    @Override
    public final void reply(ByteBuffer byteBuffer) {
        // getAndSet makes the first reply win even across threads. Any later reply, with or
        // without data, throws.
        if (!this.replied.getAndSet(true)) {
            if (byteBuffer == null) {
                this.flutterJni.invokePlatformMessageEmptyResponseCallback(this.replyId);
                return;
            }
            // The buffer's current position is passed as the third argument, so it must sit at the
            // end of the reply data.
            this.flutterJni.invokePlatformMessageResponseCallback(this.replyId, byteBuffer, byteBuffer.position());
            return;
        }
        ThrowHelper.throwIllegalState("Reply already submitted");
    }
}
