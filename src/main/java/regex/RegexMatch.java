/*
 * Wraps a matcher that has already matched and lists the text of each of its groups.
 */
package regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A successful match of a whole input.
 */
public final class RegexMatch {

    public final Matcher matcher;
    public final CharSequence input;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /**
     * The whole match at index 0, then each group in order; a group that took part in nothing is "".
     */
    public List<String> groupValues() {
        List<String> values = new ArrayList<>();
        // Runs up to and including groupCount because groupCount leaves out group 0; a pattern
        // with two groups yields three values.
        for (int i = 0; i <= matcher.groupCount(); i++) {
            String group = matcher.group(i);
            values.add(group != null ? group : "");
        }
        return values;
    }
}
