package unnamed;

/**
 * The visitor parameter of ProfileInstallerCodec.onNodeInfo, which ignores it.
 */
public interface NodeVisitor {
}
