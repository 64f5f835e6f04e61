/*
 * Drives the setup flow on a MIDP device around service agreements and tariffs: about pages, a
 * splash screen, a progress screen, a tariff list, an agreements form with links to detail pages,
 * and several notices. The singleton listens to the screens it builds, except where a caller
 * supplies another listener, and tells them apart by identity against its form fields. A
 * background thread fetches the agreements over HTTP, fills the tariffs vector and the pages table
 * through parseXml, then picks the next screen from planId, isMainMode and connected. The ready
 * and cancelled flags tie that thread to the progress screen. Pages can be saved to and restored
 * from the record store.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Listens for screen commands and for item commands on the agreement links. Both callbacks share
 * the controller's fields, so the mode and selection recorded on one screen steer what the next
 * one does.
 */
public final class AgreementController implements CommandListener, ItemCommandListener
{

  // Singleton instance of the AgreementController
  private static AgreementController instance;

  // A reference to the top midlet
  private static Visto visto;

  // Agreement pages keyed by their title
  private Hashtable pages;
  
  // Thread to get the remote agreements
  private Thread loader;
  
  // List of tariffs received from the xml response
  private Vector tariffs;
  
  // Currently set tariff;
  // this is a typed instance for tariffs made up of 4 items: id, name, description, hidden
  private String [] selectedTariff;
  
  // Id of the current tariff
  private String planId;
  
  // Link to the tariff description web-site as defined in the xml response
  private String learnMoreLink;
  
  // Whether the user has dismissed the wait form
  private boolean userDone;
  
  // Whether the user has accepted the tandc
  public boolean tandcAccepted;
  
  // ProgressForm for displaying when getting the agreemenets
  private ProgressThread loaderThread;
  
  // Ids of the tariffs shown in the list
  private String [] pageLinks;

  
  // Id of the tariff picked in the list
  public String selectedLink = null;

  // True if the user has selected a tariff
  public boolean tariffSelected = false;
  
  // false while the agreements are being loaded
  public boolean ready = true;
  
  // true if the user has clicked on cancel
  public boolean cancelled = false;
  
  // Lock guarding the record store
  private Object lock = new Object();  

  
  // MIDP UI Components
  //
  // list of tariffs
  private ListForm termsList;
  // welcome page
  private Form welcomeForm;
  // wait screen
  private Form waitForm;
  // info screen
  private Form infoForm;
  // retry page
  private Form retryForm;
  // alert page
  private Form alertForm;
  // status form shown while loading
  private Form statusForm;   
  // connect page
  private Form connectForm;
  // link form
  private Form linkForm;
  // multi-page screen
  private Form multiPageForm;
  // the first screen in the default aboutScreen flow
  private Form mainForm;
  // main agreements page
  private Form mainPageForm;
  // detail form of a single agreement page
  private Form detailForm;

  // Mode passed to the last agreements load
  public boolean isMainMode = false;
  
  // true once the user accepted the agreements
  public boolean activateRequested = false;
  /**
   * Static, so the past/current choice made when the agreements form was built survives the trip
   * to a detail page and back. The detail handler passes it on when it rebuilds the form.
   */
  private static boolean showPast = false;
  
  // MIDP UI Commands
  private static final Command acceptCommand = new Command (AppStrings.acceptLabel, Command.OK, 1);
  private static final Command declineCommand = new Command (AppStrings.declineLabel, Command.CANCEL, 2);
  /**
   * Per-instance cancel command of the progress screen. startLoader stores in its data the screen
   * to go back to, which is null in main mode.
   */
  private ActionCommand retryCommand = new ActionCommand (AppStrings.cancelLabel, Command.CANCEL, 2);
  private static final Command connectNowCommand = new Command(AppStrings.connectLabel, Command.OK, 1);
  /**
   * Its data carries the screen that showConfirm was given. The handler takes and clears it before
   * connecting.
   */
  private static final ActionCommand connectCommand = new ActionCommand(AppStrings.laterLabel, Command.CANCEL, 2);  
  private static final Command quitCommand = new Command(AppStrings.laterAltLabel, Command.CANCEL, 1);
  /**
   * Carries the subscribe-now label. On the confirm form it starts a main-mode load of the
   * agreements.
   */
  private static final Command cancelCommand = new Command(AppStrings.subscribeNowLabel, Command.OK, 1);

  /**
   * The only command on the splash screen; pressing it moves on to the about pages.
   */
  private static final Command startCommand = new Command(AppStrings.doneLabel, Command.BACK, 1);
  
  // The boolean values the controller works with
  // when executing flows
  public final boolean paymentPlanEnabled;
  public final boolean showWelcomeScreen;
  public boolean pending;
  /**
   * Starts as false. After a load and on decline it decides between the agreements form and the
   * tariff list or status.
   */
  public boolean connected;

  // Hide the instantiation of the class from the rest
  private AgreementController ()
  {
    super();
    
    // Assigned before the rest of the constructor runs, as well as by getInstance afterwards.
    instance = this;
    visto = Visto.getInstance ();

    // Cache the properties
    paymentPlanEnabled = "true".equalsIgnoreCase (visto.getAppProperty ("PaymentPlanEnabled"));
    // Each flag is true only when its application property reads true in any letter case. A
    // missing property gives false.
    showWelcomeScreen = "true".equalsIgnoreCase (visto.getAppProperty ("ShowWelcomeScreen"));
    
    // Hashtable for the pages that will be 
    // downloaded  from the server and saved in RMS
    pages = new Hashtable ();

    connected = false;

    // Count the non-empty about pages
    pageCount = calculatePageCount();
  }
  
  // Create or return the already created AgreementController instance 
  public synchronized static AgreementController getInstance ()
  {
    // Lazy creation under the class lock, so concurrent first calls build a single controller.
    if (instance == null)
    {
      instance = new AgreementController ();
    }
    return instance;
  }
  
  public final void resumeMain()
  {
    // Shows the first about form, building it on first use.
    showMainForm (true);
  }

