/*
 * Immutable value holding a card count, a low count, an unlimited count and a total text, compared
 * and hashed over all four fields.
 */
package app.widget;

/**
 * 余量小组件 - 摘要结构。
 */
public final class RemainSummary {
    public final String totalText;
    public final int cardCount;
    public final int lowCount;
    public final int unlimitedCount;

    public RemainSummary(int cardCount, int lowCount, int unlimitedCount, String totalText) {
        this.totalText = totalText;
        this.cardCount = cardCount;
        this.lowCount = lowCount;
        this.unlimitedCount = unlimitedCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemainSummary)) return false;
        RemainSummary other = (RemainSummary) o;
        // totalText must not be null here or in hashCode, or a NullPointerException is thrown.
        return totalText.equals(other.totalText)
                && cardCount == other.cardCount
                && lowCount == other.lowCount
                && unlimitedCount == other.unlimitedCount;
    }

    @Override
    public int hashCode() {
        // Fields are folded in the same order as equals, with multiplier 31, so equal summaries
        // hash equally; with all three counts zero the result is totalText.hashCode() * 29791.
        int h = totalText.hashCode();
        h = h * 31 + Integer.hashCode(cardCount);
        h = h * 31 + Integer.hashCode(lowCount);
        h = h * 31 + Integer.hashCode(unlimitedCount);
        return h;
    }

    @Override
    public String toString() {
        return "RemainSummary(totalText=" + totalText + ", cardCount=" + cardCount + ", lowCount=" + lowCount
                + ", unlimitedCount=" + unlimitedCount + ")";
    }
}
