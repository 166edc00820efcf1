package unnamed;

/**
 * The type of EngineConfig.surface, which nothing reads.
 */
public final class EngineSurface {
}
