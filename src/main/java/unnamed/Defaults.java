package unnamed;

public abstract class Defaults extends BaseDefaults {
    public static final int NONE = 0;
}
