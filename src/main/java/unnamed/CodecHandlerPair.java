/*
 * Holds one ChannelCodec and one ResourceHandler together as a public, final-field pair.
 */
package unnamed;

public final class CodecHandlerPair {
    public final ChannelCodec codec;
    public final ResourceHandler handler;

    public CodecHandlerPair(ChannelCodec codec, ResourceHandler handler) {
        this.codec = codec;
        this.handler = handler;
    }
}
