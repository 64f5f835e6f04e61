package unnamed;

public interface PathListener
{
    /**
     * When implemented by a class, allows objects to be notified that a path
     * selection has been made.
     *
     * @param path the selected path.
     */
    public void onPathSelected(String path);
}