  // Load the agreements in main mode
  public final void showBookTariff ()
  {
    // Main mode: the progress screen has no screen to return to, and after the load the agreements
    // appear only when connected.
    loadAgreements (true);
  } 

  
  // Load the agreements returning to the current screen
  public final void showTariffsLater ()
  {
    // Non-main mode: cancelling the progress screen returns to whatever screen is current at the
    // time of this call.
    loadAgreements (false);
  }

  
  /**
   * Compares the displayable with each stored form in turn, and the first match wins. The null
   * checks stop a form that was never built from matching.
   */
  public final void commandAction (Command c, Displayable d)
  {
    if (mainForm != null && 
          d == mainForm)
    {
      // Continue goes on to the tariffs when payment plans are enabled, and straight to activation
      // otherwise.
      if (c == continueCommand)
      {
        if (paymentPlanEnabled)
        {
          loadAgreements (isMainMode);
        }
        else
        {
          AgreementController.startActivation();
        }
      }
      else if (c == nextCommand)
      {
        // Next opens page 1 of the about sequence.
        showPage (1, pageCount);
      }
      else if (c == finishCommand)
      {
        showWelcome (true);
      }
    }
    else if (multiPageForm != null && 
               d == multiPageForm)
    {
      if (c == continueCommand)
      {
        if (paymentPlanEnabled)
        {
          loadAgreements (isMainMode);
        }
        else
        {
          AgreementController.startActivation();
        }
      }
      else if (c == nextCommand)
      {
        // Steps forward from the page that showPage recorded in currentPage.
        showPage (currentPage+1, pageCount);
      }
      else if (c == finishCommand)
      {
        showWelcome (true);
      }
      else if (c == closeCommand)
      {
        // Close ends the application.
        visto.destroyApp (true);
      }
    }
    else if (welcomeForm != null && d == welcomeForm)
    {
      if (c == startCommand)
      {
        // Show the first screen in the about screen flow
        if (pageCount == 0)
        {
          // With no about pages the first form is shown; otherwise the last about page is shown,
          // as showPage(pageCount, pageCount).
          showMainForm (true);
        }
        else
        {
          showPage (pageCount, pageCount);
        }
      }
    }
    else if (termsList != null && d == termsList)
    {
      // This select command belongs to BaseListForm and is a different object from this class's
      // own selectCommand.
      if (c == BaseListForm.selectCommand)
      {
        // Keep the selection off the highlighted current tariff
        if (selectedTariff != null && ((BaseListForm)termsList).currentIndex == 0)
        {
          // Row 0 holds the current tariff whenever selectedTariff is set. The focus is therefore
          // pushed to row 1, and the command ends there.
          termsList.selectIndex(1);
          return;
        }
      }
      else if (c == BaseListForm.openCommand ||
          c == selectCommand)
      {
        // The condition reduces to: a learn-more link exists and the focus is on or past the last
        // row, because itemCount counts the learn-more row last. For example, with a current
        // tariff, two listed tariffs and a link, itemCount is 4, so row 3 opens the link.
        if (hasLearnMoreLink() &&
              (!hasLearnMoreLink() || ((BaseListForm)termsList).currentIndex >= itemCount - 1))
        {
          // Handle Learn More click when the link is not null
          visto.gotoLink (learnMoreLink);
        }
        else
        {
          this.tariffSelected = true;
          try 
          {
            // Without a plan id, pageLinks is null and no highlighted row comes first. The row
            // index is then used directly as an index into tariffs.
            if (pageLinks == null)
            {
              int index = ((BaseListForm)termsList).currentIndex;            
              String [] entry = (String []) tariffs.elementAt(index);
              selectedLink = entry[0];
            }
            else
            {
              // With a plan id, row 0 is the current tariff, so row n maps to pageLinks[n-1]. Row
              // 2, for example, gives the id of the second listed tariff.
              selectedLink = pageLinks[((BaseListForm)termsList).currentIndex-1];
            }
          }
          catch (Exception ec)
          {
            // If any lookup fails, such as an index out of range, there is no selected link, while
            // tariffSelected stays true.
            selectedLink = null;
          }

          // When the server has reported the terms as accepted, activation starts at once.
          // Otherwise the agreements form is shown with this controller as its listener.
          if (tandcAccepted)
          {
            activateNow();
          }
          else
          {
            // show the T&C agreement to be accepted
            showAgreementsForm (new Command[] {acceptCommand, declineCommand}, 
                              this, 
                              null,
                              false);
          }
        }
      }
      else if (c == statusCommand)
      {
        // Cancel on the list goes to the main screen in main mode, or back through exitOrReturn
        // otherwise.
        if (isMainMode)
        {
          visto.shownMainScreen (false);
        }
        else
        {
          exitOrReturn();
        }
      }
      else if (c == nextCommand)
      {
        // Here nextCommand opens the learn-more page.
        visto.gotoLink (learnMoreLink);
      }
    }
    else if (waitForm != null && d == waitForm)
    {
      if (c == okCommand)
      {
        // User finished with the wait form
        synchronized (this)
        {
          // The flag is set and notified under the same monitor that waitForUser waits on, so the
          // waiting thread sees it when it wakes.
          userDone = true;
          this.notifyAll();
        }
      }
    }
    else if (statusForm != null && d == statusForm)
    {
      if (c == retryCommand)
      {
        // The screen saved by startLoader; it is null in main mode.
        Displayable parent = (Displayable) retryCommand.data;
        
        // Cancel the connection to the server
        loaderThread.finish ();
        // The loader thread checks this flag between reads and before showing any result. While it
        // is set, the thread drops the response and shows no screen or alert.
        cancelled = true;
        
        // Return to the parent
        if (parent != null)
        {
          Visto.myDisplay.setCurrent (parent);
        }
        else 
        {
          // No parent screen, go to the status screen
          if (connected)
          {
            // When already connected, visto.connect runs with no parent before the status screen
            // is shown.
            visto.connect(null);
          }
          visto.showStatus (); 
        }
      }
    }
    else if (alertForm != null && d == alertForm)
    {
      // Only ActionCommands matter here. Their data string, set before showAlert, names the next
      // step.
      if (c instanceof ActionCommand)
      {
        ActionCommand ac = (ActionCommand) c;
        String data = (String) ac.data;
        // The loader's error handlers put showStatus or gotoSetup5 on the continue command and
        // gotoRemoteAgreements1 on the retry command.
        if (data.equals("showStatus"))
        {
          visto.showStatus();
        }
        else if (data.equals("gotoBookTariff2"))
        {
          loadAgreements (true);
        }
        else if (data.equals("gotoSetup5"))
        {
          exitOrReturn();
        }
        else if (data.equals("gotoRemoteAgreements1"))
        {
          // Retry repeats the load in the same mode as the one that failed.
          loadAgreements (isMainMode);
        }
      }
    }
    else if (infoForm != null && d == infoForm)
    {
      if (c == connectNowCommand)
      {
        visto.showStatus ();
        // Visto is run as a Runnable on a new thread after the status screen is shown.
        Thread go = new Thread (visto);
        go.start();        
      }
      else if (c == statusCommand)
      {
        visto.showStatus();
      }
    }
    else if (detailForm != null && d == detailForm)
    {
      if (c == detailCommand)
      {
        // showAgreementsForm and the link handler set detailCommand.data to {listener, page key}.
        // The key is kept only when it is a String.
        Object [] param =  (Object []) detailCommand.data;
        Object selected = null;
        if (param[1] instanceof String) selected = param[1];
        Object launcher = param[0];
        // If the form was built for another listener, it is rebuilt with StatusScreen's ok command
        // and handed back to StatusScreen. Otherwise the accept/decline form returns. Either way,
        // focus goes to the link that was opened.
        if (launcher != this)
        {
          StatusScreen itemList = StatusScreen.getInstance ();
          Form parent = showAgreementsForm (new Command []{StatusScreen.okCommand}, 
                                                 itemList, 
                                                 selected,
                                                 showPast);       
          // The rebuilt screen is handed to StatusScreen, which supplied the listener.
          itemList.loginForm = parent;
        }
        else
        {
          showAgreementsForm (new Command[] {acceptCommand, declineCommand}, 
                              this,
                              selected, 
                              showPast);
        }
      }
    }
    else if (mainPageForm != null && d == mainPageForm)
    {
      if (c == acceptCommand)
      {
        // Acceptance is recorded before activation starts.
        activateRequested = true;
        activateNow();
      }
      else if (c == declineCommand)
      {
        // On decline, a connected user skips to status. In main mode, or when no tariff is set,
        // the list is shown so one can be picked. In any other case the flow goes back through
        // exitOrReturn.
        if (connected)
        {
          // "Skip" the next steps, go to active
          visto.connect(null);
          visto.showStatus();
        }
        else if (isMainMode)
        {
          showTariffList (true);
        }
        else if (!hasTariff())
        {
          // No tariff has been selected so far, show list of tariffs
          showTariffList (true);
        }
        else
        {
          exitOrReturn();
        }
      }
    }
    else if (connectForm != null && d == connectForm)
    {
      // Loads in main mode, so the progress screen has no screen to return to.
      if (c == cancelCommand)
      {
        // Proceed with subscribing from the page
        // with the available tariffs
        this.loadAgreements(true);
      }
      else if (c == connectCommand)
      {
        Displayable parent = (Displayable) connectCommand.data;
        // The parent is read and cleared before connecting, so a later confirm form starts with no
        // leftover parent.
        connectCommand.data = null;
        visto.connect(parent);
      }
    }
    else if (linkForm != null && d == linkForm)
    {
      if (c == backToPageCommand)
      {
        Displayable display = (Displayable) backToPageCommand.data;
        // The saved screen is taken and cleared before it is shown again.
        backToPageCommand.data = null;
        Visto.myDisplay.setCurrent(display);
      }
    }
    else if (retryForm != null && d == retryForm)
    {
      if (c == okCommand)
      {
        // OK retries the load in main mode.
        showBookTariff ();
      }
      else if (c == quitCommand)
      {
        // "Skip" the next steps, go to active
        visto.connect(null);
        visto.showStatus();
      }
    }
  }

