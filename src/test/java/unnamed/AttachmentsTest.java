/*
 * Drives the mail client's attachment screens end to end through their commands and key presses,
 * with real files on disk. A one-time setup writes a received mail with a picture and a MIDI clip
 * into the mailbox data directory, puts sample files into the emulated phone file system, walks
 * the first-run screens and waits for the sync to fill the inbox. Tests reach screens through the
 * helpers: fire looks up a command by label and calls the screen's listener directly, await polls
 * for a screen class, and open and select move a list cursor with key codes. Drafts and downloads
 * from earlier tests stay in place, so helpers such as downloaded check the current state before
 * acting.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.Before;
import org.junit.Test;

import com.zenratix.client.Visto;

/**
 * The attachment jobs against the stand-in: attach from the file browser, review and remove, send,
 * and a received mail's attachments downloaded, viewed, played, saved and deleted.
 */
public class AttachmentsTest
{
    /**
     * Root of the emulated file system under the host home directory; browser paths such as
     * root1/pics/ map to folders below it, and downloads land in its attachment folder.
     */
    static final File FS = new File(AppHost.HOME, ".microemulator/filesystem/root1");
    /**
     * Data directory of the synced mailbox; received mails sit under mail/ as a text header file
     * plus a folder of attachment files, and sent mails appear the same way under sent/.
     */
    static final File BOX = new File(AppHost.DATA, "sync/5550100/mailboxes/501");
    /**
     * Set on the first setup call so the host start and sign-up run once per test JVM; JUnit makes
     * a new instance for each test, so the flag must be static.
     */
    static boolean ready;

