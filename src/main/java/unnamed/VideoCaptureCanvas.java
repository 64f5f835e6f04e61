/*
 * Shows a live camera view full screen, takes one snapshot when the snap command is chosen, and
 * displays the snapshot scaled and centered. The static block picks the snapshot encoding from
 * platform properties once. show() starts the player only when capture is reported, and
 * takeSnapshot() stops the player after grabbing the image. Back releases the player and either
 * hands the snapshot bytes and format to the calling MailEntryScreen or returns to the previous
 * screen.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureCanvas extends Canvas implements CommandListener {

	private static final Command SNAP_COMMAND = new Command(AppStrings.snapshotLabel, Command.OK, 1);
	private static final Command BACK_COMMAND = new Command(AppStrings.backLabel, Command.BACK, 1);

	/**
	 * Either the mail entry screen that receives the picture, or whichever screen was current when
	 * this canvas was built.
	 */
	private Displayable previous = null;
	private VideoControl videoControl = null;
	private byte[] snapshotData = null;
	private Player player = null;
	private Image preview = null;

	public static boolean available = false;
	private static String snapshotOptions = null;
	public static String snapshotFormat = null;

	static {
		// The snapshot entry is offered only where the platform reports video capture.
		available = "true".equalsIgnoreCase(System.getProperty("supports.video.capture"));
		String video = System.getProperty("video.snapshot.encodings");
		if (video != null) {
			// Matching ignores case and follows a fixed preference: JPEG, then JPG, then PNG, then
			// BMP, so a list "png jpeg" picks jpeg. If none of them matches, the options and
			// format stay null.
			String encoding = video.toUpperCase();
			if (encoding.indexOf("JPEG") > -1) {
				snapshotOptions = "encoding=jpeg";
				snapshotFormat = "JPG";
			}
			else if (encoding.indexOf("JPG") > -1) {
				snapshotOptions = "encoding=jpg";
				snapshotFormat = "JPG";
			}
			else if (encoding.indexOf("PNG") > -1) {
				snapshotOptions = "encoding=png";
				snapshotFormat = "PNG";
			}
			else if (encoding.indexOf("BMP") > -1) {
				snapshotOptions = "encoding=bmp";
				snapshotFormat = "BMP";
			}
		}
	}

	public VideoCaptureCanvas(MailEntryScreen previous) {
		// Without a calling screen, the current display is used, and Back returns to it without
		// handing over a picture.
		if (previous == null) {
			Visto.getInstance();
			this.previous = Visto.myDisplay.getCurrent();
		}
		else
			this.previous = previous;
		initCommands();
	}

	private void initCommands() {
		addCommand(BACK_COMMAND);
		addCommand(SNAP_COMMAND);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (command == SNAP_COMMAND) {
			// Both commands are removed while the snapshot is taken and only Back is restored
			// afterwards, so one snapshot can be taken per viewing.
			removeCommand(SNAP_COMMAND);
			removeCommand(BACK_COMMAND);
			takeSnapshot();
			addCommand(BACK_COMMAND);
			repaint();
		}

		else if (command == BACK_COMMAND) {
			stopPlayer();

			// The mail screen receives the snapshot, which is null if none was taken or if taking
			// it failed.
			if (previous instanceof MailEntryScreen) {
				((MailEntryScreen) previous).onPictureData(snapshotData,
						snapshotFormat);
			} else {
				Visto.getInstance();
				Visto.myDisplay.setCurrent(previous);
			}
			// Cleared after the handoff so that paint does not draw an old picture on the next
			// showing.
			snapshotData = null;
			preview = null;
		}
	}

	private void startPlayer() {
		try {
			String platform = System.getProperty("microedition.platform")
					.toUpperCase();
			if (platform.indexOf("SUN") > -1 || platform.indexOf("NOKIA") <= -1)
				player = Manager.createPlayer("capture://video");
			else
				player = Manager.createPlayer("capture://image");
			player.realize();

			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl != null) {
				// Direct video draws onto this canvas; it has to be set up before setVisible and
				// start.
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);
				videoControl.setDisplayFullScreen(true);

				videoControl.setVisible(true);
			}

			player.start();
		} catch (Exception e) {}
	}

	private void stopPlayer() {

		try {
			if (videoControl != null) {
				videoControl = null;

			}

			if (player != null) {
				// The player is brought down one state at a time: stop moves STARTED to
				// PREFETCHED, deallocate moves that to REALIZED, then close runs. Each check reads
				// the state left by the step before it.
				if (player.getState() == Player.STARTED)
					player.stop();
				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				if (player.getState() == Player.REALIZED
						|| player.getState() == Player.UNREALIZED)
					player.close();
			}

		}

		catch (Exception e) {} finally {
			// player is cleared even when one of the steps throws.
			player = null;
		}
		System.gc();

	}
	
	public final void show() {
		// The property is read again here; if it is absent, toUpperCase throws.
		String support = System.getProperty("supports.video.capture")
		.toUpperCase();

		if (support.equals("TRUE")) {
			startPlayer();
			Visto.getInstance();
			Visto.myDisplay.setCurrent(this);
		} else {
			// When capture is not reported, AlertException 393 is shown as an alert in place of
			// the camera.
			AlertException ae = new AlertException(393);
			Visto.getInstance();
			Visto.myDisplay.setCurrent(ae.toAlert());
		}
	}
	
	private void takeSnapshot() {
		try {

			// A null snapshotOptions, left when no known encoding was listed, asks getSnapshot for
			// the platform's default encoding.
			snapshotData = videoControl.getSnapshot(snapshotOptions);
		
			preview = Image.createImage(snapshotData, 0, snapshotData.length);
			// The image is fitted to the canvas by PathImageCanvas.scaleImage; any failure leaves
			// neither snapshot data nor a preview.
			preview = PathImageCanvas.scaleImage(preview, getWidth(),
					getHeight());
		} catch (Exception e) {
			System.out.println(e.getMessage());
			snapshotData = null;
			preview = null;
		}
		// The player is stopped whether or not the snapshot worked, which frees the camera before
		// the preview is painted.
		stopPlayer();
	}

	/**
	 * paint current preview image in center of display
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn until a preview exists, because live video reaches the screen through
		// the player. Centering example: a 200x150 preview on a 240x320 canvas is drawn at (20,
		// 85).
		if (preview != null) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g
					.drawImage(preview, (getWidth() - preview.getWidth()) / 2,
							(getHeight() - preview.getHeight()) / 2,
							Graphics.LEFT | Graphics.TOP);
		}
	}
}
