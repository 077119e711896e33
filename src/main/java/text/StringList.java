package text;

import java.util.ArrayList;

/**
 * A list of strings, such as the groups of a regex match.
 */
public final class StringList extends ArrayList<String> {
}
