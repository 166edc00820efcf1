package unnamed;

/** A registration that dispose undoes. */
public interface Handle {
    void dispose();
}
