/*
 * A mutable counter, starting at 0, that ReplyTask kind 2 sends as its reply.
 */
package util;

/**
 * What one APK cleanup did: the number of files it deleted.
 */
public final class CleanupStats {

    public int count;
}
