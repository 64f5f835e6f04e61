/*
 * Shows a contact record as editable text fields: the two name fields always, and in mode 1 also
 * the email, phone, pager, company and title fields along with save and cancel commands. The
 * constructor only stores its arguments and sets the title and commands. buildForm then creates
 * the fields from the record, makes the form current and can focus one field. commandAction and
 * getProfile copy field text back into the same record, so buildForm must run before either of
 * them is called.
 */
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

    private Visto visto;

    // This sets the mode the form presents
    // 1: all fields with the save and cancel commands; otherwise only the name fields
    private int formMode = 1;

    /**
     * Each field stays null until buildForm runs. When the mode is not 1, only the last-name and
     * first-name fields are ever created.
     */
    private TextField lastNameField = null;
    private TextField firstNameField = null;
    private TextField email1Field = null;
    private TextField email2Field = null;
    private TextField email3Field = null;
    private TextField mobilePhoneField = null;
    private TextField workPhoneField = null;
    private TextField workPhone2Field = null;
    private TextField homePhoneField = null;
    private TextField homePhone2Field = null;
    private TextField workFaxField = null;
    private TextField homeFaxField = null;
    private TextField companyField = null;
    private TextField titleField = null;
    private TextField directConnectField = null;
    private TextField pagerField = null;

    /**
     * These commands are static, so every ProfileForm instance shares the same two Command
     * objects; commandAction tells them apart by identity.
     */
    private static final Command saveCommand =
        new Command(AppStrings.saveLabel, Command.SCREEN, 1);
    private static final Command cancelCommand =
        new Command(AppStrings.cancelLabel, Command.CANCEL, 2);

    /**
     * May be null when passed in; buildForm replaces a null record with a new ContactRecord before
     * reading it.
     */
    private ContactRecord profile = null;
    private boolean isNewProfile = true;
    /**
     * Set to -1 for no initial focus. Values 0 to 15 pick a field in buildForm's switch, and that
     * numbering does not follow the order in which fields are appended.
     */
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
        // The new-contact title set here is changed to the edit title in setupCommands when
        // isNewProfile is false.
        super(AppStrings.newContactLabel);

        this.profile = profile;
        this.isNewProfile = isNewProfile;
        this.focusIndex = focusIndex;
        this.formMode = mode;

        this.visto = Visto.getInstance();

        try {
            Folder root = Folder.getRoot();
            root.findChildByKind(8);
        } catch (Exception e) {
        }

        // setupCommands reads isNewProfile and formMode, so it has to run after both are assigned
        // above.
        setupCommands();
    }

    /**
     * Builds the form fields based on the given ContactRecord.
     */
    public final void buildForm() {
        // Captured before setCurrent(this) below, so the cancel command goes back to whatever
        // screen was showing when buildForm was called.
        previousScreen = Visto.myDisplay.getCurrent();
        // Clearing the form first lets buildForm be called again without appending a second copy
        // of every field.
        deleteAll();

        if (profile == null) {
            profile = new ContactRecord();
        }

        // Each field holds at most 100 characters, so a longer value in the record would not fit
        // into its field.
        lastNameField = new TextField(AppStrings.lastNameLabel, profile.lastName, 100, TextField.ANY);
        firstNameField = new TextField(AppStrings.firstNameLabel, profile.givenName, 100, TextField.ANY);
        this.append(lastNameField);
        this.append(firstNameField);

        // The extra fields are created and appended only in mode 1; any other mode leaves them
        // null.
        if (formMode == 1) {
            email1Field = new TextField(AppStrings.emailFieldLabel, profile.email1, 100, TextField.ANY);
            email2Field = new TextField(AppStrings.email2Label, profile.email2, 100, TextField.ANY);
            email3Field = new TextField(AppStrings.email3Label, profile.email3, 100, TextField.ANY);
            mobilePhoneField = new TextField(AppStrings.mobilePhoneLabel, profile.tel16, 100, TextField.ANY);
            workPhoneField = new TextField(AppStrings.workPhoneLabel, profile.tel512, 100, TextField.ANY);
            workPhone2Field = new TextField(AppStrings.workPhone2Label, profile.tel544, 100, TextField.ANY);
            directConnectField = new TextField(AppStrings.directConnectLabel, profile.tel528, 100, TextField.ANY);
            homePhoneField = new TextField(AppStrings.homePhoneLabel, profile.tel8, 100, TextField.ANY);
            homePhone2Field = new TextField(AppStrings.homePhone2Label, profile.tel40, 100, TextField.ANY);
            pagerField = new TextField(AppStrings.pagerLabel, profile.tel64, 100, TextField.ANY);
            workFaxField = new TextField(AppStrings.workFaxLabel, profile.tel516, 100, TextField.ANY);
            homeFaxField = new TextField(AppStrings.homeFaxLabel, profile.tel12, 100, TextField.ANY);
            companyField = new TextField(AppStrings.companyLabel, profile.org, 100, TextField.ANY);
            titleField = new TextField(AppStrings.titleLabel, profile.title, 100, TextField.ANY);

            this.append(email1Field);
            this.append(email2Field);
            this.append(email3Field);
            this.append(mobilePhoneField);
            this.append(workPhoneField);
            this.append(workPhone2Field);
            this.append(directConnectField);
            this.append(homePhoneField);
            this.append(homePhone2Field);
            this.append(pagerField);
            this.append(workFaxField);
            this.append(homeFaxField);
            this.append(companyField);
            this.append(titleField);
        }

        // The form is made current before one of its items gets the focus.
        Visto.myDisplay.setCurrent(this);
        // For example, focusIndex 14 selects directConnectField, although it is the seventh field
        // appended. When the mode is not 1, indexes 2 to 15 pick a null field, so no focus is set,
        // and any value above 15 also sets none.
        if (-1 != focusIndex) {
            TextField tgtField = null;
            switch (focusIndex) {
                case 0:
                    tgtField = lastNameField;
                    break;
                case 1:
                    tgtField = firstNameField;
                    break;
                case 2:
                    tgtField = email1Field;
                    break;
                case 3:
                    tgtField = email2Field;
                    break;
                case 4:
                    tgtField = email3Field;
                    break;
                case 5:
                    tgtField = mobilePhoneField;
                    break;
                case 6:
                    tgtField = workPhoneField;
                    break;
                case 7:
                    tgtField = workPhone2Field;
                    break;
                case 8:
                    tgtField = homePhoneField;
                    break;
                case 9:
                    tgtField = homePhone2Field;
                    break;
                case 10:
                    tgtField = workFaxField;
                    break;
                case 11:
                    tgtField = homeFaxField;
                    break;
                case 12:
                    tgtField = companyField;
                    break;
                case 13:
                    tgtField = titleField;
                    break;
                case 14:
                    tgtField = directConnectField;
                    break;
                case 15:
                    tgtField = pagerField;
                    break;
                default:
                    break;
            }
            if (null != tgtField) {
                Visto.myDisplay.setCurrentItem(tgtField);
            }
        }
    }

    /**
     * Save copies text from every field that exists into the record, following the same mode check
     * that buildForm used. Cancel restores the screen captured in buildForm.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if (c == saveCommand) {
            profile.lastName = lastNameField.getString();
            profile.givenName = firstNameField.getString();

            if (formMode == 1) {
                profile.email1 = email1Field.getString();
                profile.email2 = email2Field.getString();
                profile.email3 = email3Field.getString();
                profile.tel16 = mobilePhoneField.getString();
                profile.tel512 = workPhoneField.getString();
                profile.tel544 = workPhone2Field.getString();
                profile.tel8 = homePhoneField.getString();
                profile.tel40 = homePhone2Field.getString();
                profile.tel516 = workFaxField.getString();
                profile.tel12 = homeFaxField.getString();
                profile.org = companyField.getString();
                profile.title = titleField.getString();
                profile.tel528 = directConnectField.getString();
                profile.tel64 = pagerField.getString();
            }

            // The check runs after the copy, so the record already holds the blank names when the
            // alert with code 351 replaces the form.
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

    /**
     * Commands and the listener are added only in mode 1, so in any other mode the form has
     * neither a save nor a cancel command.
     */
    private void setupCommands() {
        if (! isNewProfile) {
            this.setTitle(AppStrings.editContactLabel);
        }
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
        // Only the two name fields are refreshed here; any edits to the other fields reach the
        // record only through the save command.
        profile.lastName = lastNameField.getString();
        profile.givenName = firstNameField.getString();
        return profile;
    }
}
