package unnamed;

/**
 * Listens for one type of EventLog event; EventLog.dispatch hands the selected event on.
 */
public interface EventListener {
    public void onEvent(ActionEvent event);
}
