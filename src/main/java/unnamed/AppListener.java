package unnamed;

// told by AudioManager when a playing tune ends
public interface AppListener {

    /**
     * Called only when a tune plays to its end, never on stop or close.
     */
    void resumeSelection();
}
