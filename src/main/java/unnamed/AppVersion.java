/*
 * Holds a version as major, minor and patch numbers plus a prerelease suffix, and orders versions
 * by a BigInteger sort key that is computed lazily. toString joins the numbers with dots and adds
 * "-suffix" only when the suffix is not blank, so (1, 2, 3, "rc1") prints 1.2.3-rc1. equals and
 * hashCode use only the three numbers, so two versions that differ only in prerelease are equal.
 */
package unnamed;

import java.math.BigInteger;

public final class AppVersion implements Comparable {
    public static final AppVersion BASELINE;

    public final int major;
    public final int minor;
    public final int patch;
    public final String prerelease;
    /**
     * Wraps a ReflectionProbe bound to this instance; compareTo reads its value as a BigInteger.
     */
    public final SynchronizedLazy sortKey;

    static {
        new AppVersion(0, 0, 0, "");
        BASELINE = new AppVersion(0, 1, 0, "");
        new AppVersion(1, 0, 0, "");
    }

    public AppVersion(int major, int minor, int patch, String prerelease) {

        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.prerelease = prerelease;

        var keyCalculator = new ReflectionProbe(1, this);

        this.sortKey = new SynchronizedLazy(keyCalculator);

    }

    @Override
    public final int compareTo(Object object) {
        var other = (AppVersion) object;
        // getClass on each key works as a null check, so a key that computes to null throws
        // NullPointerException before any comparison.
        Object first = ((BigInteger) this.sortKey.getValue());
        first.getClass();
        BigInteger value = (BigInteger) first;
        Object second = ((BigInteger) other.sortKey.getValue());
        second.getClass();
        return value.compareTo((BigInteger) second);
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof AppVersion)) {
            return false;
        }
        var other = (AppVersion) object;
        return this.major == other.major && this.minor == other.minor && this.patch == other.patch;
    }

    @Override
    public final int hashCode() {
        // For 1.2.3 this is ((527 + 1) * 31 + 2) * 31 + 3 = 507473.
        return (((((527 + this.major) * 31) + this.minor) * 31) + this.patch);
    }

    @Override
    public final String toString() {

        String identifier;

        if (!HeaderParser.isBlank(this.prerelease))
            identifier = "-".concat(this.prerelease);
        else
            identifier = "";

        return this.major + "." + this.minor + "." + this.patch + identifier;

    }

}
