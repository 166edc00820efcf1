package unnamed;

import java.util.regex.Pattern;

/** A regular expression compiled once; matches() tests the whole input. */
public final class PatternMatcher {
    private final Pattern pattern;

    public PatternMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(CharSequence input) {
        return this.pattern.matcher(input).matches();
    }
}