    @Before
    public void activated() throws Exception
    {
        if (ready)
            return;
        ready = true;
        // The files below are written after the host starts but before the sign-up commands lead
        // to the first sync.
        AppHost.start();
        // a received mail with a picture of several 10240-byte chunks and a MIDI clip
        File mail = new File(BOX, "mail/103");
        // 160 by 120 random pixels is about 57,600 bytes of colour data, so the PNG spans about
        // six chunks.
        picture(new File(mail, "photo.png"), 160, 120);
        midi(new File(mail, "tune.mid"));
        // Header lines, a blank line, then the body; the two Attachment lines give the order of
        // the attachment list, photo first and clip second, which downloaded(0) and downloaded(1)
        // rely on.
        Files.write(new File(BOX, "mail/103.txt").toPath(), ("From: Bob <bob@example.com>\nTo: ann.lee@example.com\n"
            + "Subject: Media\nDate: 2026-12-17T10:00:00Z\nFolder: 9001\nAttachment: photo.png\nAttachment: tune.mid\n\nBoth.\n").getBytes());
        // the phone's own files
        picture(new File(FS, "pics/shot.png"), 120, 90);
        // 4000 pixels wide, far wider than the screen, with columns coloured by x so it compresses
        // small; used by the scaling test and as the second image in pics/.
        picture(new File(FS, "pics/wide.png"), 4000, 100);
        midi(new File(FS, "tune.mid"));
        // Neither image nor audio, so the image browser hides it and only the any-file type, index
        // 3, lists it.
        Files.write(new File(FS, "notes.txt").toPath(), "notes".getBytes());
        // Empty target folder for the save test.
        new File(FS, "saved").mkdirs();
        // The first-run screens in order: each fire waits up to 10 seconds for the current screen
        // to offer that label, and the number and password go into the first field of a settings
        // form before Save.
        fire(AppStrings.acceptLabel);
        fire(AppStrings.setupLabel);
        fire(AppStrings.selectLabel);
        fire(AppStrings.acceptLabel);
        type(AppStrings.mobileNumberLabel, "5550100");
        fire(AppStrings.saveLabel);
        type(AppStrings.passwordLabel, "1234");
        fire(AppStrings.saveLabel);
        fire(AppStrings.continueLabel);
        // Setup is done only once the sync engine reports state 3, a mailbox exists and its inbox
        // holds exactly three messages, the mail written above included; the limit is 20 seconds.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() throws Exception { return SyncEngine.getSyncState() == 3
            && MailboxRegistry.getInstance().getMailboxes().size() > 0 && inbox() != null && inbox().loadMessages().size() == 3; } }, 20000));
    }

    // ---- drafts ----

    @Test
    public void attachAnImageAndAClipFromTheBrowser() throws Exception
    {
        compose();
        // Type index 0 takes shot.png through the image preview and index 1 takes tune.mid from
        // the root through the player form; the rows then show the matching type names and the
        // on-disk file sizes.
        attach(0, "pics/", "shot.png", PathImageCanvas.class);
        attach(1, null, "tune.mid", VideoPlayerForm.class);
        AttachmentListScreen list = draftAttachments();
        assertEquals(2, list.size());
        assertRow(list, 0, "shot.png", AppStrings.attachmentTypeNames[0], Util.formatSize(new File(FS, "pics/shot.png").length(), false));
        assertRow(list, 1, "tune.mid", AppStrings.attachmentTypeNames[1], Util.formatSize(new File(FS, "tune.mid").length(), false));
    }

    @Test
    public void removeAnAttachmentFromADraft() throws Exception
    {
        MailEntryScreen draft = compose();
        attach(0, "pics/", "shot.png", PathImageCanvas.class);
        attach(1, null, "tune.mid", VideoPlayerForm.class);
        AttachmentListScreen list = draftAttachments();
        // Removing row 0, the picture, moves the clip up to row 0.
        select(list, 0);
        fire(AppStrings.removeLabel);
        assertEquals(1, list.size());
        assertEquals("tune.mid", list.getItem(0).getValue(0));
        // removing the last one returns to the draft, which then offers no attachment list
        fire(AppStrings.removeLabel);
        await(MailEntryScreen.class);
        // command gives null when the draft no longer offers an Attachments command.
        assertNull(command(draft, AppStrings.attachmentsTitle));
    }

    @Test
    public void sendAMailWithAnAttachment() throws Exception
    {
        compose();
        // Edit on the fresh draft opens a text box for the recipient; after OK a list appears, and
        // choose fires its select command with its default selection.
        fire(AppStrings.editLabel);
        ((TextBox) await(TextBox.class)).setString("bob@example.com");
        fire(AppStrings.okLabel);
        choose((List) await(List.class));
        attach(0, "pics/", "shot.png", PathImageCanvas.class);
        fire(AppStrings.sendLabel);
        // The first sent mail is filed as sent/1.txt with its attachments under sent/1/.
        final File sent = new File(BOX, "sent/1/shot.png");
        // Waits for the header file, then the attached copy must be byte-identical to the phone
        // file and the header must carry the recipient after its first character.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return new File(BOX, "sent/1.txt").exists(); } }, 20000));
        assertArrayEquals(Files.readAllBytes(new File(FS, "pics/shot.png").toPath()), Files.readAllBytes(sent.toPath()));
        assertTrue(new String(Files.readAllBytes(new File(BOX, "sent/1.txt").toPath())).indexOf("bob@example.com") > 0);
    }

    @Test
    public void anAttachmentCutShortAfterAttachingIsNotSentPaddedWithZeros() throws Exception
    {
        File file = new File(FS, "cut.txt");
        // 3000 'x' bytes: a new char array holds NUL characters, which replace turns into x.
        Files.write(file.toPath(), new String(new char[3000]).replace('\0', 'x').getBytes());
        compose();
        fire(AppStrings.editLabel);
        ((TextBox) await(TextBox.class)).setString("bob@example.com");
        fire(AppStrings.okLabel);
        choose((List) await(List.class));
        fire(AppStrings.attachLabel);
        pick(3);
        PathBrowser browser = (PathBrowser) await(PathBrowser.class);
        open(browser, "root1/");
        open(browser, "cut.txt");
        await(MailEntryScreen.class);
        // Shrinks the file to 5 bytes after it was attached at 3000 bytes, before Send.
        Files.write(file.toPath(), "short".getBytes());
        fire(AppStrings.sendLabel);
        // Passes only if no sent mail folder holds cut.txt within 10 seconds; listFiles gives null
        // while sent/ does not exist.
        assertFalse(AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds()
            {
                File[] sent = new File(BOX, "sent").listFiles();
                for (int i = 0; sent != null && i < sent.length; i++)
                    if (new File(sent[i], "cut.txt").exists())
                        return true;
                return false;
            }
        }, 10000));
    }

    @Test
    public void aSnapshotComesBackAsAnAttachment() throws Exception
    {
        // no capture player on this host: the canvas gets its picture as getSnapshot would give it
        MailEntryScreen draft = compose();
        // Built directly with the draft as its return screen; the private snapshotData and the
        // static snapshotFormat are filled as a capture would, and snapshotFormat keeps PNG for
        // later tests.
        VideoCaptureCanvas camera = new VideoCaptureCanvas(draft);
        byte[] picture = Files.readAllBytes(new File(FS, "pics/shot.png").toPath());
        set(camera, "snapshotData", picture);
        VideoCaptureCanvas.snapshotFormat = "PNG";
        // Back on the camera stores the bytes as attachment/VMPIC.PNG and adds that file to the
        // draft.
        fire(camera, AppStrings.backLabel);
        await(MailEntryScreen.class);
        assertArrayEquals(picture, Files.readAllBytes(new File(FS, "attachment/VMPIC.PNG").toPath()));
        assertEquals("VMPIC.PNG", draftAttachments().getItem(0).getValue(0));
    }

    @Test
    public void theBrowserListsFoldersAndFilesOfTheTypeAndBackAtTheRootsCancels() throws Exception
    {
        compose();
        fire(AppStrings.attachLabel);
        // Index 0, the image type: its browser lists both folders but neither the MIDI file nor
        // the text file.
        pick(0);
        PathBrowser browser = (PathBrowser) await(PathBrowser.class);
        open(browser, "root1/");
        assertTrue(row(browser, "pics/") >= 0 && row(browser, "saved/") >= 0);
        assertEquals(-1, row(browser, "tune.mid"));
        assertEquals(-1, row(browser, "notes.txt"));
        // The first Back leaves root1/ for the list of roots; the second, at the roots, cancels
        // back to the draft.
        fire(AppStrings.backLabel);
        fire(AppStrings.backLabel);
        await(MailEntryScreen.class);
        // any other file is attached without a preview
        fire(AppStrings.attachLabel);
        // Type index 3 attaches the chosen file at once, so the draft shows with no preview screen
        // in between.
        pick(3);
        browser = (PathBrowser) await(PathBrowser.class);
        open(browser, "root1/");
        open(browser, "notes.txt");
        await(MailEntryScreen.class);
        assertEquals("notes.txt", draftAttachments().getItem(0).getValue(0));
    }

    @Test
    public void leftAndRightInThePreviewStepThroughTheFolderImages() throws Exception
    {
        compose();
        fire(AppStrings.attachLabel);
        pick(0);
        PathBrowser browser = (PathBrowser) await(PathBrowser.class);
        open(browser, "root1/");
        open(browser, "pics/");
        // toward the other image, past it (nothing more), back, and toward it again
        boolean right = row(browser, "wide.png") > row(browser, "shot.png");
        // Which arrow reaches wide.png depends on the order the browser sorted the two files, so
        // the keys are chosen from their rows.
        int on = browser.getKeyCode(right ? Canvas.RIGHT : Canvas.LEFT);
        int back = browser.getKeyCode(right ? Canvas.LEFT : Canvas.RIGHT);
        open(browser, "shot.png");
        PathImageCanvas preview = (PathImageCanvas) await(PathImageCanvas.class);
        // on moves to wide.png, on again finds no further image, back returns to shot.png, on
        // reaches wide.png again, so Attach must take wide.png.
        preview.keyPressed(on);
        preview.keyPressed(on);
        preview.keyPressed(back);
        preview.keyPressed(on);
        // The canvas still holds a decoded image after the steps.
        assertNotNull(get(preview, "image"));
        fire(AppStrings.attachLabel);
        assertEquals("wide.png", draftAttachments().getItem(0).getValue(0));
    }

    // ---- received mail ----

    @Test
    public void aReceivedMailListsItsAttachments() throws Exception
    {
        // This mail comes from the sync, not from the setup files; before download the size column
        // reads 0 bytes of 74.
        AttachmentListScreen list = received("Agenda for Monday");
        assertEquals(1, list.size());
        assertRow(list, 0, "agenda.txt", AppStrings.notDownloadedLabel, Util.formatSize(0, false) + "/" + Util.formatSize(74, false));
    }

    @Test
    public void downloadAnAttachmentInChunks() throws Exception
    {
        // Row 0 of the Media mail is photo.png.
        AttachmentListScreen list = downloaded(0);
        assertArrayEquals(Files.readAllBytes(new File(BOX, "mail/103/photo.png").toPath()),
            Files.readAllBytes(new File(FS, "attachment/photo.png").toPath()));
        String size = Util.formatSize(new File(BOX, "mail/103/photo.png").length(), false);
        // Column 2 reads downloaded/total; after a full download both equal the source file size.
        assertEquals(size + "/" + size, list.getItem(0).getValue(2));
    }

    @Test
    public void viewAnImageAttachment() throws Exception
    {
        downloaded(0);
        // The view command on the selected downloaded picture opens the image canvas, and Back
        // returns to the same list.
        fire(AppStrings.viewAltLabel);
        Canvas view = (Canvas) await(PathImageCanvas.class);
        assertNotNull(get(view, "image"));
        fire(AppStrings.backLabel);
        await(AttachmentListScreen.class);
    }

    @Test
    public void aWidePictureIsScaledToTheScreen() throws Exception
    {
        // Built from a file URL without the download flow; the decoded image must be no wider than
        // the canvas, so the 4000-pixel picture has been scaled down.
        Canvas view = new PathImageCanvas("file:///root1/pics/wide.png", null, false);
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) get(view, "image");
        assertNotNull(image);
        assertTrue(image.getWidth() <= view.getWidth());
    }

    @Test
    public void playAnAudioAttachment() throws Exception
    {
        // Row 1 is the MIDI clip.
        downloaded(1);
        fire(AppStrings.viewAltLabel);
        VideoPlayerForm player = (VideoPlayerForm) await(VideoPlayerForm.class);
        assertNotNull(get(player, "player"));
        // The player form's second item reports the playing state.
        assertEquals("running...", ((StringItem) player.get(1)).getText());
        fire(AppStrings.backLabel);
        await(AttachmentListScreen.class);
    }

    @Test
    public void saveAnAttachmentToAFolderTwice() throws Exception
    {
        final AttachmentListScreen list = downloaded(0);
        // Each round: Save opens a folder browser that lists no plain files, the saved folder is
        // entered, its choose command from a private field saves there, and the round ends when
        // the attachment list is back.
        for (int i = 0; i < 2; i++)
        {
            fire(AppStrings.saveAltLabel);
            PathBrowser folders = (PathBrowser) await(PathBrowser.class);
            open(folders, "root1/");
            assertEquals(-1, row(folders, "notes.txt"));
            open(folders, "saved/");
            fire(folders, (Command) get(folders, "chooseCommand"));
            assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() == list; } }, 10000));
        }
        // The downloaded copy is the reference for both saved files; the second save takes the
        // name photo_0.png.
        byte[] photo = Files.readAllBytes(new File(FS, "attachment/photo.png").toPath());
        assertArrayEquals(photo, Files.readAllBytes(new File(FS, "saved/photo.png").toPath()));
        // the second copy does not overwrite the first
        assertArrayEquals(photo, Files.readAllBytes(new File(FS, "saved/photo_0.png").toPath()));
    }

    @Test
    public void deleteTheDownloadedCopy() throws Exception
    {
        AttachmentListScreen list = downloaded(1);
        // Delete removes the downloaded file from the phone file system at once.
        fire(AppStrings.deleteAltLabel);
        assertFalse(new File(FS, "attachment/tune.mid").exists());
        // the stored message says so too
        fire(AppStrings.backLabel);
        await(MessageViewScreen.class);
        // Reopening the list from the message shows row 1, the clip, as not downloaded again.
        fire(AppStrings.attachmentsThirdTitle);
        list = (AttachmentListScreen) await(AttachmentListScreen.class);
        assertEquals(AppStrings.notDownloadedLabel, list.getItem(1).getValue(1));
    }

    @Test
    public void theExifThumbnailIsFoundInAJpeg() throws Exception
    {
        // A minimal JPEG thumbnail: start-of-image marker, three bytes, end-of-image marker.
        byte[] thumb = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Builds a JPEG header: SOI, an APP0 segment the reader must skip, an APP1 Exif segment
        // holding the thumbnail, then an SOS marker.
        out.writeShort(0xFFD8);
        out.writeShort(0xFFE0); // another segment first
        // A segment length counts its own two bytes, so 4 covers the length plus the two zero
        // bytes after it.
        out.writeShort(4);
        out.writeShort(0);
        out.writeShort(0xFFE1);
        // APP1 length: 2 for the length field, 6 for Exif and two NULs, 44 bytes of TIFF data
        // before the thumbnail, and 7 thumbnail bytes, giving 59.
        out.writeShort(2 + 6 + 44 + thumb.length);
        // MM marks big-endian TIFF data, and TIFF offsets below count from this first M.
        out.write("Exif\0\0MM".getBytes("ISO-8859-1"));
        // The TIFF header takes 8 bytes: byte-order mark, the magic number 42, and the offset of
        // IFD0.
        out.writeShort(42);
        out.writeInt(8);        // IFD0: no entries, IFD1 at 14
        out.writeShort(0);
        out.writeInt(14);
        out.writeShort(2);      // IFD1: offset 44 (a LONG) and length (a SHORT)
        // Each IFD entry is 12 bytes of tag, type, count and a 4-byte value; IFD1 takes 2 + 2 * 12
        // + 4 = 30 bytes from 14, so the thumbnail starts at 44.
        out.writeShort(0x0201); out.writeShort(4); out.writeInt(1); out.writeInt(44);
        // Tag 0x0202 gives the length as a SHORT, left-aligned in its 4-byte value field and
        // padded with zero.
        out.writeShort(0x0202); out.writeShort(3); out.writeInt(1); out.writeShort(thumb.length); out.writeShort(0);
        // No further IFD.
        out.writeInt(0);
        out.write(thumb);
        out.writeShort(0xFFDA);
        ExifReader exif = new ExifReader();
        exif.parse(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        // The parser must follow IFD1's offset and length to exactly the 7 thumbnail bytes.
        assertArrayEquals(thumb, exif.thumbnail);
    }

    // ---- helpers ----

    static MailFolder inbox()
    {
        // The first registered mailbox and its folder keyed i; the setup condition checks it is
        // not null before the tests use it.
        Mailbox box = (Mailbox) MailboxRegistry.getInstance().getMailboxes().elementAt(0);
        return MailboxRegistry.getInstance().findFolder(box, "i");
    }

    /** A new mail from the inbox's Compose command. */
    static MailEntryScreen compose() throws Exception
    {
        // Shows the inbox screen first so Compose is among the current commands.
        Visto.getInstance().showMailFolder(inbox().owner, "i");
        await(MailboxScreen.class);
        fire(AppStrings.composeLabel);
        return (MailEntryScreen) await(MailEntryScreen.class);
    }

    /** Attach, a type from the list, then the file through the browser and its preview. */
    static void attach(int typeIndex, String folder, String file, Class preview) throws Exception
    {
        fire(AppStrings.attachLabel);
        pick(typeIndex);
        PathBrowser browser = (PathBrowser) await(PathBrowser.class);
        open(browser, "root1/");
        // A null folder attaches straight from root1/.
        if (folder != null)
            open(browser, folder);
        open(browser, file);
        // Waits for the expected preview class; its Attach command adds the file and returns to
        // the draft.
        await(preview);
        fire(AppStrings.attachLabel);
        await(MailEntryScreen.class);
    }

    static void pick(int index) throws Exception
    {
        // Waits for the type list; the true flag selects the row before the select command fires.
        List types = (List) await(List.class);
        types.setSelectedIndex(index, true);
        choose(types);
    }

    /** What the phone does on FIRE in an implicit list: its select command. */
    static void choose(List list) throws Exception
    {
        // Reads the select command from the List implementation's private selCommand field, so
        // this depends on that field name.
        Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        fire(list, (Command) f.get(list));
    }

    static AttachmentListScreen draftAttachments() throws Exception
    {
        // Only a draft holding at least one attachment offers this command.
        fire(AppStrings.attachmentsTitle);
        return (AttachmentListScreen) await(AttachmentListScreen.class);
    }

    /** The attachment list of an inbox mail, opened the way a reader does. */
    static AttachmentListScreen received(String subject) throws Exception
    {
        Visto.getInstance().showMailFolder(inbox().owner, "i");
        MailboxScreen mails = (MailboxScreen) await(MailboxScreen.class);
        open(mails, subject);
        await(MessageViewScreen.class);
        fire(AppStrings.attachmentsThirdTitle);
        return (AttachmentListScreen) await(AttachmentListScreen.class);
    }

    /** The mail with media, the attachment at index downloaded and selected. */
    static AttachmentListScreen downloaded(final int index) throws Exception
    {
        final AttachmentListScreen list = received("Media");
        // A row already complete from an earlier test is only selected again, not downloaded
        // twice.
        if (!AppStrings.completeLabel.equals(list.getItem(index).getValue(1)))
        {
            select(list, index);
            fire(AppStrings.downloadAltLabel);
            // A confirmation form may appear within 3 seconds; if so its Download command goes
            // ahead.
            if (AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() instanceof AlertForm; } }, 3000))
                fire(AppStrings.downloadLabel);
            // Passes once the list is shown again and column 1 of that row reads complete, within
            // 20 seconds.
            assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() == list
                && AppStrings.completeLabel.equals(list.getItem(index).getValue(1)); } }, 20000));
        }
        select(list, index);
        return list;
    }

    /** Moves the cursor to the row with the keys, then presses FIRE. */
    static void open(BaseListForm list, String name) throws Exception
    {
        // row gives -1 for a missing name, which the range check in select turns into a failed
        // assertion.
        select(list, row(list, name));
        list.keyPressed(list.getKeyCode(Canvas.FIRE));
    }

    static void select(BaseListForm list, int index)
    {
        assertTrue(index >= 0 && index < list.size());
        // Steps one key press at a time toward the target, DOWN while below it and UP while above.
        while (list.currentIndex != index)
            list.keyPressed(list.getKeyCode(list.currentIndex < index ? Canvas.DOWN : Canvas.UP));
    }

    static int row(BaseListForm list, String text)
    {
        // Checks the first three columns of each row and returns the first matching row.
        for (int i = 0; i < list.size(); i++)
            for (int k = 0; k < 3; k++)
                if (text.equals(list.getItem(i).getValue(k)))
                    return i;
        return -1;
    }

    static void assertRow(BaseListForm list, int i, String a, String b, String c)
    {
        ListRow item = list.getItem(i);
        // Joined with bars so a failure shows all three columns at once.
        assertEquals(a + "|" + b + "|" + c, item.getValue(0) + "|" + item.getValue(1) + "|" + item.getValue(2));
    }

    static Displayable await(final Class type) throws Exception
    {
        // Polls for up to 10 seconds; the failure message names the screen actually shown.
        assertTrue("waiting for " + type.getName() + ", showing " + AppHost.current(), AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() { return type.isInstance(AppHost.current()); }
        }, 10000));
        return AppHost.current();
    }

    /** Types into the settings field of that label, once it shows. */
    static void type(final String label, String text) throws Exception
    {
        // Only a settings form whose first item carries that label qualifies, so a form left from
        // the previous step is not typed into.
        assertTrue(AppHost.waitFor(new AppHost.Condition() { public boolean holds() { return AppHost.current() instanceof SettingsForm
            && label.equals(((SettingsForm) AppHost.current()).get(0).getLabel()); } }, 10000));
        ((TextField) ((SettingsForm) AppHost.current()).get(0)).setString(text);
    }

    /** Fires the command of that label on the current screen, once it shows one. */
    static void fire(final String label) throws Exception
    {
        // Waits up to 10 seconds, as screens change asynchronously after the previous command.
        assertTrue("no " + label + " on " + AppHost.current() + " " + AppHost.current().getTitle(), AppHost.waitFor(new AppHost.Condition()
        {
            public boolean holds() throws Exception { return command(AppHost.current(), label) != null; }
        }, 10000));
        // The current screen is read again after the wait, since it may have changed.
        Displayable d = AppHost.current();
        fire(d, command(d, label));
    }

    static void fire(Displayable d, String label) throws Exception
    {
        fire(d, command(d, label));
    }

    static void fire(Displayable d, Command c) throws Exception
    {
        // Calls the listener registered on the displayable directly on the test thread, through
        // the private getCommandListener of Displayable.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }

    static Command command(Displayable d, String label) throws Exception
    {
        if (d == null)
            return null;
        // Uses Displayable's private command vector and returns the first command whose label
        // matches exactly, or null.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++)
            if (((Command) v.elementAt(i)).getLabel().equals(label))
                return (Command) v.elementAt(i);
        return null;
    }

    static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        // As in get, only fields declared on the runtime class itself are found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static void picture(File f, int w, int h) throws Exception
    {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Seeded with the width so each size gives the same pixels on every run.
        java.util.Random random = new java.util.Random(w);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, w < 1000 ? random.nextInt() : x); // incompressible but for wide ones
        // Creates missing parent folders such as pics/ and mail/103/.
        f.getParentFile().mkdirs();
        ImageIO.write(image, "png", f);
    }

    static void midi(File f) throws Exception
    {
        // 24 ticks per quarter note: four notes, 60 to 63, each starting a quarter apart and
        // ending 20 ticks later.
        Sequence song = new Sequence(Sequence.PPQ, 24);
        javax.sound.midi.Track track = song.createTrack();
        for (int i = 0; i < 4; i++)
        {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 90), i * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 24 + 20));
        }
        f.getParentFile().mkdirs();
        // Written as a type 0 standard MIDI file.
        MidiSystem.write(song, 0, f);
    }
}
