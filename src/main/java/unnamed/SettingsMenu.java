/*
 * Builds the settings list and sends each selection to a settings page, to mailbox handling, to an
 * upgrade, or to a yes/no dialog. Row positions are fixed in the constructor and kept in the index
 * fields, and commandAction compares the list's current index against them. Each confirmation goes
 * through an AlertForm that calls back onOk or onCancel, and pendingOp records which question was
 * asked so onOk knows whether to toggle warnings or to deactivate the device.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsMenu extends BaseListForm implements AlertListener, CommandListener {

	private Visto client;
	private SyncSettings config;
	private Displayable previousScreen = null;

	private ListRow[] items = null;
	private Form confirmForm = null;
	private ProgressThread progressThread = null;

	private static final Command selectCommand = new Command(AppStrings.selectLabel, Command.SCREEN, 1);
	private static final Command backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);

	private static final Command cancelCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);
	private AlertForm dialog = null;
	private int pendingOp = -1;
	private static final int CONFIRM_WARNINGS_TOGGLE = 1;
	private static final int CONFIRM_DEACTIVATE = 2;

	private int messageLimitIndex;
	private int mailboxesIndex;
	private int warningsIndex;
	private int quickMessagesIndex;

	private int signatureIndex;
	private int alertsIndex;
	private int upgradeIndex;
	private int deactivateIndex;
	private int unusedIndexA;
    private int unusedIndexB;
	private int benchmarkIndex;

	public SettingsMenu() {
		client = Visto.getInstance();
		// The screen that is current before this list appears is remembered so that Back can
		// return to it.
		previousScreen = Visto.myDisplay.getCurrent();
		config = Visto.config;

		// Starts at 11, drops one row when upgrades are off and three rows in every case, leaving
		// 8 or 7 rows: six fixed rows, the optional upgrade row and the deactivate row.
		int itemCount = 11;
		if (!UpgradeLauncher.isUpgradeEnabled())
			itemCount--;
		
		itemCount--;
		itemCount--;
		itemCount--;

		items = new ListRow[itemCount];
		int step = 0;

		messageLimitIndex = 0;
		items[step++] = new ListRow(AppStrings.messageLimitTitle, null, null, null);
		mailboxesIndex = 1;
		items[step++] = new ListRow(AppStrings.mailboxesLabel, null, null, null);
		warningsIndex = 2;
		items[step++] = new ListRow(AppStrings.warningMessagesLabel, null, null,null);
		quickMessagesIndex = 3;
		items[step++] = new ListRow(AppStrings.quickMessagesLabel, null, null, null);
		signatureIndex = 4;
		items[step++] = new ListRow(AppStrings.signatureLabel, null, null, null);
		alertsIndex = 5;
		items[step++] = new ListRow(AppStrings.alertsLabel, null, null, null);

		if (UpgradeLauncher.isUpgradeEnabled()) {
			upgradeIndex = step;
			items[step++] = new ListRow(AppStrings.upgradeApplicationTitle, null, null, null);
		} else
			upgradeIndex = -1;

		// Deactivate fills the last slot, index 7 with the upgrade row and 6 without it; step is
		// not advanced because the array is then full.
		deactivateIndex = step;
		items[step] = new ListRow(AppStrings.deactivatePrefix, null, null,
				null);
		// These indexes get -1, which is the position of no row in this list.
		unusedIndexA = unusedIndexB=benchmarkIndex = -1;

		setTitle(AppStrings.settingsLabel);

		setItems(items, false, true);

		addCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void show() {
		Visto.myDisplay.setCurrent(this);
	}

	/**
	 * AlertForm calls this for the affirmative button. The action comes from pendingOp, which is
	 * then cleared; after a deactivation, no screen is set here.
	 */
	public final void onOk() {
		if (pendingOp == CONFIRM_DEACTIVATE) {
			client.deactivateDevice(true);
		} else if (pendingOp == CONFIRM_WARNINGS_TOGGLE) {
			try {
				// The flag is flipped in memory before saving, so if saving throws, the alert is
				// shown and the flipped value stays in config.
				config.warningsEnabled = !config.warningsEnabled;
				ConfigManager.saveSettings();
				show();
			} catch (AlertException ae) {
				Visto.myDisplay.setCurrent(ae.toAlert());

			}
		}
		dialog = null;
		pendingOp = -1;
	}
	
	public final void onCancel() {
		show();
		dialog = null;
		pendingOp = -1;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == selectCommand || command == openCommand) {

			// currentIndex comes from BaseListForm and is matched against the positions recorded
			// in the constructor.
			int index = super.currentIndex;
			if (index == messageLimitIndex) {
				new SettingsPage(
						7)
						.show();
			} 

			else if (index== mailboxesIndex) {

				// no mailboxes yet: start adding one
				if (MailboxRegistry.getInstance().getMailboxes().size() == 0) {

					MailboxScreen.getInstance().onAddFolder();
				} else {
					// Edit mode is set on the client before control passes to SyncManager action
					// 5.
					client.mailboxManageMode = "Edit";

					SyncManager.getInstance().handleAction(5);
				}

			}

			else if (index == warningsIndex) {
				// The text states the current setting and then offers the opposite one; with
				// warnings on, it reads the on status, ".", a blank line, then the turn-off
				// question.
				StringBuffer sb = new StringBuffer(128);
				if (config.warningsEnabled)
					sb.append(AppStrings.warningsOnStatus);
				else
					sb.append(AppStrings.warningsOffStatus);
				sb.append(".\n\n");
				if (config.warningsEnabled)
					sb.append(AppStrings.turnWarningsOffQuestion);
				else
					sb.append(AppStrings.turnWarningsOnQuestion);

				// pendingOp must be set before the dialog opens, because onOk reads it.
				pendingOp = CONFIRM_WARNINGS_TOGGLE;

				dialog = new AlertForm(AppStrings.warningMessagesLabel,
						sb.toString(), AppStrings.yesLabel, 
						AppStrings.noLabel, this);
				dialog.show();
			}
			
			else if (index ==quickMessagesIndex) {
				new SettingsPage(0)
						.show();
			} else if (index == signatureIndex) {
				new SettingsPage(1)
						.show();
			} else if (index == alertsIndex) {
				new SettingsPage(6)
						.show();
			} else if (index == upgradeIndex) {
				UpgradeLauncher.getInstance().startUpgrade();
			} 
			else if (index== deactivateIndex) {
				pendingOp = CONFIRM_DEACTIVATE;
				dialog = new AlertForm(AppStrings.deactivatePrefix,
						AppStrings.deactivateConfirmMessage,
						AppStrings.okLabel,
						AppStrings.cancelLabel, this);
				dialog.show();
			} else if(index==unusedIndexA||index==unusedIndexB) {
			    
			}
			else if(index==benchmarkIndex) {
				Alert benchmark= new Alert("Benchmark", "Benchmark data sent via e-mail.", null, null);
				Visto.myDisplay.setCurrent(benchmark);		    
			}
		} else if (command == backCommand) {
			// Returns to the screen that was current when this menu was built.
			Visto.myDisplay.setCurrent(previousScreen);
		} else if (confirmForm != null && displayable == confirmForm) {
			if (command == cancelCommand) {

				progressThread.finish();
				show();
			}

		}
	}
}
