/*
 * Shows a phone-number entry form and places a call through Visto when the entry passes
 * validation. getInstance builds the single instance, whose constructor fills the shared static
 * form, field and commands; showCallForm records the current screen and shows the form.
 * commandAction sends Back to that saved screen, Call to validation and Visto.makeCall, and any
 * rejection or call failure to a reusable error form whose Back returns to the entry form.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class CallScreen
    implements CommandListener {
  private static Form callForm;
  private static CallScreen instance;
  private static Displayable previousScreen;

  private static TextField phoneNumberField;
  private static String phoneNumber;

  private static Command backCommand,
      callCommand;

  private static Form errorForm;
  private static StringItem errorText;
  private static Command errorBackCommand;

  /**
   * Sets instance first so getInstance can return it; the field starts empty and takes at most 14
   * phone-number characters.
   */
  private CallScreen() {
    instance = this;

    phoneNumber = "";

    callForm = new Form(AppStrings.callNumberLabel);

    phoneNumberField = new TextField(
        "",
        phoneNumber,
        14,
        TextField.PHONENUMBER);

    callForm.append(phoneNumberField);

    backCommand = new Command(AppStrings.backLabel,
                              Command.BACK,
                              1);

    callCommand = new Command(AppStrings.callLabel,
                              Command.OK,
                              1);

    callForm.addCommand(callCommand);

    callForm.addCommand(backCommand);
    // Both forms use this listener, so commandAction tells their commands apart by identity.
    callForm.setCommandListener(this);
  }

  /**
   * Only the first call constructs; later calls return the same object and its static form.
   */
  public static CallScreen getInstance() {
    if (instance == null) {
      new CallScreen();
    }

    return instance;
  }

  /**
   * Uses the exception's message when no text is given. The error form is built on first use;
   * later calls only replace its text.
   */
  private void showError(String error,
                         Exception ex) {
    if (
        (error == null) ||
        (error.equals(""))) {
      error = ex.getMessage();
    }

    if (errorForm == null) {
      errorForm = new Form(AppStrings.callNumberLabel);
      errorText = new StringItem("", error);
      errorBackCommand = new Command(AppStrings.backLabel,
                                     Command.OK,
                                     1);
      errorForm.append(errorText);
      errorForm.addCommand(errorBackCommand);
      errorForm.setCommandListener(this);
    } else {
      errorText.setText(error);
    }

    showScreen(errorForm);
  }

  public static boolean isCallEnabled() {
    // Calling is enabled only when the property is exactly "True"; a missing value or "true"
    // disables it.
    String enablePhonecall = Visto.getInstance().getAppProperty("EnablePhoneCall");

    if (
        (enablePhonecall != null) &&
        (enablePhonecall.equals("True"))
        )

    {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Does nothing when calling is disabled; otherwise clears the last number and saves the current
   * screen so Back returns there.
   */
  public final void showCallForm() {
    if (!(isCallEnabled())) {
      return;
    }

    phoneNumberField.setString("");
    previousScreen = Visto.myDisplay.getCurrent();
    showItem(phoneNumberField);
  }

  private static void showItem(Item focusItem) {
    try {
      Visto.getInstance();
      // Shows the form that owns the item and focuses the number field; failures are ignored.
      // The form is made current first: a host may only move the focus in setCurrentItem.
      Visto.myDisplay.setCurrent(callForm);
      Visto.myDisplay.setCurrentItem(focusItem);
    } catch (Exception ex) {
    }
  }

  public final void commandAction(Command c,
                                  Displayable d) {
    if (c == backCommand) {
      showScreen(previousScreen);
    } else if (c == errorBackCommand) {
      showScreen(callForm);
    } else if (c == callCommand) {
      // A null or empty entry is rejected without calling Util.stripToPhoneNumber.
      phoneNumber = phoneNumberField.getString();

      boolean validPhoneNumber = false;
      if (
          (phoneNumber != null) &&
          (!(phoneNumber.equals("")))) {
        String cleanPhoneNumber = Util.stripToPhoneNumber(phoneNumber);

        // Valid only when Util.stripToPhoneNumber leaves the input unchanged, so any character it
        // would change rejects the number.
        validPhoneNumber = cleanPhoneNumber.equals(phoneNumber);
      } else {
        validPhoneNumber = false;
      }

      if (validPhoneNumber) {
        try {
          // Any exception from placing the call is shown on the error form with the security
          // message text.
          Visto.getInstance().makeCall(phoneNumber);
        } catch (Exception e) {
          showError(AppStrings.smsSecurityDialogMessage,
                    e);
        }
      } else {
        showError(AppStrings.invalidPhoneNumberMessage,
                  null);
      }
    }
  }

  private static void showScreen(Displayable screen) {
    Visto.getInstance();
    Visto.myDisplay.setCurrent(screen);
  }
}
