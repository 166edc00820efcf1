package unnamed;

/**
 * Marks the codec held in a CodecHandlerPair.
 */
public interface ChannelCodec {
}
