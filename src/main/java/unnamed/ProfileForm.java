package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A Form that shows a contact record.
 *
 */
public final class ProfileForm extends Form implements CommandListener {

    /**
     * Every text field is created in buildForm, so buildForm must run before getProfile or the
     * save command, or those calls hit null fields.
     */
    private Visto client;

    // This sets the mode the form presents
    // 1: all fields with the save and cancel commands; otherwise only the name fields
    private int formMode = 1;

    private TextField nameField = null;
    private TextField accountField = null;
    private TextField field2 = null;
    private TextField field3 = null;
    private TextField field4 = null;
    private TextField field5 = null;
    private TextField field6 = null;
    private TextField field7 = null;
    private TextField field8 = null;
    private TextField field9 = null;
    private TextField field10 = null;
    private TextField field11 = null;
    private TextField field12 = null;
    private TextField field13 = null;
    private TextField field14 = null;
    private TextField field15 = null;

    private static final Command saveCommand =
        new Command(AppStrings.saveLabel, Command.SCREEN, 1);
    private static final Command cancelCommand =
        new Command(AppStrings.cancelLabel, Command.CANCEL, 2);

    private ContactRecord profile = null;
    private boolean isNewProfile = true;
    private int focusIndex;
    private Displayable previousScreen;

    /**
     * Constructor to use for showing a record in a Form.
     *
     * @param profile The ContactRecord object to show.
     * @param isNewProfile Whether the ContactRecord is a new one
     * @param focusIndex Index of a textfield on focus
     * @param mode 1 to show all fields and the commands
     */
    public ProfileForm(ContactRecord profile, boolean isNewProfile, int focusIndex, int mode) {
        // The title starts as the new-contact label; setupCommands replaces it for an existing
        // record.
        super(AppStrings.newContactLabel);

        this.profile = profile;
        this.isNewProfile = isNewProfile;
        this.focusIndex = focusIndex;
        this.formMode = mode;

        this.client = Visto.getInstance();

        // Any exception from the folder lookup is swallowed so the form can still be built.
        try {
            Folder root = Folder.getRoot();
            root.findChildByKind(8);
        } catch (Exception e) {
        }

        // setupCommands reads isNewProfile and formMode, so it must run after both are assigned.
        setupCommands();
    }

