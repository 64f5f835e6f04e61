package unnamed;

import com.zenratix.client.Visto;

/**
 * Tell-a-friend: shows the recommendation text (AppStrings.tellAFriendTitle/Text) for the user to
 * pass on, then returns to the Status screen.
 */
public final class TellAFriend {
    private static TellAFriend instance;

    public static TellAFriend getInstance() {
        if (instance == null) {
            instance = new TellAFriend();
        }
        return instance;
    }

    public static boolean isAvailable() {
        return AppStrings.tellAFriendText != null && AppStrings.tellAFriendText.length() > 0;
    }

    public void show() {
        DetailForm form = new DetailForm(4, AppStrings.tellAFriendTitle, AppStrings.tellAFriendText);
        // back to the Status screen, which offers this command
        form.setPreviousScreen(StatusScreen.getInstance());
        Visto.myDisplay.setCurrent(form);
    }
}
