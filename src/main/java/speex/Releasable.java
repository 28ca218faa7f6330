package speex;

/** Marks objects that release what they hold when no longer used. */
public interface Releasable {
}
