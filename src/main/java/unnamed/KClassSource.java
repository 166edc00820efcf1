package unnamed;

/** A Kotlin class or package object standing for a Java class. */
public interface KClassSource {
    Class getJClass();
}
