/*
 * Immutable row of schedule data for the today widget, compared and hashed over all seven string
 * fields. parseMinutes turns a start time such as "9:05" into minutes since midnight and returns
 * null for anything else. The widget factory and SlotFilter use that null to tell valid times from
 * invalid ones.
 */
package app.widget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import regex.RegexMatch;

import text.NumberParser;

/**
 * 今日课表小组件 - 时段行。
 */
public final class WidgetSlot {
    public final String start;
    public final String end;
    public final String time;
    public final String name;
    public final String sub;
    public final String color;
    public final String source;

    public WidgetSlot(String start, String end, String time, String name, String sub, String color, String source) {
        this.start = start;
        this.end = end;
        this.time = time;
        this.name = name;
        this.sub = sub;
        this.color = color;
        this.source = source;
    }

    /**
     * 解析 "HH:mm"（可带首尾空白）-> 当天分钟；显式 ^...$ 全匹配，非法形态返回 null。
     */
    public static Integer parseMinutes(String s) {
        // The pattern is compiled on every call; it requires one or two hour digits and exactly
        // two minute digits.
        Pattern re = Pattern.compile("^(\\d{1,2}):(\\d{2})$");
        // 去掉首尾空白（含 Unicode 空格字符）
        int from = 0;
        int to = s.length();
        // Both tests are needed: isWhitespace misses no-break spaces, which isSpaceChar catches.
        while (from < to && (Character.isWhitespace(s.charAt(from)) || Character.isSpaceChar(s.charAt(from)))) {
            from++;
        }
        while (to > from && (Character.isWhitespace(s.charAt(to - 1)) || Character.isSpaceChar(s.charAt(to - 1)))) {
            to--;
        }
        // A string made only of spaces trims to empty, fails the match and returns null; a null
        // argument throws at s.length().
        String t = s.substring(from, to);
        Matcher m = re.matcher(t);
        RegexMatch match = m.matches() ? new RegexMatch(m, t) : null;
        // For example " 9:05 " trims to "9:05" and gives 9 * 60 + 5 = 545.
        Integer matched = null;
        if (match != null) {
            Integer hh = NumberParser.parseInt(match.groupValues().get(1));
            if (hh != null) {
                Integer mm = NumberParser.parseInt(match.groupValues().get(2));
                // The regex alone accepts "24:00" or "9:60"; these bounds reject them, so results
                // range from 0 to 1439.
                if (mm != null && hh <= 23 && mm <= 59) matched = hh * 60 + mm;
            }
        }
        return matched;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WidgetSlot)) return false;
        WidgetSlot other = (WidgetSlot) o;
        return start.equals(other.start)
                && end.equals(other.end)
                && time.equals(other.time)
                && name.equals(other.name)
                && sub.equals(other.sub)
                && color.equals(other.color)
                && source.equals(other.source);
    }

    @Override
    public int hashCode() {
        // Fields are folded in equals order with multiplier 31, so equal slots hash equally; a
        // null field would throw.
        int h = start.hashCode();
        h = h * 31 + end.hashCode();
        h = h * 31 + time.hashCode();
        h = h * 31 + name.hashCode();
        h = h * 31 + sub.hashCode();
        h = h * 31 + color.hashCode();
        h = h * 31 + source.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "WidgetSlot(start=" + start + ", end=" + end + ", time=" + time + ", name=" + name + ", sub=" + sub
                + ", color=" + color + ", source=" + source + ")";
    }
}
