package unnamed;

import com.zenratix.client.Visto;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Browses the file system through FileConnection: the roots first, then one directory at a time.
 * In file mode the folders and the files of the given media type are listed; an image opens in a
 * PathImageCanvas and audio or video in a VideoPlayerForm, both with an Attach command, and any
 * other file goes straight to the listener. In folder mode only folders are listed, and Select
 * hands the listed folder to the listener. Back at the roots hands over null.
 */
public final class PathBrowser extends BaseListForm implements CommandListener
{
    /** Notified of the chosen path, or of null when browsing ends without a choice. */
    public PathListener pathListener = null;

    private Integer mediaType = null;
    private boolean folderMode = false;
    /** URL of the listed directory, ending in '/', or null while the roots are listed. */
    private String currentPath = null;
    /** Names of the listed entries, as FileConnection gives them; folders end in '/'. */
    private Vector names = new Vector();

    private static final Command browseCommand = new Command(AppStrings.openLabel, Command.SCREEN, 1);
    private static final Command chooseCommand = new Command(AppStrings.selectLabel, Command.OK, 2);
    private static final Command returnCommand = new Command(AppStrings.backLabel, Command.BACK, 3);

    /**
     * @param listener the screen that receives the chosen path.
     * @param mediaType one of the MediaTypes.TYPE_* constants, the files to list.
     * @param folderMode true to choose a folder instead of a file.
     */
    public PathBrowser(PathListener listener, Integer mediaType, boolean folderMode)
    {
        super();
        this.pathListener = listener;
        this.mediaType = mediaType;
        this.folderMode = folderMode;
        setImages(MediaTypes.getIcons());
        addCommand(browseCommand);
        if (folderMode)
        {
            addCommand(chooseCommand);
        }
        addCommand(returnCommand);
        setCommandListener(this);
        list(null);
        super.loaded = true;
    }

    /**
     * Sets this screen as the current screen.
     */
    public final void show()
    {
        Visto.getInstance();
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Selects the previous image file of the listed directory.
     *
     * @return its URL, or null if there is none before the selection.
     */
    public final String previousPath()
    {
        return stepImage(-1);
    }

    /**
     * Selects the next image file of the listed directory.
     *
     * @return its URL, or null if there is none after the selection.
     */
    public final String nextPath()
    {
        return stepImage(1);
    }

    private String stepImage(int step)
    {
        if (null == this.currentPath)
        {
            return null;
        }
        for (int i = currentIndex + step; i >= 0 && i < this.names.size(); i += step)
        {
            String name = (String)this.names.elementAt(i);
            if (MediaTypes.matchesType(name, MediaTypes.TYPE_IMAGE))
            {
                selectIndex(i);
                return this.currentPath + name;
            }
        }
        return null;
    }

    // lists the roots (path null) or a directory, keeping folders and the files of mediaType
    private void list(String path)
    {
        this.names.removeAllElements();
        FileConnection conn = null;
        try
        {
            Enumeration e = null;
            if (null == path)
            {
                e = FileSystemRegistry.listRoots();
            }
            else
            {
                conn = (FileConnection)Connector.open(path, Connector.READ);
                e = conn.list();
            }
            while (e.hasMoreElements())
            {
                String name = (String)e.nextElement();
                if (null == path && !name.endsWith("/"))
                {
                    name += "/";
                }
                if (MediaTypes.matchesType(name, MediaTypes.TYPE_FOLDER)
                    || (!this.folderMode && MediaTypes.matchesType(name, this.mediaType)))
                {
                    this.names.addElement(name);
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
        finally
        {
            if (null != conn)
            {
                try
                {
                    conn.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
        this.currentPath = path;
        rebuildItems();
    }

    /**
     * Builds the rows from the listed names.
     */
    public final void rebuildItems()
    {
        if (null == this.currentPath)
        {
            setTitle(AppStrings.browserLabel);
        }
        else
        {
            setTitle(this.currentPath.substring("file:///".length()));
        }
        ListRow[] items = null;
        if (this.names.size() > 0)
        {
            items = new ListRow[this.names.size()];
            for (int i = 0; i < items.length; i++)
            {
                String name = (String)this.names.elementAt(i);
                items[i] = new ListRow(name, null, null,
                    MediaTypes.getIcon(MediaTypes.getMediaType(name)));
            }
        }
        setItems(items, true, true);
        selectIndex(0);
        repaint();
    }

    // URL of the selected row, or null if nothing is selected
    private String selectedUrl()
    {
        if (currentIndex < 0 || currentIndex >= this.names.size())
        {
            return null;
        }
        String base = (null == this.currentPath) ? "file:///" : this.currentPath;
        return base + (String)this.names.elementAt(currentIndex);
    }

    // URL of the directory above the listed one, or null for the roots
    private String parentPath()
    {
        String path = this.currentPath.substring(0, this.currentPath.length() - 1);
        path = path.substring(0, path.lastIndexOf('/') + 1);
        if (path.equals("file:///"))
        {
            return null;
        }
        return path;
    }

    // opens the selected folder, previews the selected media file or hands over another file
    private void open()
    {
        String url = selectedUrl();
        if (null == url)
        {
            return;
        }
        if (MediaTypes.matchesType(url, MediaTypes.TYPE_FOLDER))
        {
            list(url);
        }
        else if (MediaTypes.matchesType(url, MediaTypes.TYPE_IMAGE))
        {
            new PathImageCanvas(url, this, true).show();
        }
        else if (MediaTypes.matchesType(url, MediaTypes.TYPE_AUDIO)
            || MediaTypes.matchesType(url, MediaTypes.TYPE_VIDEO))
        {
            new VideoPlayerForm(url, this, true).show();
        }
        else if (null != this.pathListener)
        {
            this.pathListener.onPathSelected(url);
        }
    }

    /**
     * Called by the framework to indicate that a command was selected. Do not call directly.
     *
     * @param c the command selected.
     * @param d this screen.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == returnCommand)
        {
            if (null != this.currentPath)
            {
                list(parentPath());
            }
            else if (null != this.pathListener)
            {
                this.pathListener.onPathSelected(null);
            }
        }
        else if (c == chooseCommand)
        {
            // at the roots the selected root is chosen
            String path = (null != this.currentPath) ? this.currentPath : selectedUrl();
            if ((null != path) && (null != this.pathListener))
            {
                this.pathListener.onPathSelected(path);
            }
        }
        else if (c == browseCommand || c == openCommand)
        {
            open();
        }
    }
}
