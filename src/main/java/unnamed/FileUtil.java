package unnamed;

import com.zenratix.client.Visto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * This class provides filesystem access through FileConnection.
 *
 */
public final class FileUtil {

    /**
     * Flag that indicates whether the device platform supports
     * attachment storage.
     *
     */
    public static boolean attachmentsEnabled = false;

    /**
     * Attachment storage location, or null if the platform is not known.
     *
     */
    public static final String attachmentDir = platformAttachmentDir();

    /**
     * static/init block.
     */
    static {

        String nativeAttachEnabled;
        if((nativeAttachEnabled = Visto.getInstance().getAppProperty("EnableNativeAttachment")) != null &&
            nativeAttachEnabled.equals("True")) {
            String fileOpt;
            if ((fileOpt = System.getProperty("microedition.io.file.FileConnection.version")) != null
                    && attachmentDir != null) {
                // Attachments stay off when the platform is unrecognized, as they need a directory.
                attachmentsEnabled = true;
                if (attachmentDir != null) {
                    ensureDirectory(attachmentDir);
                }
            }
        }
    }

    /**
     * Get size in bytes of the file specified.
     *
     * @param filename file name
     * @return -1 if file does not exist, else file size in bytes
     */
    public static int fileSize(final String filename) {
        FileConnection fc = null;
        int sz = -1;

        try {
            fc = (FileConnection) Connector.open(filename);
            if (fc != null && fc.exists()) {
                // The long size is cast to int.
                sz = (int) fc.fileSize();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (fc != null) fc.close();
            } catch (Exception e) {
            }
        }
        return sz;
    }

    /**
     * Reads file content into a byte array.
     *
     * @param filename path/filename
     * @param offset file offset to start reading from
     * @param length maximum number of bytes to read. -1 reads the entire file into memory.
     *
     * @return byte array whose size is less than or equal to length (bytes remaining from offset),
     * null if file is nonexistent or other error
     */
    public static byte[] readBytes(String filename, long offset, int length) {
        byte[] data = null;
        FileConnection fc = null;
        DataInputStream in = null;

        try {
            fc = (FileConnection) Connector.open(filename, Connector.READ);
            if (fc == null || ! fc.exists()
                    || ! fc.canRead()) {
                if (fc != null) fc.close();
                return null;
            }

            // -1 means the whole file size, even when offset is nonzero; the read then stops at
            // end of file. Otherwise the length is clamped to what remains: a 100-byte file with
            // offset 40 and length 80 gives 60.
            if (length == -1) {
                length = (int) fc.fileSize();
            } else if (length >= fc.fileSize() - offset) {
                length = (int) (fc.fileSize() - offset);
            }
            // A zero or negative length leaves data null, the same result as a missing file.
            if (length > 0) {
                data = new byte[length];
                in = fc.openDataInputStream();
                in.skip(offset);
                in.read(data, 0, length);
                in.close();
            }
            fc.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            data = null;
        }
        return data;
    }

    /**
     * Writes content into a file.
     *
     * @param filename path/filename
     * @param overwrite Whether to overwrite an existing file
     * @param offset file offset to start writing from
     * @param data byte array to write from
     * @param off index in data array to start writing from
     * @param len maximum number of bytes to write
     *
     * @return filename of the new file or null
     */
    public static String writeBytes(String filename, boolean overwrite, int offset, byte[] data, int off,
                                    int len) {
        FileConnection fc = null;
        OutputStream out = null;
        String uri = filename;

        try {
            fc = (FileConnection) Connector.open(filename, Connector.READ_WRITE);
            if (fc != null) {
                if (! fc.exists()) {
                    fc.create();
                    fc.setWritable(true);
                } else {
                    // An existing file with overwrite false is left alone, and the data goes to a
                    // new name_N.ext file, whose URL is returned.
                    if (! overwrite) { /* save to a uniquely named file */
                        fc.close();
                        fc = null;
                        fc = createUniqueConnection(filename);
                        uri = fc.getURL();
                    }
                }
                out = fc.openOutputStream(offset);
                out.write(data, off, len);
                out.flush();
            }
        } catch (Exception e) {
            uri = null;
        } finally {
            // Both the stream and the connection are closed on every path, and close failures are
            // ignored.
            if (out != null)
                try {
                out.close(); } catch (IOException ex) {}
            if (fc != null)
                try {
                fc.close(); } catch (IOException ex1) {}
        }
        return uri;
    }