  public final synchronized Form showMainForm(boolean show)
  {
    // Resetting currentPage makes returnToCurrent come back to this form rather than to a numbered
    // page.
    currentPage = 0;
    // Built once. Its commands depend on pageCount, which only the constructor sets.
    if (mainForm == null)
    {
      mainForm = new Form (AppStrings.welcomeTitle);
      StringItem textItem = new StringItem (null, AppStrings.welcomeMessage);
      textItem.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                          Item.LAYOUT_NEWLINE_BEFORE | 
                          Item.LAYOUT_LEFT);
      textItem.setFont (UiUtil.getFontMedium ());
      mainForm.append (textItem);
      mainForm.addCommand (continueCommand);
      // With no about pages, Finish replaces Next because there is nothing to step to.
      if (pageCount == 0)
      {
        mainForm.addCommand (finishCommand);
      }
      else
      {
        mainForm.addCommand (nextCommand);
      }
      mainForm.setCommandListener(this);
    }
    if (show)
    {
      Visto.myDisplay.setCurrent(mainForm);
    }
    return mainForm;
  }
  
  
  /**
   * Shows about page number page of total in one reused form. currentPage records the page for
   * Next and for returnToCurrent.
   */
  private void showPage (int page, int total)
  {
    currentPage = page;
    String text = null;
    // Pages 1 to 9 map to fixed texts; any other number, such as 10, gets the sixth placeholder
    // text.
    if (page == 1) 
    {
      text = AppStrings.aboutSetupText;
    }
    else if (page == 2) 
    {
      text = AppStrings.aboutEmailText;
    }
    else if (page == 3) 
    {
      text = AppStrings.aboutSyncText;
    }
    else if (page == 4) 
    {
      text = AppStrings.aboutEnterpriseText;
    }
    else if (page == 5) 
    {
      text = AppStrings.blankPlaceholder1;
    }
    else if (page == 6) 
    {
      text = AppStrings.blankPlaceholder2;
    }
    else if (page == 7) 
    {
      text = AppStrings.blankPlaceholder3;
    }
    else if (page == 8) 
    {
      text = AppStrings.blankPlaceholder4;
    }
    else if (page == 9) 
    {
      text = AppStrings.blankPlaceholder5;
    }
    else 
    {
      text = AppStrings.blankPlaceholder6;
    }

    // The first call builds the form. Its item layout depends on the total given here, so later
    // calls must pass the same total.
    if (multiPageForm == null)
    {
      multiPageForm = new Form (AppStrings.aboutTitle);
      
      // With more than one page, the form holds the step label at index 0, a spacer at 1 and the
      // text at 2. With one page, the text alone sits at 0. For page 2 of 3 the label reads
      // stepLabel, 2, ofLabel, 3, separated by spaces.
      if (total > 1)
      {
        StringItem pageNo = new StringItem(null, 
                         new StringBuffer()
                         .append(AppStrings.stepLabel)
                         .append(" ")
                         .append(String.valueOf(page))
                         .append(" ")
                         .append(AppStrings.ofLabel)
                         .append(" ")
                         .append(String.valueOf(total))
                         .toString(),
                         Item.PLAIN);
        pageNo.setFont(UiUtil.getFontLarge());
        pageNo.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                          Item.LAYOUT_NEWLINE_BEFORE | 
                          Item.LAYOUT_LEFT);
        
        Spacer spacer = new Spacer(0,15);
        spacer.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
            Item.LAYOUT_NEWLINE_BEFORE | 
            Item.LAYOUT_LEFT);
        multiPageForm.append(pageNo);
        multiPageForm.append(spacer);
      }
      
      StringItem newText = new StringItem (null, text);
      newText.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                         Item.LAYOUT_NEWLINE_BEFORE | 
                         Item.LAYOUT_LEFT);
      newText.setFont (UiUtil.getFontMedium ());
      multiPageForm.append (newText);
      multiPageForm.addCommand (continueCommand);
      // The last page gets Finish and Close instead of Next.
      if (page != total)
      {
        multiPageForm.addCommand (nextCommand);
      }
      else
      {
        multiPageForm.addCommand (finishCommand);
        multiPageForm.addCommand (closeCommand);
      }
      multiPageForm.setCommandListener (this);
    }
    else
    {
      // Later calls update the existing items in place, at the indexes laid out above.
      if (total == 1)
      {
        StringItem pageText = (StringItem) multiPageForm.get(0);
        pageText.setText(text);
      }
      else
      {
        StringItem pageNo = (StringItem) multiPageForm.get(0);
        pageNo.setText(
            new StringBuffer()
           .append(AppStrings.stepLabel)
           .append(" ")
           .append(String.valueOf(page))
           .append(" ")
           .append(AppStrings.ofLabel)
           .append(" ")
           .append(String.valueOf(total))
           .toString());
        StringItem pageText = (StringItem) multiPageForm.get(2);
        pageText.setText(text);

      }
      // Commands are swapped to match the page. Under MIDP, adding a command that is already on
      // the form has no effect.
      if (page == total)
      {
        multiPageForm.removeCommand (nextCommand);
        multiPageForm.addCommand (finishCommand);
        multiPageForm.addCommand (closeCommand);
      }
      else
      {
        multiPageForm.removeCommand (closeCommand);
        multiPageForm.removeCommand (finishCommand);
        multiPageForm.addCommand (nextCommand);
      }
    }
    Visto.myDisplay.setCurrent(multiPageForm);
  }

  /**
   * Builds the splash screen once, with a logo, product and version text, a second image and
   * notices. show decides whether it becomes current.
   */
  private Form showWelcome (boolean show)
  {
    if (welcomeForm == null)
    {
      // Create the splash screen
      welcomeForm = new Form (AppStrings.aboutTitle);
      welcomeForm.setCommandListener (this);
      welcomeForm.addCommand (startCommand);

      // Add logo
      Image logo = UiUtil.loadImageById (18);
      UiUtil.appendImage (welcomeForm, logo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
  
      // Add the about text body
      UiUtil.appendText (welcomeForm, AppStrings.productNameByVendor, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE, UiUtil.getFontMedium());
      // The version line joins the product prefix, the version prefix and the client version from
      // the configuration.
      String text = new StringBuffer ().append (AppStrings.productNamePrefix).append (AppStrings.versionPrefix).append (Visto.config.clientVersion).toString ();
      UiUtil.appendText (welcomeForm, text, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE, UiUtil.getFontMedium());
  
      // Add the second image
      Image copy = UiUtil.loadImageById (19);
      UiUtil.appendImage (welcomeForm, copy, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);

      // Add the notices
      UiUtil.appendText (welcomeForm, AppStrings.copyrightNotice, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, UiUtil.getFontBold());
      UiUtil.appendText (welcomeForm, AppStrings.rightsReservedNotice, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, UiUtil.getFontBold());
      UiUtil.appendText (welcomeForm, AppStrings.supportContactInfo, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, UiUtil.getFontBold());
    }
    if (show)
    {
      Visto.myDisplay.setCurrent (welcomeForm);
    }
    return welcomeForm;
  }

  // Start the activation process of the application
  // on the device
  public static void startActivation()
  { 
    // Both commands are tagged before either path runs, so the EULA screen answers with
    // activateDevice or gotoSetup5.
    Visto.acceptCmd.data = "activateDevice";
    Visto.declineCmd.data = "gotoSetup5";
    // Users who have already accepted the EULA go straight to activation.
    if (!Visto.config.eulaAccepted)
    {
      visto.showEULAScreen (new Command[] {Visto.declineCmd, 
                                          Visto.acceptCmd}, 
                            visto,
                            true);
    }
    else
    {
      visto.activateDevice();
    }
  }
  
 
  /**
   * Always replaces the progress screen first. If a load is already running, the method returns
   * there, and the running thread goes on to show its own result later. forceActivate becomes
   * isMainMode, which the thread reads when it chooses the next screen.
   */
  private synchronized void loadAgreements(final boolean forceActivate)
  {
    isMainMode = forceActivate;
    
    // Start and show the progress bar
    if (isMainMode)
    {
      startLoader(null);
    }
    else
    {
      // In non-main mode, the current screen becomes the target for cancel.
      Displayable d = Visto.myDisplay.getCurrent();
      startLoader(d);
    }

    // A load is already running
    if (!ready)
    {
      // If there was marked a cancel action, reset for the current run
      if (cancelled)
      {
        cancelled = false;
      }
      return;
    }
    // A new load starts with no pending cancel.
    cancelled = false;

    // The anonymous thread keeps its connection and stream as fields, so closeStreams can release
    // them both on the success path and in finally.
    loader = new Thread()
    {
      public InputStream input = null;
      public HttpConnection c = null;
      
      
      public final void run ()
      {
        // ready is cleared only once the thread runs, and finally sets it again whatever the
        // outcome.
        ready = false;

        try
        {
          // Build the url of the agreements request
          String url = new StringBuffer ().append (Visto.config.agreementsUrl).append ("?client=JAV&locale=").append(AppStrings.localeTag)
          .toString ();
          int responseCode;
          // Locks the thread object, which is the same monitor closeStreams takes, so the streams
          // are not closed while they are being opened or read.
          synchronized (this)
          {
            // A URL that does not start with http, in any letter case, fails before connecting.
            // The AlertException is then handled by the catch clauses below.
            if (url.toLowerCase ().indexOf ("http") != 0)
            {
              throw new AlertException (606);
            }

            c = (HttpConnection) Connector.open (url);
            input = c.openInputStream ();
            responseCode = c.getResponseCode();
          }

          // Only HTTP 200 goes on. Any other code throws and ends in the connection-failed alert.
          switch (responseCode)
          {
            case (HttpConnection.HTTP_OK):
              {
                // Try to get the tariffs plan id and whether
                // the user has accepted the tandc already
                synchronized (AgreementController.this)
                {
                  try
                  {
                    // Header names are looked up in lower case. A missing tariff header leaves
                    // planId null, and tandcAccepted is true only for a header value of true in
                    // any case. Errors here are ignored, so the body is still read.
                    String id = c.getHeaderField ("Tariff-ID".toLowerCase ());
                    planId = id;
                    String tandc = c.getHeaderField ("X-Visto-TandC-Accepted".toLowerCase ());
                    tandcAccepted = "true".equalsIgnoreCase (tandc);
                  }
                  catch (Exception e)
                  {
                    // Ignored
                  }
                }
                
                // Step 1: receive response into our output stream;                  
                int ch;
                // The body is copied in chunks of up to 256 bytes, with the cancel flag checked
                // before each read. A cancel raises InterruptedIOException, which the handler
                // below drops silently.
                byte [] buf = new byte [256];
                ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
                synchronized (this)
                {
                  while (true)
                  {
                    if (cancelled)
                    {
                      throw new InterruptedIOException ("User canceled");
                    }                  
                    if ((ch = input.read (buf)) == -1)
                    {
                      break;
                    }
                    out.write(buf, 0, ch);
                  } 
                }

                // The whole body is buffered before parsing, so the parser reads from memory and
                // not from the connection.
                byte [] fullResponse = out.toByteArray ();

                // Step 2: parse the stream to get the tariffs
                parseStream (AgreementController.this, new ByteArrayInputStream(fullResponse));

                synchronized (AgreementController.this)
                {
                  // Step 3 : validate the cached plan id against the ones just received
                  int count = getTariffs(AgreementController.this).size ();
                  // planId survives only when a received tariff has the same id, ignoring case.
                  // Otherwise it is cleared, and hasTariff then returns false.
                  boolean selected = false;
                  for (int i = 0; i < count; i++)
                  {
                    String [] entry = (String []) getTariffs(AgreementController.this).elementAt (i);
                    String uid = entry[0];
                    if (uid != null && uid.equalsIgnoreCase (getPlanIdOf(AgreementController.this)))
                    {
                      selected = true;
                      break;
                    }
                  }

                  // Forget the plan id if it is not among the received tariffs
                  if (!selected)
                  {
                    planId = null;
                  }
                }

                // Show either the agreements or the list of tariffs
                if (!cancelled)
                {
                  // Net effect: in main mode the agreements appear only when connected, and the
                  // tariff list otherwise. In the other mode they appear when a tariff is set or
                  // the user is connected, and the list otherwise.
                  if (hasTariff())
                  {
                    if (isMainMode)
                    {
                      if (connected)
                      {
                        showAgreementsForm (new Command [] {getAcceptCommand(), getDeclineCommand()}, 
                                            AgreementController.this, 
                                            null,
                                            false);                          
                      }
                      else
                      {
                        showTariffList (true);
                      } 
                    }
                    else
                    {
                      showAgreementsForm (new Command [] {getAcceptCommand(), getDeclineCommand()}, 
                                          AgreementController.this, 
                                          null,
                                          false);
                    }                    
                  }
                  else
                  {
                    if (connected)
                    {
                      showAgreementsForm (new Command [] {getAcceptCommand(), getDeclineCommand()}, 
                                          AgreementController.this, 
                                          null,
                                          false);                          
                    }
                    else
                    {
                      showTariffList (true);
                    } 
                  }
                }
                // Closed here on success as well. The second call in finally does nothing, because
                // closeStreams nulls each field it closes.
                closeStreams();
                break;
              }

            default:
              {
                throw new Exception ("HttpConnection error: " + String.valueOf (responseCode));
              }
          } // switch
        }
        catch (InterruptedIOException e)
        {
          // Do nothing, the cancel is being done by the user
        }
        catch (SecurityException e)
        {
          // Each error shows an alert unless the user cancelled. The alert's continue command
          // leads to the status screen in main mode, or through exitOrReturn otherwise, and its
          // retry command reloads.
          if (!cancelled)
          {
            getContinueCommand(AgreementController.this).data = (isMainMode ? "showStatus" : "gotoSetup5");
            remoteAgreementsCommand.data = "gotoRemoteAgreements1";
            showAlert (AppStrings.errorTitle, AppStrings.networkSettingBlockingMessage, new Command [] {getContinueCommand(AgreementController.this), remoteAgreementsCommand}, true);
          }
        }
        catch (ConnectionNotFoundException e)
        {          
          if (!cancelled)
          {
            getContinueCommand(AgreementController.this).data = (isMainMode ? "showStatus" : "gotoSetup5");
            remoteAgreementsCommand.data = "gotoRemoteAgreements1";
            showAlert (AppStrings.errorTitle, AppStrings.connectionNotEstablishedMessage, new Command [] {getContinueCommand(AgreementController.this), remoteAgreementsCommand}, true);
          }
        }
        catch (Exception ex)
        {
          if (!cancelled)
          {
            getContinueCommand(AgreementController.this).data = (isMainMode ? "showStatus" : "gotoSetup5");
            remoteAgreementsCommand.data = "gotoRemoteAgreements1";
            // Any other failure, such as a bad response code or a parse error, uses the try-again
            // title.
            showAlert (AppStrings.tryAgainLaterLabel, AppStrings.connectionFailedMessage, new Command [] {getContinueCommand(AgreementController.this), remoteAgreementsCommand}, true);
          }
        }
        finally
        {
          // Cleanup runs on every path: the load is marked finished, threads waiting on the
          // controller are woken, the cancel flag is reset for the next load and the progress
          // thread is stopped.
          ready = true;
          synchronized (AgreementController.this) 
          {
            AgreementController.this.notifyAll ();
          }
          cancelled = false;
          if (getLoader(AgreementController.this) != null) getLoader(AgreementController.this).finish ();
          try
          {
            closeStreams();  
          }
          catch (IOException e)
          {
            // Do nothing
          }
        }
      }

      
      // Synchronized on the thread object, matching the blocks in run.
      private synchronized void closeStreams() throws IOException
      {
        if (input != null) 
        {
          input.close ();
          input = null;
        }
        if (c != null)
        {
          c.close ();
          c = null;
        }
      }
    };
    loader.start();
  }
  
  /**
   * Rebuilds the list on each call. The tariff that matches planId becomes a highlighted row 0 and
   * is left out of the rest. Tariffs marked hidden are skipped, and a learn-more row ends the list
   * when a link exists. itemCount ends up as the number of rows.
   */
  public final synchronized ListForm showTariffList(boolean show)
  {
    termsList = new ListForm();
    termsList.setTitle(AppStrings.selectTariffMessage);
    termsList.addCommand(selectCommand);
    termsList.addCommand(statusCommand);
    termsList.setCommandListener(this);
    ((BaseListForm)termsList).multiline = true;

    int size = tariffs.size ();
    
    if (planId != null)
    {
      // pageLinks has room for every tariff but is filled only with the ids of the rows listed
      // after the highlighted one, in row order.
      pageLinks = new String [size];
    }
    else
    {
      pageLinks = null;
    }
    selectedTariff = null;
    Vector list = new Vector ();
    itemCount = 0;
    int j= 0;
    for (int i = 0; i < size; i++)
    {
      String [] entry = (String []) tariffs.elementAt (i);
      // With planId null this never matches, so no row is highlighted.
      if (entry[0].equalsIgnoreCase (planId))
      {
        selectedTariff = entry;
      }
      else
      {
        // See if a tariff is displayed based on the hidden field
        boolean hidden = "true".equalsIgnoreCase (entry[3]);
        if (!hidden)
        {
          ListRow item = new ListRow (entry[1],
                                         entry[2],
                                         "");
          list.addElement (item);
          
          // Remember the ids of the listed tariffs if a tariff is set
          if (pageLinks != null)
          {
            pageLinks[j] = entry[0];
            j++;
          }
        }
      }
    }

    // Create highlighted tariffs array
    ListRow [] tariffList = null;
    // Example: five tariffs, with planId matching one, one hidden and a learn-more link, give a
    // highlighted row, three listed rows and the link row, so itemCount is 5.
    if (selectedTariff != null)
    {
      ListRow selected = new ListRow (new StringBuffer ().append (AppStrings.selectedTariffPrefix).append (selectedTariff[1]).toString (),
                                         selectedTariff[2], "");
      tariffList = new ListRow [] {selected};
      // Asks the list to select row 1, the first row after the highlighted one.
      termsList.selectIndex(1);
      itemCount ++;
    }

    // Create a list of available items
    boolean includeLearnMore = hasLearnMoreLink();
    int extra = (includeLearnMore ? 1 : 0);
    // The learn-more row takes the extra last slot after the copied rows.
    ListRow [] news = new ListRow [list.size () + extra];
    itemCount += news.length;
    list.copyInto (news);
    if (includeLearnMore)
    {
      news [news.length - 1] = new ListRow (AppStrings.learnTariffsLabel, AppStrings.visitSiteLabel, "");
    }
    
    // Add the list of available items to the list
    termsList.setItems (tariffList, news, true, true);

    if (show)
    {
      Visto.myDisplay.setCurrent (termsList);
    }
    
    return termsList;
  }

  
  /**
   * Show the form for viewing T&C with links to the other agreement pages
   * @param commands
   * @param cmdListener
   * @param selectedPage
   * @param past
   * @return
   */
  public final Form showAgreementsForm(Command [] commands, 
                                       CommandListener cmdListener, 
                                       Object selectedPage,
                                       boolean past)
  {
    // Resets the detail command's data to {listener, no page}. Opening a link fills in the page
    // key.
    detailCommand.data = new Object [] {cmdListener, null};

    showPast = past;
    // Set the data for past/current policies link
    String [] selectedPageDetails = null;
      
    // The past version is used only when it is requested and present; otherwise MainPage is used.
    // MainPage must then exist, because its details are read without a check.
    if (!showPast || ((selectedPageDetails = (String[]) pages.get("MainPagePast")) == null))
    {    
      selectedPageDetails = (String[]) pages.get("MainPage");    
    }
            
    // Show the data
    String description = selectedPageDetails[0];
    // Main page entries hold {text, title}, while the other pages hold {text, link, order}.
    String title = selectedPageDetails[1];
    mainPageForm = new Form (title);
    StringItem item = new StringItem (null, description);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                    Item.LAYOUT_NEWLINE_BEFORE | 
                    Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    mainPageForm.append (item);
    
    Spacer spacer = new Spacer (5, 5);
    spacer.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                      Item.LAYOUT_NEWLINE_BEFORE | 
                      Item.LAYOUT_LEFT);
    mainPageForm.append (spacer);

    // Add links to all the other pages available
    Enumeration keys = pages.keys ();
    StringItem toSelect = null;
    // One slot fewer than the table. The main page keys are skipped, and each other page's order,
    // counted from 0 in parseXml, picks its slot.
    StringItem [] links = new StringItem [pages.size () - 1];
    while (keys.hasMoreElements ())
    {
      Object key = keys.nextElement ();
      if (!key.equals ("MainPage") &&
          !key.equals ("MainPagePast"))
      {
        String key2 = (String) key;
        String [] entry = (String []) pages.get (key2);
        String name = entry[1];
        // The label is the page's second field, which is the hyperlink attribute for Page entries
        // and null for the others. It falls back to the key, which is the page title.
        if (name == null || name.equals (""))
        {
          name = key2;
        }
        StringItem text = new StringItem (null, name, Item.HYPERLINK);
        text.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
            Item.LAYOUT_NEWLINE_BEFORE | 
            Item.LAYOUT_LEFT);
        text.setFont (UiUtil.getFontMedium());
        // Each link gets its own command whose data is the page key. commandAction(Command, Item)
        // reads that key and clears it.
        ActionCommand link = new ActionCommand (AppStrings.selectLabel, Command.ITEM, 1);
        link.data = key;
        text.setDefaultCommand (link);
        text.setItemCommandListener (this);
        if (key.equals (selectedPage))
        {
          toSelect = text;
        }
        // parseXml stores the order as a decimal string.
        int position = Integer.valueOf (entry[2]).intValue (); 
        links[position] = text;
      }
    }
    // The array of StringItems determines the order
    // of the eulas/privacy policy links
    for (int i = 0; i < links.length; i++)
    {
      // Appending stops at the first empty slot, so the links appear in the order they came in the
      // response.
      if (links[i] == null) break;
      
      mainPageForm.append (links[i]);
      spacer = new Spacer (2, 2);
      spacer.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                        Item.LAYOUT_NEWLINE_BEFORE | 
                        Item.LAYOUT_LEFT);
      mainPageForm.append (spacer);
    }
    
    for (int i = 0; i < commands.length; i++)
    {
      mainPageForm.addCommand (commands [i]);
    }
    // Commands go to the given listener, which may belong to another screen, while this class
    // still handles the link items.
    mainPageForm.setCommandListener (cmdListener);
    // The form is made current first, since MicroEmulator's setCurrentItem does nothing.
    Visto.myDisplay.setCurrent (mainPageForm);
    // Focus goes to the link for the page just viewed, or to the description at the top.
    if (toSelect == null) 
    {
      Visto.myDisplay.setCurrentItem (item);
    }
    else
    {
      Visto.myDisplay.setCurrentItem (toSelect);
    }
    return mainPageForm;    
  }

  
  /**
   * Shows one page's full text with only detailCommand, whose handler rebuilds the agreements
   * form.
   */
  private void showDetail (String title, String data)
  { 
    detailForm = new Form (title);
    StringItem item = new StringItem (null, data);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
        Item.LAYOUT_NEWLINE_BEFORE | 
        Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    detailForm.append (item);
    detailForm.addCommand(detailCommand);
    detailForm.setCommandListener(this);
    Visto.myDisplay.setCurrent (detailForm);  
  }
  
  private static void activateNow()
  {
    visto.activateDevice ();
  }

  
  /**
   * Blocks the calling thread until OK is pressed on the wait form, so it must not run on the
   * thread that delivers commands. wait releases the monitor, which lets commandAction take it and
   * set userDone. Other notifyAll calls on the controller, such as the loader's, only rerun the
   * loop check.
   */
  public final synchronized void waitForUser ()
  {
    waitForm = new Form (AppStrings.paymentPlanSetTitle);
    StringItem item = new StringItem(null, AppStrings.paymentPlanAcceptedMessage);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
        Item.LAYOUT_NEWLINE_BEFORE | 
        Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    waitForm.append(item);
    waitForm.addCommand(okCommand);
    waitForm.setCommandListener(this);
    Visto.myDisplay.setCurrent(waitForm);
    // Reset for this wait, so the loop exits only on an OK handled after this point.
    userDone = false;
    try 
    {
      while (!userDone)
      {
        this.wait();
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt ends the wait without the user's OK.
      e.printStackTrace();
    }
  }
 

  public final void showNotice(Command [] commands, CommandListener listener)
  {
    // Builds a fresh connection-required form with the caller's commands and listener. When the
    // listener is this controller, connectNowCommand and statusCommand are the commands it
    // handles.
    infoForm = new Form (AppStrings.connectionRequiredTitle);
    StringItem item = new StringItem (null, AppStrings.connectNowPrompt);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                     Item.LAYOUT_NEWLINE_BEFORE | 
                     Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    infoForm.append (item);

    for (int i = 0; i < commands.length; i++)
    {
      infoForm.addCommand (commands [i]);
    }
    infoForm.setCommandListener (listener);
    Visto.myDisplay.setCurrent (infoForm);
  }

  
  public final void showConfirm(Displayable display)
  {
    connectForm = new Form (AppStrings.freeTrialOverTitle);
    StringItem item = new StringItem (null, AppStrings.freeTrialOverMessage);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                     Item.LAYOUT_NEWLINE_BEFORE | 
                     Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    connectForm.append (item);
    connectForm.addCommand (cancelCommand);
    connectForm.addCommand(connectCommand);
    // The given display is stored on connectCommand, so choosing later can pass it to
    // visto.connect.
    connectCommand.data = display;
    connectForm.setCommandListener(this);
    Visto.myDisplay.setCurrent (connectForm);
  }
  
  /**
   * Show the retry form, for getting the
   * agreements again.
   */
  public final void showRetryForm ()
  {
    // OK reloads the agreements in main mode; quit connects with no parent and shows status.
    retryForm = new Form (AppStrings.termsAndConditionsTitle);
    StringItem item = new StringItem (null, AppStrings.accountChangedTermsMessage);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                     Item.LAYOUT_NEWLINE_BEFORE | 
                     Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    retryForm.append (item);
    retryForm.addCommand(okCommand);
    retryForm.addCommand(quitCommand);
    retryForm.setCommandListener(this);
    Visto.myDisplay.setCurrent (retryForm);
  }

  
  /**
   * Show the form for telling the user that the 
   * agreements are unavailable
   * 
   * @param display -- form to go after the ok key is pressed
   */
  public final void showLinkPage (Displayable display)
  {
    linkForm = new Form (AppStrings.unavailableLabel);
    StringItem text = new StringItem (null, AppStrings.agreementsUnavailableMessage);
    text.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                     Item.LAYOUT_NEWLINE_BEFORE | 
                     Item.LAYOUT_LEFT);
    text.setFont (UiUtil.getFontMedium ());
    linkForm.append (text);
    linkForm.addCommand (backToPageCommand);
    // The display is kept on backToPageCommand. OK restores it and clears the field.
    backToPageCommand.data = display;
    linkForm.setCommandListener (this);
    Visto.myDisplay.setCurrent (linkForm);
  }   
  
  // Show the progress form while the agreements are loaded
  private void startLoader (Displayable callback)
  {
    // A fresh progress form is built for each load, so the dispatcher's identity check matches
    // only the newest one.
    statusForm = new Form (new StringBuffer ().append (AppStrings.activatePrefix).append (AppStrings.productName).toString ());
    retryCommand.data = callback;
    statusForm.addCommand (retryCommand);
    statusForm.setCommandListener (this);
    loaderThread = new ProgressThread (statusForm);
    // The progress thread runs at top priority. Cancel and the loader's cleanup both call finish()
    // on it.
    loaderThread.setPriority (Thread.MAX_PRIORITY);
    loaderThread.message = AppStrings.activatingPrefix;
    Util.waitMessage = AppStrings.pleaseWaitMessage;
    loaderThread.start ();
  }
  
  /**
   * With display false, the form is built without being shown. The form is returned either way,
   * and commandAction dispatches its commands by their data string.
   */
  public final Displayable showAlert(String title, String data, Command [] commands, boolean display)
  {
    alertForm = new Form (title);
    StringItem item = new StringItem (null, data);
    item.setLayout (Item.LAYOUT_NEWLINE_AFTER | 
                     Item.LAYOUT_NEWLINE_BEFORE | 
                     Item.LAYOUT_LEFT);
    item.setFont (UiUtil.getFontMedium ());
    alertForm.append (item);
    for (int i = 0; i < commands.length; i++)
    {
      alertForm.addCommand (commands [i]);
    }
    alertForm.setCommandListener (this);
    if (display)
    {
      Visto.myDisplay.setCurrent (alertForm);
    }
    return alertForm;
  }

  // Parse the xml stream that contains the remote agreements
  private void parseXml (InputStream input) throws Exception
  {
    // Each parse first empties the tariffs and the pages table, so what follows reflects only this
    // response.
    XmlReader reader = new XmlReader();
    reader.setInput (input, "UTF-8");
    resetTariffs();
    pages.clear ();
    String title = null;
    String description = "";
    String link = "";
    // order numbers the secondary pages from 0 in document order, across Page, TermsOfUse,
    // PrivacyAgreement and EULA. showAgreementsForm uses it as the link position.
    int order = -1;
    String tag;
    String [] entry = null;
    int type;

    // 1 ends the document, 2 starts a tag, 3 ends a tag
    for (type = reader.next (); type != 1; type = reader.next ()) 
    {
      if (type != 2)
      {
        continue;
      }
      tag = reader.name;
      if (tag.equalsIgnoreCase ("tariffs"))
      {
        // The learnMoreLink attribute may be absent, which turns off the learn-more row.
        learnMoreLink = reader.getAttributeValue(null, "learnMoreLink");
        while (true)
        {
          // Moves tag by tag, skipping a single end tag each time. The loop stops at the first tag
          // not named tariff.
          int event = reader.nextTag();
          if (event == 3)
          {
            event = reader.nextTag();
          }
          tag = reader.name;
          if (tag == null || !tag.equalsIgnoreCase ("tariff"))
          {
            break;
          }
          // The fields are id, name, description and hidden. A missing or empty id or name aborts
          // the whole parse with an exception.
          entry = new String [] {reader.getAttributeValue(null, "id"),
                                 reader.getAttributeValue(null, "name"),
                                 reader.getAttributeValue(null, "description"),
                                 reader.getAttributeValue(null, "hidden")};
          if (entry [0] == null || 
              "".equals(entry [0]))
          {
            throw new Exception ("Tariff id not found for tariff [" +
                                entry [1] + "] !");
          }          
          else if (entry [1] == null || 
              "".equals(entry [1]))
          {
            throw new Exception ("Tariff name not found for tariff id [" +
                                entry [0] + "] !");
          }
          else
          {
            synchronized (this)
            {
              // Cache the tariff in the list
              tariffs.addElement (entry);
            }
          }
        }
      }
      else if (tag.equalsIgnoreCase ("MainPage"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <MainPage> in the xml respose");
        }
        // The element's text is required; a missing title or text aborts the parse.
        description = reader.getText ();
        if (description == null)
        {
          throw new Exception("Missing text content for node <MainPage> in the xml respose");
        }
        // Stored under a fixed key as {text, title}.
        pages.put ("MainPage", 
                   new String [] {description, title});
      }
      else if (tag.equalsIgnoreCase ("MainPagePast"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <MainPagePast> in the xml respose");
        }
        description = reader.getText ();
        if (description == null)
        {
          throw new Exception("Missing text content for node <MainPagePast> in the xml respose");
        }
        pages.put ("MainPagePast", 
                   new String [] {description, title});
      }
      else if (tag.equalsIgnoreCase ("Page"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <Page> in the xml respose");
        }
        // Page also keeps its hyperlink attribute, which later serves as the link label.
        link = reader.getAttributeValue(null, "hyperlink");
        description = reader.getText ();
        if (description == null)
        {
          throw new Exception("Missing text content for node <Page> in the xml respose");
        }
        // Incrementing from -1 gives the first page order 0, the next 1, and so on. A repeated
        // title replaces the earlier entry in pages.
        order ++;
        pages.put (title, 
                   new String [] {description, link, String.valueOf (order)});
      }
      else if (tag.equalsIgnoreCase ("TandCs"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <TandCs> in the xml respose");
        }
        // Reads the header children in turn, and the last header's text becomes the main page
        // text, replacing any MainPage read earlier. With no header, the description last read by
        // an earlier element is stored.
        while (true)
        {
          int event = reader.nextTag();
          if (event == 3)
          {
            event = reader.nextTag();
          }
          tag = reader.name;
          if (!"header".equalsIgnoreCase (tag))
          {
            break;
          }
          description =  reader.getText ();
        }
        pages.put ("MainPage", 
                   new String [] {description, title});        
      }
      else if (tag.equalsIgnoreCase ("TermsOfUse"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <TermsOfUse> in the xml respose");
        }
        description = reader.getText ();
        if (description == null)
        {
          throw new Exception("Missing text content for node <TermsOfUse> in the xml respose");
        }
        order ++;
        pages.put (title, 
                   new String [] {description, null, String.valueOf (order)});
      }
      else if (tag.equalsIgnoreCase ("PrivacyAgreement"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <PrivacyAgreement> in the xml respose");
        }
        description = reader.getText ();
        if (description == null)
        {
          throw new Exception("Missing text content for node <PrivacyAgreement> in the xml respose");
        }
        order ++;
        pages.put (title, 
                   new String [] {description, null, String.valueOf (order)});
      }
      else if (tag.equalsIgnoreCase ("EULA"))
      {
        title = reader.getAttributeValue(null, "title");
        if (title == null)
        {
          throw new Exception("Missing \"title\" attribute for node <EULA> in the xml respose");
        }
        description = reader.getText ();
        if (description == null)
        {
          throw new Exception("Missing text content for node <EULA> in the xml respose");
        }
        order ++;
        pages.put (title, 
                   new String [] {description, null, String.valueOf (order)});
      }
    }
  }

  // Currently shown page in the about flow
  private int currentPage = 0;
  
  private void returnToCurrent ()
  {
    // Goes back to the about screen last shown: the first form when currentPage is 0, and that
    // page otherwise.
    if (currentPage == 0)
    {
      // Show the unique first page
      showMainForm (true);
    }
    else
    {
      // Show the current page
      showPage (currentPage, pageCount);
    }
  }
  
  public final void exitOrReturn ()
  {
    // With the welcome screen turned off there is no about flow to go back to, so the application
    // ends.
    if (showWelcomeScreen)
    {
      returnToCurrent();
    }
    else
    {
      visto.destroyApp (true);
    }
  }
  
  
  /**
   * Get whether the user has a tariff set or not
   */
  public final synchronized boolean hasTariff ()
  {
    // Read once under the controller lock, the same lock the loader holds when it clears planId.
    final String read = planId;
    if (read != null) 
    {
      return true;
    }
    return false;
  }
  
  private synchronized void resetTariffs ()
  {
    // Creates the vector on the first parse and clears it after that, so callers holding it keep
    // the same object.
    if (tariffs == null)
    {
      tariffs = new Vector ();
    }
    else
    {
      tariffs.removeAllElements ();
    }
  }

  /**
   * Handles a link on the agreements form. It reads and clears the page key in the command's data,
   * and stores that key as the second element of detailCommand's data so the back command can
   * refocus the link. It then shows the page text with the key as title.
   */
  public final void commandAction (Command c, Item item)
  {
    if (c instanceof ActionCommand)
    {
      ActionCommand ac = (ActionCommand) c;
      Object data = ac.data;
      ac.data = null;
      if ((data instanceof String))
      {
        String detail = (String) data;
        String [] entry = (String []) this.pages.get (data);
        String description = entry [0];
        Object [] params = (Object []) detailCommand.data;
        params [1] = data;
        showDetail(detail, description);
      }
    }
  }

  private boolean hasLearnMoreLink()
  {
    boolean include = false;
    // A null or empty link counts as none.
    if (learnMoreLink != null && !learnMoreLink.equals("")) 
    {
      include = true;
    }
    return include;
  }
  
  /**
   * Save the given hashtable to RMS. On failure the
   * record store is deleted.
   */
  private boolean saveToStore (Hashtable table )
  {
    // Saves the table as one record, added when the store is empty and otherwise overwriting
    // record 1. Every failure is swallowed and leaves success false.
    boolean success = false;
    RecordStore store = null;
    
    // The lock keeps saving and loading the store from overlapping.
    synchronized (lock)
    {
      // Save to record store
      ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
      DataOutputStream output = new DataOutputStream (bytes);
      try 
      { 
        // Store the hashtable of remote data in the buffer
        Util.writeHashtable (table, output);
        // The bytes are taken before the streams are closed.
        byte [] ac = bytes.toByteArray ();
        bytes.reset ();
        bytes.close ();
        output.close ();
  
        // Open the store and save the agreements in the first record
        store = RecordStore.openRecordStore ("RemoteAgreements", true);
  
        // Cache the data in the record store
        if (store.getNumRecords () == 0)
        {
          store.addRecord (ac, 0, ac.length);
        }
        else
        {
          // Reset the store
          store.setRecord (1, ac, 0, ac.length);  
        }
        store.closeRecordStore ();
        success = true;
      }
      catch (InvalidRecordIDException e )
      {}
      catch (RecordStoreNotOpenException e )
      {}
      catch (IOException e)
      {}
      catch (RecordStoreException e)
      {}
      catch (Exception e)
      {}
    }
    
    // One or another of the previous step failed,
    // so reset everything in RMS related to the remote agreements
    if (!success) 
    {
      try 
      {
        // A store left open by the failed step could not be deleted.
        if (store != null) store.closeRecordStore ();
        // Deleting the store removes partial data, so a later load finds no record and fails.
        RecordStore.deleteRecordStore ("RemoteAgreements");
      }
      catch (RecordStoreNotFoundException e)
      {}
      catch (RecordStoreException e)
      {}
      catch (Exception e)
      {}
    }
    return success;
  }  

  /**
   * Reads record 1 of the store into table. The store is created if it is missing, and on an empty
   * store getRecord throws InvalidRecordIDException, which is a RecordStoreException. The store is
   * closed even when the read fails.
   */
  private void loadFromStore (Hashtable table) throws IOException, RecordStoreException
  {
    synchronized (lock)
    {
      // Open the store and read the agreements from the first record
      final RecordStore store = RecordStore.openRecordStore ("RemoteAgreements", true);
  
      byte [] ac;
      try
      {
        ac = store.getRecord (1);
      }
      finally
      {
        store.closeRecordStore ();
      }
      if (ac == null)
      {
        // A null record is reported as an IOException.
        throw new IOException ("RemoteAgreements" + "not found in RecordStore");
      }
      ByteArrayInputStream is = new ByteArrayInputStream (ac);
      DataInputStream bytes = new DataInputStream (is);
      Util.readHashtable (table, bytes);
    }
  }
  
  /**
   * Save all the agreements to RMS
   * 
   * @throws AlertException
   */
  public final void syncStoredState () throws AlertException
  {
    // The stored flag in the configuration follows the result of the save, and the settings are
    // written only when the flag changes.
    boolean success = saveToStore (pages);
    if (success)
    {
      if (!Visto.config.agreementsStored)
      { 
        // Mark the process was successful
        Visto.config.agreementsStored = true;
        ConfigManager.getInstance ();
        ConfigManager.saveSettings ();
      }
    }
    else
    {
      if (Visto.config.agreementsStored)
      {
        // Reset the flag so the agreements are
        // retrieved online again
        Visto.config.agreementsStored = false;
        ConfigManager.getInstance ();
        ConfigManager.saveSettings ();        
      }
    }
  }

  public final boolean restoreAgreements ()
  {
    // Returns true only when the configuration says the agreements were saved and the read
    // succeeds. Any failure returns false, so the caller can fetch them online.
    boolean restored = false;
    if (Visto.config.agreementsStored)
    {
      try 
      {
        loadFromStore (pages);
        restored = true;
      }
      catch (RecordStoreException e)
      {
        // Just go to online if this happens
      }
      catch (IOException e)
      {
        // Just go to online if this happens
      }
      catch (Exception e)
      {
        // Just go to online if this happens
      }
    }
    return restored;
  }  
  
  public final void clearAgreements ()
  {
    pages.clear ();
  }

  public static String setPlanId (AgreementController agreementController, 
                           String string)
  {
    // These static helpers give the loader thread access to private state. setPlanId returns the
    // value it assigned.
    return agreementController.planId = string;
  }

  public static void parseStream (AgreementController agreementController, 
                           InputStream bytes) 
  throws Exception
  {
    agreementController.parseXml (bytes);
  }

  public static Vector getTariffs (AgreementController agreementController)
  {
    return agreementController.tariffs;
  }

  public static String getPlanIdOf (AgreementController agreementController)
  {
    return agreementController.planId;
  }

  public static Command getAcceptCommand ()
  {
    return acceptCommand;
  }
  
  public static Command getDeclineCommand ()
  {
    return declineCommand;
  }

  public static ActionCommand getContinueCommand (AgreementController agreementController)
  {
    // The alerts' continue command is this controller's statusCommand, so its data is rewritten
    // before each alert.
    return agreementController.statusCommand;
  }

  public static ProgressThread getLoader (AgreementController agreementController) 
  {
    // Returns the current progress thread, which startLoader replaces on each load.
    return agreementController.loaderThread;
  }


  // MIDP UI Strings / Commands / Images
  //
  private static final Command okCommand = new Command (AppStrings.continueLabel, Command.OK, 1);

  private static final Command doneCommand = new Command(AppStrings.doneLabel, Command.BACK, 1);
  private static final Command viewCommand = new Command(AppStrings.viewLabel, Command.SCREEN, 2);
  private static final Command continueCommand = new Command(AppStrings.setupLabel, Command.OK, 1);
  private static final Command finishCommand = new Command(AppStrings.aboutLabel, Command.HELP, 2);
  private static final Command closeCommand = new Command(AppStrings.exitLabel, Command.EXIT, 1);
  /**
   * Advances the about pages, and on the tariff list opens the learn-more link.
   */
  private static final ActionCommand nextCommand = new ActionCommand(AppStrings.learnMoreLabel, Command.SCREEN, 2);

  /**
   * Its data is set to gotoRemoteAgreements1 before an error alert, which makes it the retry
   * action.
   */
  public static final ActionCommand remoteAgreementsCommand = new ActionCommand(AppStrings.retryLabel, Command.BACK, 2);
  /**
   * Per-instance cancel command shared by the tariff list and the error alerts. On the list it is
   * matched by identity, and on alerts by its data string.
   */
  private ActionCommand statusCommand = new ActionCommand(AppStrings.cancelLabel, Command.CANCEL, 2);
  private static final ActionCommand selectCommand = new ActionCommand (AppStrings.selectLabel, Command.OK, 1);
  private static final Command patentsCommand = new Command (AppStrings.patentsTitle, Command.SCREEN, 2);
  /**
   * Its data holds the screen that showLinkPage returns to.
   */
  public static final ActionCommand backToPageCommand = new ActionCommand(AppStrings.okLabel, Command.OK, 1);
  private static final Command eulaCommand = new Command(AppStrings.eulaLabel, Command.SCREEN, 3);
  /**
   * Its data is an Object array of the listener that built the agreements form and the key of the
   * page last opened from it.
   */
  private static final ActionCommand detailCommand = new ActionCommand (AppStrings.backLabel, Command.BACK, 2);
  
  // Number of entries in the tariff list, the learn more entry included
  private int itemCount = 0;

  // Number of about pages with text
  private int pageCount;
  
  // Count the leading non-empty about page texts
  private static int calculatePageCount()
  {
    // Counts the leading non-empty texts and stops at the first empty one. With the first three
    // set and the fourth empty the count is 3, whatever the later texts hold.
    int pages = 0;
    if (!AppStrings.aboutSetupText.equals(""))
    {
      pages ++;
      if (!AppStrings.aboutEmailText.equals(""))
      {
        pages ++;
        if (!AppStrings.aboutSyncText.equals(""))
        {
          pages ++;
          if (!AppStrings.aboutEnterpriseText.equals(""))
          {
            pages ++;
            if (!AppStrings.blankPlaceholder1.equals(""))
            {
              pages ++;
              if (!AppStrings.blankPlaceholder2.equals(""))
              {
                pages ++;
                if (!AppStrings.blankPlaceholder3.equals(""))
                {
                  pages ++;
                  if (!AppStrings.blankPlaceholder4.equals(""))
                  {
                    pages ++;
                    if (!AppStrings.blankPlaceholder5.equals(""))
                    {
                      pages ++;
                      if (!AppStrings.blankPlaceholder6.equals(""))
                      {
                        pages ++;
                      }
                    }             
                  }             
                }             
              }             
            }             
          }             
        }             
      }             
    }
    return pages;
  }  
}
