package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared header, tab bar, scroll arrows and sync icon. Subclasses only draw the area below
 * getHeaderBottom in drawContent.
 */
public abstract class TitledCanvas extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	public final static int charWidthW = UiUtil.getFontSmall().charWidth('W');
	/**
	 * OR with 1 forces an odd size so the arrow triangles have a centre pixel. A 'W' 8 px wide
	 * gives iconSize 9 and iconHalf 5.
	 */
	public static int iconSize = charWidthW | 1;
	/** Show solid menu arrow for more items in menu? Convenience value to client */
	public boolean showUpArrow = false;
	/** Show solid menu arrow for more items in menu? Convenience value to client */
	public boolean showDownArrow = false;
	public boolean sized = false;
	private static final int iconHalf = (iconSize + 1) >> 1;
	private static final Image titleIconNormal;
	private static final Image titleIconActive;// normal icon and the one for busy state (aka action needed)
	public static final int iconWidth;
	public static final int iconHeight;
	private boolean commandsLocked = false;
	private Hashtable baseCommands = new Hashtable(16);  // commands at base state
	private Hashtable pendingCommands = new Hashtable(16);  // commands manipulated at a particular state

	/** Title of canvas */
	public String title = null;
	public String subtitle = null;
	/** true when the header is drawn in title mode with tab bar and arrows */
	public boolean titleMode = false;
	public int tabId;
	/** maximum width available for the title text */
	private int textWidth;
	/**	flag indicating whether footer should be displayed */
	public boolean noFooter = false;

	private int barTop = TabBar.getInstance().getBarHeight();
	/** bar height, used for title mode and to determine content bottom boundary */
	private int barHeight;
	/** y-pos at which content area starts. points on underline for normal title, bottom of title
	 *  text for subtitle mode */
	private int contentBottom;


	/**
	 * returns Y pos at which content area starts.
	 */
	public final int getHeaderBottom() {
		// Computed lazily. It recomputes when nothing has been computed yet, or in title mode when
		// the tab bar height has changed since the last layout.
		if ( 0 == barHeight 
				|| (titleMode && barTop != TabBar.getInstance().getBarHeight()) ) {
			if ( titleMode ) {
				barTop = TabBar.getInstance().getBarHeight();
				barHeight = UiUtil.getFontSmall().getHeight() + 2;
				contentBottom = barHeight + barTop;
				// Leaves room for the 7-px arrow strips on each side plus padding.
				textWidth = screenWidth - 8 - 10;
			} else {
				if (null != subtitle) {
					barHeight = 2 * UiUtil.getFontSmall().getHeight() + 2;
					textWidth = screenWidth - 2 - 4 - iconWidth;
				} else {
					barHeight = UiUtil.getFontSmall().getHeight() + 2;
					textWidth = screenWidth - 10 - iconWidth - iconSize;
				}

				contentBottom = barHeight ;
			}
		}	
		
		return contentBottom;
	}


	static {
		// A throwaway canvas gives the screen size before any instance exists.
		Canvas aCanvas = new Canvas() {
			public void paint(Graphics g) {
			}
		};

		screenWidth = aCanvas.getWidth();
		screenHeight = aCanvas.getHeight();

		// Class initialisation needs image 20 to load, since its size is read right below; a null
		// here fails the whole class.
		titleIconNormal = UiUtil.loadImageById(20);
		titleIconActive = UiUtil.loadImageById(39);

		// get size from a title icon
		iconWidth = titleIconNormal.getWidth();
		iconHeight = titleIconNormal.getHeight();
	}

	/*
	 * atomic commands
	 */
	public final void freezeCommands() {
		this.commandsLocked = true;
		this.pendingCommands = new Hashtable(16);
		Enumeration enumBaseCommands = this.baseCommands.elements();
		Object cmd;
		while (enumBaseCommands.hasMoreElements()) {
			if ((cmd = enumBaseCommands.nextElement()) != null) {
				this.pendingCommands.put(cmd, cmd);
			}
		}
	}

	public void addCommand(Command aCommand) {
		Hashtable aHash;
		if (this.commandsLocked) {
			aHash = this.pendingCommands;
		} else { // bypass, if we are in the intial state
			aHash = this.baseCommands;
			super.addCommand(aCommand);
		}
		// Each command is its own key, so adding one twice keeps one entry. A null command throws
		// from Hashtable.
		aHash.put(aCommand, aCommand);
	}

	public void removeCommand(Command aCommand) {
		Hashtable aHash;
		if (this.commandsLocked) {
			aHash = this.pendingCommands;
		} else { // bypass, if we are in the intial state
			aHash = this.baseCommands;
			super.removeCommand(aCommand);
		}
		aHash.remove(aCommand);
	}

	private boolean commandsChanged() {
		if (this.pendingCommands.size() != this.baseCommands.size()) {
			// at least one command added or removed, easy case
			return true;
		}
		Enumeration pending = this.pendingCommands.elements();
		Object cmd;
		while (pending.hasMoreElements()) {
			cmd = pending.nextElement();
			if (this.baseCommands.get(cmd) == null) {
				// at least one has been removed and another addad
				return true;
			}
		}
		return false; // nothing special happened
	}

	/**
	 * Touches the platform menu only when the pending set differs from the base set. It then
	 * removes all base commands and adds the pending ones in Hashtable order, not insertion order.
	 */
	public final void restoreCommands() {
		if (!this.commandsLocked) {
			// we are already in the initial state
			return;
		}
		// compare the containers, use the extra-cheap way, compare size
		if (this.commandsChanged()) {
			// we *really* have to modify, remove all base commands first, add later
			Command cmd = null;
			Enumeration removable = this.baseCommands.elements();
			while (removable.hasMoreElements()) {
				super.removeCommand((Command) removable.nextElement());
			}
			this.baseCommands.clear();
			Enumeration addable = this.pendingCommands.elements();
			while (addable.hasMoreElements() && (cmd = (Command) addable.nextElement()) != null) {
				super.addCommand(cmd);
				this.baseCommands.put(cmd, cmd);
			}
		}
		this.commandsLocked = false;
	}

	public final void enableTitleMode() {
		// If the layout is already computed, content is moved below the tab bar; otherwise
		// getHeaderBottom does this on first use.
		if ( !this.titleMode && 0 != contentBottom) {
			contentBottom = barTop + barHeight;
		}
		
		this.titleMode = true;
	}

	public void setTitle(String txt) {
		// A null txt keeps the current title. contentBottom only ever grows here, to at least one
		// line of small text.
		if (txt != null) {
			this.title =  txt;
		}

		int height = UiUtil.getFontSmall().getHeight() + 2;
		if ( height > contentBottom ) {
			contentBottom = height; 
		}
	}

	/**
    *
    * main title, subtitle
    *
    */
	public void setTitles(String text1, String text2) {
		this.title = text1;
		this.subtitle = text2;
		if (null != this.subtitle) {
			contentBottom = (2 * UiUtil.getFontSmall().getHeight()) + 2;
		} else {
			contentBottom = UiUtil.getFontSmall().getHeight() + 2;
		}		
	}

	/**
	 * getHeaderBottom runs first so barHeight, textWidth and contentBottom are valid before any
	 * drawing. The sync icon and cursors are drawn after the content so they stay on top.
	 */
	public final void paint(final Graphics g) {
		getHeaderBottom();
		barTop = TabBar.getInstance().getBarHeight();

		if (titleMode) { // title gets title specific background
			drawTitleBackground(g);
			drawArrows(g);
			drawTitleText(g);
		} else {
			drawNormalBar(g);
		}
		drawContent(g);
		drawSyncIcon(g);
		if ( ! this.noFooter ) {
			drawCursors(g);
		}
	} // end paint

	public abstract void drawContent(final Graphics g);

	/**
	 * Updates the static size seen by every instance. Cached textWidth is not recomputed while
	 * barHeight is non-zero.
	 */
	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		Canvas aCanvas = new Canvas() {
			public void paint(Graphics g) {
			}
		};
		screenWidth = aCanvas.getWidth();
		screenHeight = aCanvas.getHeight();

		sized = true;
	}

	private void drawArrows(Graphics g) {
		// title arrows	
		g.setColor(102);
		g.fillRect(0,							barTop, 7, barHeight );
		g.fillRect(screenWidth - 2 - 5,	barTop, 7, barHeight );
		
		g.setColor(16777215);
		final int yPos = barTop + (barHeight/2);
		g.fillTriangle(7, 			yPos - 5, 
							7, 			yPos + 5, 
							7 - 5, 		yPos);
		g.fillTriangle(screenWidth - 5 - 2, 	yPos - 5, 
							screenWidth - 5 - 2, 	yPos + 5, 
							screenWidth - 2, 		yPos);
	}


	private void drawTitleBackground(final Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, barTop);
		TabBar.getInstance().drawTab(g, 0, 0, this.tabId);		
	}

	private void drawTitleText(final Graphics g ) {	
		g.setColor(102);
		g.fillRect(		7,	barTop,
							screenWidth - 2 * 7, barHeight );

		// title text
		final Font small = UiUtil.getFontSmall();
		g.setFont(small);
		g.setColor(16777215);
		if ( null != title ) {
			String displayedTitle = UiUtil.truncateText(small, this.title, textWidth);
			// Centres the title between the arrow strips: with screen 176 and title 60 px, x =
			// (176-60-18)/2+9 = 58.
			g.drawString(	displayedTitle,
								(screenWidth - small.stringWidth(displayedTitle) - 8 - 10 ) / 2 + 4 + 5, barTop + 1,
								Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawNormalBar(Graphics g) // make the background for a header.
	{
		g.setColor(102);
		g.fillRect(0, 0, screenWidth, getHeaderBottom());
		g.setColor(16777215);
		// Paints 50 px past the screen height, so the area below the header is cleared for any
		// canvas height.
		g.fillRect(0, getHeaderBottom(), TitledCanvas.screenWidth, TitledCanvas.screenHeight+50);
        
		Font small = UiUtil.getFontSmall();
		g.setFont(small);
		if(this.title != null) {
			String sampleText = UiUtil.truncateText(small, this.title, this.textWidth);
			g.drawString(sampleText, 2, 1,
						Graphics.TOP | Graphics.LEFT
			);
		}

		if (subtitle != null) {
			// The subtitle starts halfway down the two-line header.
			g.drawString(
				UiUtil.truncateText(small, this.subtitle, this.textWidth),
				2, 
				contentBottom / 2,
				Graphics.TOP | Graphics.LEFT
			);
		}
	}

	private void drawCursors(final Graphics g ) {
		// cursor
		int lowY = 1;
		if ( titleMode ) {
			g.setColor(0);
			// In title mode the cursors are black and centred in the tab bar; otherwise they are
			// white on the header bar.
			lowY = (barTop - 2 * iconHalf - 2) /2 + iconHalf;			
		} else {
			g.setColor(16777215);
			lowY = 1 + iconHalf;

			if (null != this.subtitle) {
				lowY = contentBottom / 2 + iconHalf;
			}
		}

		int xPos = screenWidth - iconSize - 2;
		int yPos = lowY ;

		if ( this.showUpArrow ) {	
			g.fillTriangle(xPos + (iconSize >> 1), yPos - iconHalf,
							xPos - 1, yPos,
							xPos + iconSize, yPos
			);
		}
		if ( this.showDownArrow ) {
			// The down arrow sits 2 px below the up arrow's base so the two do not touch.
			yPos += 2;
			g.fillTriangle(xPos + (iconSize >> 1), yPos + iconHalf - 1,
							xPos, yPos,
							xPos + iconSize - 1, yPos
			);
		}
	}

    public void drawSyncIcon(final Graphics g ) {
        int offsetx = 0;
        int offsety = 0;
        if( titleMode) {
            offsetx = screenWidth - (4 + iconSize) - 1;
            offsety = (barTop - TitledCanvas.iconHeight)/2;
        } else if (null != subtitle) {
            offsetx = screenWidth - 2 - 1;
            offsety = 1;
        } else {
            offsetx = screenWidth - (4 + iconSize) - 1;
            offsety = 1;
        }

        // States 1-3 show the sync icon. Any other state erases that spot with the bar colour.
        // Because the anchor is TOP|RIGHT, offsetx is the icon's right edge, hence the rectangle
        // starts at offsetx - iconWidth.
        final int syncResult = SyncEngine.channelStates[0];
        if( syncResult == 1 || syncResult == 2 || syncResult == 3){
            if(titleMode){
                g.drawImage(titleIconActive, offsetx, offsety, (Graphics.TOP | Graphics.RIGHT));
            }else{
                g.drawImage(titleIconNormal, offsetx, offsety, (Graphics.TOP | Graphics.RIGHT));
            }
        }else{
            if(titleMode){
                g.setColor(16777215);
            }else{
                g.setColor(102);
            }
            g.fillRect(offsetx-TitledCanvas.iconWidth, offsety, TitledCanvas.iconWidth,TitledCanvas.iconHeight);
        }
    }
}
