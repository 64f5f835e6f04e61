package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple canvas for viewing images, particularly in a path browser context.
 */
public final class PathImageCanvas extends Canvas implements CommandListener
{
    private String path = null;
    private byte[] data = null;
    private Image image = null;
    private Displayable previous = null;
    private static Command backCommand =
        new Command(AppStrings.backLabel, Command.BACK, 2);
    private static Command attachCommand =
        new Command(AppStrings.attachLabel, Command.OK, 1);

    /**
     * Creates a new image canvas for viewing the specified image file.
     *
     * @param path the image file to view.
     * @param previous the previous screen to return to.
     * @param withAction true to include an action command that can be used to
     * mark a selection, false otherwise.
     */
    public PathImageCanvas(String path, PathBrowser previous, boolean withAction)
    {
        this.path = path;
        if (null != previous)
        {
            this.previous = previous;
        }
        else
        {
            this.previous = Visto.myDisplay.getCurrent();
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
        reload();
    }

    private void reload()
    {
        this.image = null;
        System.gc();
        if (null != this.path)
        {
            byte[] data = readFile(this.path);
            decodeImage(data);
        }
        else if (null != this.data)
        {
            decodeImage(this.data);
        }
        if (null != this.image)
        {
            this.image = scaleImage(this.image, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Sets this screen as the current screen.
     */
    public final void show()
    {
        repaint();
        Visto.myDisplay.setCurrent(this);
    }

    // read the contents of a file and return a byte array
    private static byte[] readFile(String path)
    {
        byte[] ret = null;
        try
        {
            FileConnection conn = (FileConnection)Connector.open(path);
            if (conn.exists() && !conn.isDirectory() && conn.canRead())
            {
                DataInputStream in = new DataInputStream(conn.openDataInputStream());
                int n = (int)conn.fileSize();
                ret = new byte[n];
                in.readFully(ret);
                in.close();
                conn.close();
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        catch (Throwable t)
        {
        }
        finally
        {
            System.gc();
        }
        return ret;
    }

    // given an array of bytes, attempt to create an image
    private void decodeImage(byte[] bytes)
    {
        try
        {
            this.image = Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        catch (OutOfMemoryError e)
        {
            // out of memory, try extracting a thumbnail
            if ((null != this.path) && !MediaTypes.isJpeg(this.path))
            {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            ExifReader exif = new ExifReader();
            try
            {
                exif.parse(in);
                bytes = exif.thumbnail;
                if ((null != bytes) && (0 != bytes.length))
                {
                    this.image = Image.createImage(bytes, 0, bytes.length);
                }
                in.close();
            }
            catch (Exception exc)
            {
                System.out.println(exc);
            }
        }
        finally
        {
            System.gc();
        }
    }

    /**
     * Scale an image to fit inside a given box. The original image is not destroyed.
     *
     * @param src the source image
     * @param maxw the maximum width to scale the image
     * @param maxh the maximum height to scale the image
     * @return the scaled image, or src itself when scaling fails
     */
    public static Image scaleImage(Image src, int maxw, int maxh)
    {
        Image dest = src;
        int w = src.getWidth();
        int h = src.getHeight();
        if ((maxw >= w) && (maxh >= h))
        {
            return src;
        }
        double rw = (double)maxw / (double)w;
        double rh = (double)maxh / (double)h;
        double r = 0;
        if (rw > rh)
        {
            r = rh;
            w = (int)((double)w * r);
            h = maxh;
        }
        else
        {
            r = rw;
            w = maxw;
            h = (int)((double)h * r);
        }
        try
        {
            int[] rgb = new int[w * h];
            int gap = 20 * 1024;
            int n = gap / src.getWidth();
            int[] block = new int[n * src.getWidth()];
            int blockIndex = 0;
            for (int j = 0; j < h; j++)
            {
                for (int i = 0; i < w; i++)
                {
                    int hi = j;
                    double dj = j / r;
                    hi = (int)dj;
                    if ((dj - hi) > 0.5)
                    {
                        hi++;
                    }
                    if (hi >= src.getHeight())
                    {
                        hi--;
                    }
                    int wi = i;
                    double di = i / r;
                    wi = (int)di;
                    if ((di - wi) > 0.5)
                    {
                        wi++;
                    }
                    if (wi >= src.getWidth())
                    {
                        wi--;
                    }
                    int k = wi + hi * src.getWidth();
                    // load the block of n rows that holds source row hi, which may lie
                    // several blocks further on when the image shrinks a lot
                    if ((hi / n) != (blockIndex - 1))
                    {
                        blockIndex = (hi / n) + 1;
                        src.getRGB(block, 0, src.getWidth(), 0, (blockIndex - 1) * n,
                            src.getWidth(), Math.min(n, src.getHeight() - (blockIndex - 1) * n));
                    }
                    int pix = block[k - ((blockIndex - 1) * n * src.getWidth())];
                    rgb[i + j * w] = pix;
                }
            }
            dest = Image.createRGBImage(rgb, w, h, true);
        }
        catch (Exception e)
        {
        }
        catch (Throwable t)
        {
        }
        finally
        {
            System.gc();
        }
        return dest;
    }

    /**
     * Method used by the system to display this screen. Do not call directly.
     *
     * @param g the graphics context to render the image.
     */
    public final void paint(Graphics g)
    {
        try
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (null != this.image)
            {
                int x = (this.getWidth() - this.image.getWidth()) / 2;
                int y = (this.getHeight() - this.image.getHeight()) / 2;
                g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.setColor(0xFFFFFF);
                g.drawString(AppStrings.pictureNotViewableMessage, 0, 20,
                     Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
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
            Visto.myDisplay.setCurrent(this.previous);
        }
        else if (c == attachCommand)
        {
            if (previous instanceof PathBrowser)
            {
                PathListener listener = ((PathBrowser)this.previous).pathListener;
                if (null != listener)
                {
                    listener.onPathSelected(this.path);
                }
            }
        }
    }

    /**
     * Handles key press events. Do not call directly.
     *
     * @param keyCode the key code.
     */
    public final void keyPressed(int keyCode)
    {
        if (this.previous instanceof PathBrowser)
        {
            int action = this.getGameAction(keyCode);
            String newpath = null;
            if (action == Canvas.LEFT)
            {
                // show previous image in the browser list
                newpath = ((PathBrowser)this.previous).previousPath();
            }
            else if (action == Canvas.RIGHT)
            {
                // show next image in the browser list
                newpath = ((PathBrowser)this.previous).nextPath();
            }
            if (null != newpath)
            {
                this.path = newpath;
                this.data = null;
                reload();
                show();
            }
        }
    }
}
