package unnamed;

/**
 * Receives the two answers of a yes/no dialog (AlertForm): onBegin for yes, onEnd for no.
 */
public interface Callback {
    public void onBegin();

    public void onEnd();
}
