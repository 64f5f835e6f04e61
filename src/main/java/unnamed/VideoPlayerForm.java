package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * A simple form for playing video from a given FILE path.
 */
public final class VideoPlayerForm extends Form implements CommandListener
{
    private Displayable returnScreen = null;
    private Player player = null;
    private String path = null;
    private static Command attachCommand =
        new Command(AppStrings.attachLabel, Command.OK, 1);
    private static Command backCommand =
        new Command(AppStrings.backLabel, Command.BACK, 2);

    /**
     * Creates a new player to play the file specified by path.
     *
     * @param path the path to the media file to be played.
     * @param previous the previous screen to end to.
     * @param withAction true to include an action command that can be used to
     * mark a selection, false otherwise.
     */
    public VideoPlayerForm(String path, PathBrowser previous, boolean withAction)
    {
        super("Visto");
        this.path = path;
        if (null != previous)
        {
            this.returnScreen = previous;
        }
        else
        {
            this.returnScreen = Visto.myDisplay.getCurrent();
        }
        this.addCommand(backCommand);
        if (withAction)
        {
            this.addCommand(attachCommand);
        }
        else
        {
            this.removeCommand(attachCommand);
        }
        this.setCommandListener(this);
        play();
    }

    /**
     * Sets this screen as the current screen.
     */
    public final void show()
    {
        Visto.myDisplay.setCurrent(this);
    }

    /**
     * Called by the framework to indicate that a command was selected. Do not
     * call directly.
     *
     * @param c the command selected.
     * @param d this screen.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            // stop player if necessary and return to the previous screen
            stopPlayer();
            Visto.getInstance();
        }
        else if (c == attachCommand)
        {
            // stop player if necessary and notify the path listener
            stopPlayer();
            if (this.returnScreen instanceof PathBrowser)
            {
                PathBrowser browser = (PathBrowser)this.returnScreen;
                if (null != browser.pathListener)
                {
                    browser.pathListener.onPathSelected(this.path);
                }
                return;
            }
        }
        else
        {
            return;
        }
        Visto.myDisplay.setCurrent(this.returnScreen);
    }

    private void play()
    {
        deleteAll();
        stopPlayer();
        try
        {
            FileConnection conn = (FileConnection)Connector.open(this.path);
            player = Manager.createPlayer(conn.openDataInputStream(), MediaTypes.getMimeType(this.path));
            player.realize();
            append(new StringItem("File: ", this.path.substring(this.path.lastIndexOf('/') + 1)));
            append(new StringItem("Status: ", "running..."));
            VideoControl vc = (VideoControl)player.getControl("VideoControl");
            if (vc != null)
            {
                append((Item)vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            }
            player.prefetch();
            player.start();
        }
        catch (OutOfMemoryError oom)
        {
            stopPlayer();
            deleteAll();
            append(new StringItem("File: ", this.path.substring(this.path.lastIndexOf('/') + 1)));
            append(new StringItem("Status: ", AppStrings.insufficientMemoryMessage));
        }
        catch (Exception e)
        {
            stopPlayer();
            deleteAll();
            append(new StringItem("File: ", this.path.substring(this.path.lastIndexOf('/') + 1)));
            append(new StringItem("Status: ", AppStrings.mediaNotOpenMessage));
        }
    }

    /**
     * Stops the player, if in play mode.
     */
    private void stopPlayer()
    {
        try
        {
            if (this.player != null)
            {
                if (this.player.getState() == Player.STARTED)
                {
                    this.player.stop();
                }
                if (this.player.getState() == Player.PREFETCHED)
                {
                    this.player.deallocate();
                }
                if ((this.player.getState() == Player.REALIZED) || (this.player.getState() == Player.UNREALIZED))
                {
                    this.player.close();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        finally
        {
            this.player = null;
        }
        System.gc();
    }

}
