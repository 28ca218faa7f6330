package speex;

/** State of a Speex codec that an LspConverter can work on. */
public interface SpeexState {
}