    /**
     * Builds the form fields based on the given ContactRecord.
     */
    public final void buildForm() {
        // The current screen is captured before setCurrent(this) below, so cancel can return to
        // it.
        previousScreen = Visto.myDisplay.getCurrent();
        // Clears earlier items so buildForm can be called again without duplicating fields.
        deleteAll();

        // A null record is replaced with an empty one, so save always has an object to write into.
        if (profile == null) {
            profile = new ContactRecord();
        }

        nameField = new TextField(AppStrings.lastNameLabel, profile.lastName, 100, TextField.ANY);
        accountField = new TextField(AppStrings.firstNameLabel, profile.givenName, 100, TextField.ANY);
        this.append(nameField);
        this.append(accountField);

        // Screen order differs from field numbering: direct connect (14) follows work phone 2, and
        // pager (15) follows home phone 2. focusIndex follows the field number, not the screen
        // position.
        if (formMode == 1) {
            field2 = new TextField(AppStrings.emailFieldLabel, profile.email1, 100, TextField.ANY);
            field3 = new TextField(AppStrings.email2Label, profile.email2, 100, TextField.ANY);
            field4 = new TextField(AppStrings.email3Label, profile.email3, 100, TextField.ANY);
            field5 = new TextField(AppStrings.mobilePhoneLabel, profile.tel16, 100, TextField.ANY);
            field6 = new TextField(AppStrings.workPhoneLabel, profile.tel512, 100, TextField.ANY);
            field7 = new TextField(AppStrings.workPhone2Label, profile.tel544, 100, TextField.ANY);
            field14 = new TextField(AppStrings.directConnectLabel, profile.tel528, 100, TextField.ANY);
            field8 = new TextField(AppStrings.homePhoneLabel, profile.tel8, 100, TextField.ANY);
            field9 = new TextField(AppStrings.homePhone2Label, profile.tel40, 100, TextField.ANY);
            field15 = new TextField(AppStrings.pagerLabel, profile.tel64, 100, TextField.ANY);
            field10 = new TextField(AppStrings.workFaxLabel, profile.tel516, 100, TextField.ANY);
            field11 = new TextField(AppStrings.homeFaxLabel, profile.tel12, 100, TextField.ANY);
            field12 = new TextField(AppStrings.companyLabel, profile.org, 100, TextField.ANY);
            field13 = new TextField(AppStrings.titleLabel, profile.title, 100, TextField.ANY);

            this.append(field2);
            this.append(field3);
            this.append(field4);
            this.append(field5);
            this.append(field6);
            this.append(field7);
            this.append(field14);
            this.append(field8);
            this.append(field9);
            this.append(field15);
            this.append(field10);
            this.append(field11);
            this.append(field12);
            this.append(field13);
        }

        // The form is made current before an item inside it is focused.
        Visto.myDisplay.setCurrent(this);
        // -1 means no focus request. An index outside 0 to 15, or 2 to 15 when formMode is not 1,
        // maps to a null field and focuses nothing.
        if (-1 != focusIndex) {
            TextField tgtField = null;
            switch (focusIndex) {
                case 0:
                    tgtField = nameField;
                    break;
                case 1:
                    tgtField = accountField;
                    break;
                case 2:
                    tgtField = field2;
                    break;
                case 3:
                    tgtField = field3;
                    break;
                case 4:
                    tgtField = field4;
                    break;
                case 5:
                    tgtField = field5;
                    break;
                case 6:
                    tgtField = field6;
                    break;
                case 7:
                    tgtField = field7;
                    break;
                case 8:
                    tgtField = field8;
                    break;
                case 9:
                    tgtField = field9;
                    break;
                case 10:
                    tgtField = field10;
                    break;
                case 11:
                    tgtField = field11;
                    break;
                case 12:
                    tgtField = field12;
                    break;
                case 13:
                    tgtField = field13;
                    break;
                case 14:
                    tgtField = field14;
                    break;
                case 15:
                    tgtField = field15;
                    break;
                default:
                    break;
            }
            if (null != tgtField) {
                Visto.myDisplay.setCurrentItem(tgtField);
            }
        }
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == saveCommand) {
            // The record is written before validation, so a rejected save still leaves the edited
            // values in the record.
            profile.lastName = nameField.getString();
            profile.givenName = accountField.getString();

            // In other modes only the names are copied; the rest of the record keeps its values.
            if (formMode == 1) {
                profile.email1 = field2.getString();
                profile.email2 = field3.getString();
                profile.email3 = field4.getString();
                profile.tel16 = field5.getString();
                profile.tel512 = field6.getString();
                profile.tel544 = field7.getString();
                profile.tel8 = field8.getString();
                profile.tel40 = field9.getString();
                profile.tel516 = field10.getString();
                profile.tel12 = field11.getString();
                profile.org = field12.getString();
                profile.title = field13.getString();
                profile.tel528 = field14.getString();
                profile.tel64 = field15.getString();
            }

            // Trimming means names made only of spaces count as empty. Alert 351 is shown and the
            // form is left without finishing the save.
            if ("".equals(profile.lastName.trim()) && "".equals(profile.givenName.trim())) {
                AlertException a = new AlertException(351);
                Visto.myDisplay.setCurrent(a.toAlert());
                return;
            }

            if (isNewProfile) {
                return;
            }
        } else if (c == cancelCommand) {
            Visto.myDisplay.setCurrent(previousScreen);
        }
    }

    private void setupCommands() {
        if (! isNewProfile) {
            this.setTitle(AppStrings.editContactLabel);
        }
        // Without mode 1 there is no save or cancel command and no listener, so the form is
        // view-only.
        if (formMode == 1) {
            this.addCommand(saveCommand);
            this.addCommand(cancelCommand);
            this.setCommandListener(this);
        }
    }

    /**
     * @return Returns the profile.
     */
    public final ContactRecord getProfile() {
        // Only the two name fields are copied here; other fields reach the record only through the
        // save command.
        profile.lastName = nameField.getString();
        profile.givenName = accountField.getString();
        return profile;
    }
}