    /**
     * Auxiliary method that creates a uniquely named file.
     *
     * @param filename path/filename
     *
     * @return An opened uniquely named connection
     *
     * @throws Exception From MIDP API
     */
    private static FileConnection createUniqueConnection(String filename) throws Exception {
        FileConnection fc = null;
        // The name must contain a '.', or substring gets index -1 and throws. Example:
        // ".../report.txt" tries report_0.txt, report_1.txt and so on until one does not exist.
        String baseName = filename.substring(0, filename.lastIndexOf('.'));
        String extension = filename.substring(filename.lastIndexOf('.'));
        String newFile = null;
        int index = 0;

        while (true) {
            newFile = baseName + '_' + index + extension;
            fc = (FileConnection) Connector.open(newFile, Connector.READ_WRITE);

            if (! fc.exists()) {
                fc.create();
                fc.setWritable(true);
                break;
            } else {
                fc.close();
            }
            index++;
        }

        // Returned still open and already created; the caller must close it.
        return fc;
    }

    /**
     * Checks if a directory exists, creates it if it does not exist.
     *
     * @param path Path to check/create
     *
     * @return true if the directory exists, otherwise false
     */
    private static boolean ensureDirectory(String path) {
        FileConnection dir;

        // FileConnection directory URLs end with '/', so any other path is rejected without
        // touching the filesystem.
        if (! path.trim().endsWith("/")) {
            return false;
        }

        dir = null;
        try {
            if ((dir = (FileConnection) Connector.open(path, Connector.READ_WRITE)) == null) {
                return false;
            } else {
                if (! dir.exists()) {
                    dir.mkdir();
                }
                dir.close();
                return true;
            }
        } catch (Exception ex) {
            System.out.println(ex);
            return false;
        }
    }

    /**
     * Copies a uri/file to another location.
     *
     * @param filename Name of the file that is copied
     * @param fromFilename path/filename to copy from
     * @param destinationFilePath path to copy to
     *
     * @return true on success or otherwise false
     */
    public static boolean copyFile(String filename, String fromFilename, String destinationFilePath) {
        FileConnection destFile = null;
        FileConnection fromFile = null;
        DataInputStream in = null;
        DataOutputStream out = null;

        try {
            fromFile = (FileConnection) Connector.open(fromFilename, Connector.READ_WRITE);
            if (fromFile != null
                    && fromFile.exists()) {
                destFile = (FileConnection) Connector.open(destinationFilePath + filename, Connector.READ_WRITE);
                // When the target name already exists, the copy goes to a name_N.ext variant, so
                // existing attachments stay unchanged.
                if (destFile.exists()) {
                    /* Avoid overwriting an attachment sharing the same filename */
                    destFile.close();
                    destFile = createUniqueConnection(destinationFilePath + filename);
                } else {
                    destFile.create();
                    destFile.setWritable(true);
                }

                in = fromFile.openDataInputStream();
                out = destFile.openDataOutputStream();
                byte[] buffer = new byte[10240];
                int bytesRead = 0;
                int offset = 0;
                while ( (bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                    // offset stays 0, so each chunk of up to 10240 bytes is written from the start
                    // of the buffer.
                    out.write(buffer, offset, bytesRead);
                    out.flush();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null)
                try {
                in.close(); } catch (IOException ex) {}
            if (out != null)
                try {
                out.close(); } catch (IOException ex1) {}
            if (fromFile != null) {
                try {
                    fromFile.close();
                } catch (Exception e) {
                }
            }
            if (destFile != null) {
                try {
                    destFile.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Recursively deletes a directory/file.
     *
     * @param path URI of directory/file to delete
     */
    public static void deleteRecursive(String path) {
        FileConnection fc = null;

        try {
            // Directory paths must end with '/', because child names are appended directly to
            // path.
            if ((fc = (FileConnection) Connector.open(path, Connector.READ_WRITE)) != null
                    && fc.exists()) {
                // Children are deleted before their directory, since a non-empty directory cannot
                // be deleted.
                if (fc.isDirectory()) {
                    Enumeration e = fc.list();
                    while (e.hasMoreElements()) {
                        deleteRecursive(path + (String) e.nextElement());
                    }
                }
                fc.delete();
                fc.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Separates out the file name.
     *
     * @param filename path of the file
     *
     * @return the file name
     */
    public static String fileName(final String filename) {
        return filename.substring(filename.lastIndexOf('/') + 1);
    }

    /**
     * Attachment storage location per device platform.
     *
     * @return attachment directory URL, or null if the platform is not known
     */
    private static String platformAttachmentDir() {
        String path = null;
        String baseDir = null;

        String platform = System.getProperty("microedition.platform").toUpperCase();

        // Checked in this order; the first platform name found in the uppercased property wins.
        if (platform.indexOf("SUN") > -1) {
            path ="file:///root1/attachment/";
        } else if ((platform.indexOf("SONYERICSSON")) > -1) {
            path ="file:///c:/other/attachment/";
        } else if ((platform.indexOf("NOKIA")) > -1) {
            baseDir = System.getProperty("fileconn.dir.graphics");
            // Adds a trailing '/' so the result is a valid directory URL for ensureDirectory.
            if (! baseDir.endsWith("/")) {
                baseDir += "/";
            }
            path = baseDir + "attachment/";
        }

        return path;
    }
}
