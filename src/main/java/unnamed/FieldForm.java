/*
 * Collects up to six text entries for a SyncManager. Callers set header, image, submitLabel and
 * screenId and add fields, then call show, which builds the items and commands and displays the
 * form. On submit each field is trimmed into values and checked, and the first failure shows an
 * alert and stops; after a successful submit, getValue returns what was entered. reset clears
 * everything so the same form can be reused for another screen.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * An input form of up to six text fields. Submit checks every field and then calls
 * listener.onSubmit(screenId). Back calls listener.onBack(screenId).
 */
public final class FieldForm 
	extends Form
	implements CommandListener
{	
	public SyncManager listener;
	public String header = null;
	public Image image = null;
	public int screenId = 0;
	
	private Command submitCommand = null;
	private Command cancelCommand = null;
	public String submitLabel = AppStrings.selectLabel;
	private String[] values;
	private String[] labels;
	private TextField[] fields;
	private int[] fieldTypes;
	private int fieldCount = 0;
	
	public FieldForm(SyncManager listener) {
		super("");
		this.listener = listener;
		// allow up to six fields
		values = new String[6];
		fields = new TextField[6];
		labels = new String[6];
		fieldTypes = new int[6];
	}

	/**
	 * Only records the field; nothing is displayed until show. A seventh call before reset indexes
	 * past the six-slot arrays and throws ArrayIndexOutOfBoundsException.
	 */
	public final void addField(String label, String value,int type) {		
		this.labels[fieldCount] = label;
		this.values[fieldCount] = value;
		this.fieldTypes[fieldCount] = type;
		fieldCount++;
	}
	
	/**
	 * Holds the initial value until a submit, and the trimmed entered text after one.
	 */
	public final String getValue(int index) {
		return values[index];
	}
	
	public final void show() {
		buildForm();
		Visto.myDisplay.setCurrent(this);		
	}
	
	private void buildForm() {
		if (header != null){
			StringItem headerItem = new StringItem(null,header,StringItem.PLAIN);
			headerItem.setFont(UiUtil.getFontMedium());
			this.append(headerItem);
		}
		if (image != null) {
			append(image);
		}
		
		for (int i = 0;i<fieldCount;i++) {
			int maxChars = 0;
			int attributes = 0;
			// Type codes choose the length and input constraint; for example, type 3 gives a
			// 64-character PASSWORD field and type 9 a 256-character uneditable one.
			switch(fieldTypes[i]) {
				case 1:
				case 6:
				case 7:
					maxChars = 64;
					attributes = TextField.ANY;
					break;
				case 2:
					maxChars = 256;
					attributes = TextField.EMAILADDR;
					break;
				case 3:
					maxChars = 64;
					attributes = TextField.PASSWORD;
					break;
				case 4:
					maxChars = 100;
					attributes = TextField.ANY;
					break;
				case 5:
					maxChars = 128;
					attributes = TextField.ANY;
					break;
				case 8:
					maxChars = 100;
					attributes = TextField.EMAILADDR;
					break;
				case 9:
					maxChars = 256;
					attributes = TextField.UNEDITABLE;
					break;
				default:
					break;

			}
			fields[i] = new TextField(labels[i],values[i],maxChars,attributes);
			append(fields[i]);
		}
	
		// Created fresh on each build, so reset removes exactly the commands that were added.
		submitCommand = new Command(submitLabel,Command.SCREEN,1);
		cancelCommand = new Command(AppStrings.backLabel,Command.BACK,1);
		addCommand(submitCommand);
		addCommand(cancelCommand);
		setCommandListener(this);		
	}
	
	public final void reset() {
		this.screenId = 0;
		this.header = null;
		this.image = null;
		// a second reset has no commands to remove; MicroEmulator throws on removeCommand(null)
		if (this.submitCommand != null) {
			this.removeCommand(submitCommand);
			this.removeCommand(cancelCommand);
		}
		this.submitCommand = null;
		this.cancelCommand = null;
		for (int i=0;i<6;i++) {
			values[i] = null;
			fields[i] = null;
			labels[i] = null;
			fieldTypes[i] = 0;
		}
		this.fieldCount = 0;
		this.deleteAll();
	}
	
	public final void commandAction(Command c,Displayable d) {
		if (c==submitCommand) {
			for (int i = 0;i<fieldCount;i++) {
				// values is updated field by field, so after a failed submit the earlier fields
				// already hold their new trimmed text.
				values[i] = fields[i].getString().trim();
				
				// e-mail address fields must contain '@' and '.'
				if (fieldTypes[i] == 2 || fieldTypes[i] == 8) {
					if (values[i].indexOf('@') < 0 || values[i].indexOf('.') < 0) {
						AlertException ae = new AlertException(392);
					    Visto.myDisplay.setCurrent(ae.toAlert());
					    return;
					}
				}
				// The e-mail check runs first, so an empty e-mail field reports 392 rather than
				// 391.
				if (values[i].equals("")) {
					AlertException ae = null;
                    if (fieldTypes[i] == 3) {
                        ae = new AlertException(394);
                    } else {
                        ae = new AlertException(391);
                    }					
				    Visto.myDisplay.setCurrent(ae.toAlert());					
				    return;	
				}
			}
			listener.onSubmit(screenId);
		}
		else	
			if (c==cancelCommand) {
				listener.onBack(screenId);
		}
	}
	
}
