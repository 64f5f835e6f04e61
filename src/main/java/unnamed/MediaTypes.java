package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Classifies file extensions into one of several media types.
 */
public final class MediaTypes {
	
    //------------------------------------------------------------------------
    // Class fields
    //------------------------------------------------------------------------
    // Media type constants
    public static final Integer 	TYPE_ANY = new Integer(0);
    /**
     * Callers compare these with ==, so they must pass these exact objects. An equal new Integer
     * will not match.
     */
    public static final Integer 	TYPE_FOLDER = new Integer(1);
    public static final Integer 	TYPE_IMAGE = new Integer(2);
    public static final Integer 	TYPE_AUDIO = new Integer(3);
    public static final Integer 	TYPE_VIDEO = new Integer(4);
    public static final Integer 	TYPE_OTHER = new Integer(5);

    /**
     * Index i gives the type of extension group i. Keep this in the same order as extensions and
     * mimeTypes.
     */
    private static final Integer[] typeByGroup = new Integer[] { TYPE_IMAGE, TYPE_AUDIO, TYPE_VIDEO };
    
    /** All supported types of media */
    public static final String[][]	extensions = new String[][] {
    		// Image group
    new String[] { "JPG", "JPEG", "JPE", "PNG", "GIF", "BMP" },
    		// Audio group
    new String[] { "AMR", "MP3", "MP4", "AAC", "WMA", "WAV", "MID", "MIDI", "M4A" },
    		// Video group
    new String[] { "3GP" },
    };
    
    /** Image file extensions */
    public static final String[] imageExtensions = new String[] {
    	"JPG", "JPEG", "JPE"
    };
    
    /** Mime types for ALL media */
    public static final String[][] mimeTypes = new String[][] {
    		// Image mime types
		new String[] { "image/jpg", "image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp" },
				// Audio mime types
		new String[] { "audio/amr", "audio/mpeg", "video/mp4", "audio/aac", "audio/x-ms-wma", "audio/x-wav", "audio/midi", "audio/midi", "audio/m4a" },
				// Video mime types
		new String[] { "video/3gpp" },
    };
	/**
	 * getMimeType returns this when no extension matches.
	 */
	public static final String NO_TYPE = null;

	/**
	 * Navigates through all types of media files and returns corresponding mime type,
	 * or {@link #NO_TYPE} as a default value.
	 */
	public static String getMimeType(String fileName) {
		// Matches by uppercase suffix with no dot, and the first match in array order wins. For
		// example, "clip.m4a" gives "audio/m4a". A null name throws.
		fileName = fileName.toUpperCase();
		for (int i=0; i<extensions.length; ++i) {
			for (int j = 0; j < extensions[i].length; ++j) {
				if (fileName.endsWith(extensions[i][j])) return mimeTypes[i][j];
			}
		}
		return NO_TYPE;
	}
	
    /**
     * Get the printed name of the media type for a file.
     *
     * @param filename The name of a file.
     */
    public static String getTypeName(String filename) {
        Integer type = MediaTypes.getMediaType(filename);
    	String name;
        
        if (type == MediaTypes.TYPE_IMAGE)    {
			// Entry 3 of attachmentTypeNames is never used here. Folders and other files both get entry
			// 4.
			name = AppStrings.attachmentTypeNames[0];
		} else if (type == MediaTypes.TYPE_AUDIO) {
			name = AppStrings.attachmentTypeNames[1];
		} else if (type == MediaTypes.TYPE_VIDEO) {
			name = AppStrings.attachmentTypeNames[2];
		} else {
			name = AppStrings.attachmentTypeNames[4];
		}           
		return name;
    }
    
    /**
     * Get the constant representing the media type for a file.
     */
    public static Integer getMediaType(String filename) {
        filename = filename.toUpperCase();
        // A trailing slash marks a folder and is checked before any extension.
        if (filename.endsWith("/")) {
			return MediaTypes.TYPE_FOLDER;
		}
        for (int i=0; i<extensions.length; ++i) {
			for (int j = 0; j < extensions[i].length; ++j) {
				if (filename.endsWith(extensions[i][j])) return typeByGroup[i];
			}
		}
        return MediaTypes.TYPE_OTHER;
    }
    
    /**
     * Return <code>true</code> if the file is of the specified type.
     *
     * @param filename Name of file.
     * @param type The target type.
     */
    public static boolean matchesType(String filename, Integer type) {
    	filename = filename.toUpperCase();
        if (type == MediaTypes.TYPE_ANY) {
        	return true; 
        } else if (type == MediaTypes.TYPE_FOLDER) {
            return filename.endsWith("/"); 
        } else if (type == MediaTypes.TYPE_IMAGE || type == MediaTypes.TYPE_AUDIO || type == MediaTypes.TYPE_VIDEO) {
        	// Maps a type to its group row: IMAGE 2 gives 0, AUDIO 3 gives 1, VIDEO 4 gives 2.
        	int index = type.intValue() - MediaTypes.TYPE_IMAGE.intValue();
			for (int i=0; i<extensions[index].length; ++i) {
				if (filename.endsWith(extensions[index][i])) return true;
			}		
			return false;
        } else if (type == MediaTypes.TYPE_OTHER) {
        	// OTHER means no trailing slash and no listed extension.
        	return MediaTypes.getMediaType(filename) == MediaTypes.TYPE_OTHER;
        }
        return false;
    }
    
    /**
     * @return true if file has extension JPEG
     */
	public static boolean isJpeg(String filename) {
		// Only the first three image extensions count, so PNG, GIF and BMP are not JPEG.
		for (int i=0; i<imageExtensions.length; ++i) {
			if (filename.toUpperCase().endsWith(imageExtensions[i])) return true;
		}
		return false;
	}    
    
    /**
     * Create & return an array holding the folder icon.
     *
     * @return An <code>Image[]</code>
     */
    public static Image[] getIcons() {
    	Image[] icons = new Image[1];
    	// Uses the same image id as the folder icon in getIcon.
    	icons[0] = UiUtil.loadImageById(45);
        return icons;
    }
    
    /**
     * Return the icon for a specific file type.
     *
     * @param type The file type constant.
     *
     * @return An <code>Image</code>.
     */
    public static Image getIcon(Integer type) {
        Image result = null;
        if (type == TYPE_FOLDER) {
			result = UiUtil.loadImageById(45);
		} else if (type == TYPE_IMAGE) {
			result = UiUtil.loadImageById(42);
		} else if (type == TYPE_AUDIO) {
			result = UiUtil.loadImageById(43);
		} else if (type == TYPE_VIDEO) {
			// Audio and video share image 43. Any unlisted type gets 44.
			result = UiUtil.loadImageById(43);
		} else {
			result = UiUtil.loadImageById(44);
        }
        return result;
    }

}
