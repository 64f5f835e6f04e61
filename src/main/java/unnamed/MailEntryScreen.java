/*
 * Composes and edits one mail message as a column of text lines drawn by BaseScreen, one line per
 * field: the addresses, the subject, an optional account line, an optional attachment summary and
 * the body. The single shared instance is given a mailbox and a message by bind and then shown by
 * showScreen. commandAction is the listener for the line view and for the lists and forms this
 * class builds, and it tells them apart by the displayable passed in. Sub-editors write their
 * results back into the bound message and return through showView, which rebuilds the lines and
 * therefore the indices held in editLine, accountLine and bodyLine. Sending files the message in
 * the account's "o" folder, saving files it in the "d" folder up to a configured count, and
 * navigateBack picks where to go afterwards.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MailEntryScreen
   extends BaseScreen
   implements AlertListener, CommandListener, PathListener {

   /**
    * Created lazily by getInstance and reused for every message, so bind must replace item and
    * account before each showing.
    */
   private static MailEntryScreen instance = null;
   private Visto visto;

   /**
    * Rebuilt from the stored phrases each time the quick-message command runs; null until then.
    */
   private List quickMessageList = null;
   /**
    * Recreated by each showAccountList call; its entry positions match accountIds.
    */
   private List accountList = null;
   private List attachTypeList = null;
   private Form editForm = null;
   /**
    * Shared by subject and body editing, with its label, text and constraints reset before each
    * use; its capacity is 1000 characters.
    */
   private TextField editField;
   /**
    * One address is typed here, and OK adds it to addressList.
    */
   private TextBox addressBox = null;
   /**
    * Holds the entries of the address line being edited; joinList turns them back into a single
    * comma-separated field.
    */
   private List addressList = null;

   /**
    * Commands are shared static objects that commandAction identifies by reference, so cmdDelete,
    * cmdOk and cmdBack each serve more than one screen.
    */
   private static final Command cmdSend = new Command(AppStrings.sendLabel,Command.SCREEN,1);
   private static final Command cmdBack = new Command(AppStrings.backLabel,Command.BACK,2);
   private static final Command cmdDone = new Command(AppStrings.doneLabel,Command.OK,2);
   private static final Command cmdChooseAccount = new Command(AppStrings.chooseAccountLabel,Command.SCREEN,3);
   private static final Command cmdSetImportant = new Command(AppStrings.setImportantLabel,Command.SCREEN,4);
   private static final Command cmdSetNormal = new Command(AppStrings.setNormalLabel,Command.SCREEN,4);
   private static final Command cmdSaveDraft = new Command(AppStrings.statusLabel,Command.SCREEN,5);
   private static final Command cmdCloseInfo = new Command(AppStrings.doneLabel,Command.OK,1);
   private static final Command cmdDelete = new Command(AppStrings.deleteLabel,Command.SCREEN,6);
   private static final Command cmdOk = new Command(AppStrings.okLabel,Command.OK,1);
   private static final Command cmdSelect = new Command(AppStrings.okLabel,Command.BACK,1);
   private static final Command cmdCancelEdit = new Command(AppStrings.cancelLabel,Command.BACK,2);
   private static final Command cmdQuickMessage = new Command(AppStrings.quickMsgLabel,Command.SCREEN,2);
   private static final Command cmdUse = new Command(AppStrings.selectLabel,Command.SCREEN,1);
   private static final Command cmdReturn = new Command(AppStrings.backLabel,Command.BACK,2);
   private static final Command cmdAttach = new Command(AppStrings.attachLabel,Command.SCREEN,7);
   private static final Command cmdViewAttachments = new Command(AppStrings.attachmentsTitle,Command.SCREEN,8);
   private static final Command cmdAdd = new Command(AppStrings.addLabel,Command.SCREEN,2);

   private MessageStore messageStore;
   private MailboxRegistry mailboxRegistry;

   /**
    * Display text of each line, rebuilt by buildLines; its order defines every line index used in
    * this class.
    */
   private Vector lines = new Vector();
   /**
    * Index of the line whose sub-editor is open; after an address or subject edit it is
    * incremented, so the following line is selected on return.
    */
   private int editLine = 0;

   /**
    * Set to -1 when buildLines added no account line, so no selected index can match it.
    */
   private int accountLine;
   private int bodyLine;

   /**
    * accountIds[i] is the mailbox id of accountList entry i.
    */
   private int[] accountIds;

   /**
    * Mailbox the message belongs to; replaced when another account is picked from accountList.
    */
   public Mailbox account;
   private MailMessage item;
   /**
    * Screen to go back to, captured in showScreen and read by navigateBack.
    */
   private Displayable returnScreen;

   /**
    * Set once the message has been stored in or deleted from a folder by the save or delete paths;
    * navigateBack and the save notice read it.
    */
   private boolean changed = false;
   private boolean pendingDelete = false;
   /**
    * Notice form shared by the save paths. It is created on first use, after which only its title
    * and text change; cmdCloseInfo drops it, so the next notice builds a new form.
    */
   private static Form infoForm = null;
   private static StringItem infoText = null;

   /**
    * Account, folder key and folder kind the message had before the last account switch, which
    * trySave uses to detach it from the old folder; a previousFolderId of -1 means no switch is
    * pending.
    */
   private int previousAccountId = -1;
   private int previousFolderId = -1;
   private String previousFolderType = "";

   private MailEntryScreen() {
      this.visto = Visto.getInstance();
      this.messageStore = MessageStore.getInstance();
      this.mailboxRegistry = MailboxRegistry.getInstance();
      this.init();
   }

   /**
    * Returns the one shared editor, building it and its helper screens on the first call.
    */
   public static MailEntryScreen getInstance() {
      if(null==MailEntryScreen.instance)
         MailEntryScreen.instance = new MailEntryScreen();
      return MailEntryScreen.instance;
   }

   /**
    * bind must have been called first, because item is read immediately.
    */
   public final void showScreen() {
      this.returnScreen = Visto.myDisplay.getCurrent();
      if(this.item.isMeetingResponse())
         this.showView(2);
      else {
         // Type 114 opens with the body selected and returns to Visto.prevDisplay; type 102 also
         // returns there but starts on the To line.
         if(this.item.responseType==114) {
            this.returnScreen = Visto.prevDisplay;
            this.showView(this.bodyLine);
         }
         else {
            if(this.item.responseType==102)
               this.returnScreen = Visto.prevDisplay;
            this.showView(0);
         }
      }
   }

   /**
    * Callback for the AlertForm buttons. pendingDelete is set only by cmdDelete, so a true value
    * means this call is the delete confirmation rather than the save-on-exit answer.
    */
   public final void onOk() {
      if(this.pendingDelete) {
         this.pendingDelete = false;
         try {
            MailFolder folder = null;
            // A message never stored has folderId -1; nothing is deleted then, but changed is
            // still set and the editor closes.
            if(this.item.folderId!=-1)
               folder = this.mailboxRegistry.findFolderByKey(this.account.channel,this.item.folderId);
            if(null!=folder)
               this.messageStore.deleteItem(folder,this.item,true,false);
            this.changed = true;
         }
         catch(AlertException e) {
         }
         this.navigateBack();
      }
      else if(this.trySave())
         this.navigateBack();
   }

   /**
    * Second AlertForm button: leave without saving, or, on the delete prompt, keep the draft and
    * return to the editor.
    */
   public final void onCancel() {
      if(this.pendingDelete) {
         this.pendingDelete = false;
         Visto.myDisplay.setCurrent(this);
         return;
      }
      this.navigateBack();
   }

   /**
    * Dispatches by source screen first: the address list, then the address box, then every other
    * screen including the line view. A command shared by several screens, such as cmdOk, cmdBack
    * or cmdDelete, therefore acts according to where it was issued.
    */
   public final void commandAction(Command command, Displayable displayable) {
      // The title is reset from item.responseType before any command is handled.
      this.updateTitle();
      if(displayable==this.addressList) {
         if(command==MailEntryScreen.cmdAdd) {
            Visto.getInstance();
            Visto.myDisplay.setCurrent(this.addressBox);
         }
         else if(command==MailEntryScreen.cmdDelete) {
            // Removes the selected entry; while entries remain, the list stays on screen for more
            // edits.
            if(this.addressList.getSelectedIndex()>=0)
               this.addressList.delete(this.addressList.getSelectedIndex());
            if(this.addressList.size()>0)
               return;
            // With the list emptied, joinList returns "", and the field is cleared before the line
            // view returns.
            this.setField(this.editLine,MailEntryScreen.joinList(this.addressList));
            // ++editLine advances both the field being edited and the line selected on return.
            this.showView(++this.editLine);
         }
         else if(command==MailEntryScreen.cmdSelect || command==MailEntryScreen.cmdOk) {
            // Confirming the list writes the entries back; for example, entries a@x and b@y become
            // "a@x,b@y".
            this.setField(this.editLine,MailEntryScreen.joinList(this.addressList));
            this.showView(++this.editLine);
         }
      }
      else if(displayable==this.addressBox) {
         if(command==MailEntryScreen.cmdOk) {
            String text = this.addressBox.getString();
            if(text!=null) {
               text = text.trim();
               if(text.length()>0) {
                  // An address already in the list is selected rather than added a second time;
                  // the match is exact, so a difference in case counts as a new entry.
                  int index = MailEntryScreen.indexOfItem(this.addressList,text);
                  if(index>=0) {
                     this.addressList.setSelectedIndex(index,true);
                  }
                  else {
                     index = this.addressList.getSelectedIndex();
                     if(index<0)
                        index = 0;
                     // A new entry goes before the selected one, or at the top of an empty list:
                     // with [a, b] and b selected, typing c gives [a, c, b].
                     this.addressList.insert(index,text,null);
                  }
               }
            }
            // Cleared so the next Add starts empty.
            this.addressBox.setString("");
            // If nothing was typed into an empty list there is no list to return to, so the editor
            // moves to the next line and leaves the stored field as it was.
            if(this.addressList.size()==0) {
               this.showView(++this.editLine);
               return;
            }
            Display.getDisplay(Visto.getInstance()).setCurrent(this.addressList);
         }
         else if(command==MailEntryScreen.cmdBack) {
            if(this.addressList.size()==0) {
               this.showView(++this.editLine);
               return;
            }
            Display.getDisplay(Visto.getInstance()).setCurrent(this.addressList);
         }
      }
      else {
         // Commands from the account list are ignored unless that list is the screen currently
         // shown.
         if(displayable==this.accountList && !displayable.isShown())
            return;
         if(command==BaseScreen.cmdEdit) {
            // currentIndex is the line selected in the line view.
            this.editLine = super.currentIndex;
            // The body is the last line and wraps over several rows; each of them edits it.
            if(this.editLine>this.bodyLine)
               this.editLine = this.bodyLine;
            if(this.item.isMeetingResponse()) {
               if(this.editLine!=0 && this.editLine!=1) {
                  this.editField.setConstraints(TextField.ANY);
                  this.editField.setLabel(AppStrings.bodyPrefix);
                  this.editField.setString(this.item.body);
                  this.editForm.addCommand(MailEntryScreen.cmdQuickMessage);
                  Visto.myDisplay.setCurrent(this.editForm);
                  return;
               }
               AlertException e = new AlertException(323);
               Visto.myDisplay.setCurrent(e.toAlert());
               return;
            }
            // Lines 0-2 are the address fields, edited as a list of entries in addressList.
            if(this.editLine==0 || this.editLine==1 || this.editLine==2) {
               this.loadField(this.editLine);
               this.showEditor();
            }
            else if(this.editLine==3) {
               this.editField.setConstraints(TextField.ANY);
               this.editField.setLabel(AppStrings.subjectPrefix);
               this.editField.setString(this.item.subject);
               this.editForm.addCommand(MailEntryScreen.cmdQuickMessage);
               Visto.myDisplay.setCurrent(this.editForm);
            }
            else if(this.editLine==this.bodyLine) {
               this.editField.setConstraints(TextField.ANY);
               this.editField.setLabel(AppStrings.bodyPrefix);
               this.editField.setString(this.item.body);
               this.editForm.addCommand(MailEntryScreen.cmdQuickMessage);
               Visto.myDisplay.setCurrent(this.editForm);
            }
            else if(this.editLine==this.accountLine) {
               this.showAccountList();
            }
            else if(FileUtil.attachmentsEnabled && this.item.attachmentCount!=0) {
               new AttachmentListScreen(null,this.item,1).rebuildItems();
            }
         }
         else if(command==MailEntryScreen.cmdChooseAccount) {
            this.showAccountList();
         }
         else if(command==MailEntryScreen.cmdSend) {
            // At least one of To, Cc and Bcc must be non-empty; otherwise alert 321 is shown and
            // nothing is sent.
            if("".equals(this.item.toAddresses) && "".equals(this.item.ccAddresses) && "".equals(this.item.bccAddresses)) {
               AlertException error = new AlertException(321);
               Visto.myDisplay.setCurrent(error.toAlert());
               return;
            }
            try {
               MailFolder folder = null;
               // folderId is -1 for a message that has never been stored.
               if(this.item.folderId!=-1) {
                  folder = this.mailboxRegistry.findFolderByKey(this.account.channel,this.item.folderId);
                  folder.refresh();
               }
               // A draft being sent is first saved with its latest edits, then moved from "d" to
               // "o", after which the drafts folder is shown instead of the return screen.
               if(folder!=null && folder.type.equals("d")) {
                  this.trySave();
                  this.messageStore.moveMessage(this.item,this.account,"d","o");
                  this.visto.showMailFolder(this.account,"d");
                  return;
               }
               // Any other message is added to the account's "o" folder, with folderId pointing at
               // it; if the account has no such folder nothing is stored, but the editor still
               // closes.
               folder = this.mailboxRegistry.findFolder(this.account,"o");
               if(null!=folder) {
                  this.item.folderId = folder.storeIndex;
                  this.messageStore.insertItem(folder,this.item,true);
               }
            }
            catch(AlertException error) {
               Visto.myDisplay.setCurrent(error.toAlert());
               return;
            }
            Visto.inContactLookup = false;
            // A meeting response goes to the inbox "i" instead of the return screen.
            if(this.item.isMeetingResponse())
               this.visto.showMailFolder(this.account,"i");
            else
               this.navigateBack();
         }
         else if(command==MailEntryScreen.cmdSaveDraft) {
            // The drafts folder is fetched for the current account, and its count is read only
            // after trySave has run.
            MailFolder drafts = this.mailboxRegistry.findFolder(this.account,"d");
            String title = null;
            String text = null;
            boolean saved = this.trySave();
            // On failure, trySave has already shown the limit notice; the same title and text are
            // set again below.
            if(!saved) {
               title = AppStrings.draftsLimitReachedTitle;
               text = Util.expandPlaceholders(AppStrings.draftsLimitReachedMessage,null);
            }
            else {
               MailboxRegistry.getInstance();
               // The "now full" text is shown only when the save left the count exactly at
               // savedDraftsLimit and nothing was marked changed, e.g. a limit of 20 with 20 stored
               // items after saving.
               if(MailboxRegistry.countMessages(drafts)!=Visto.config.savedDraftsLimit || this.changed) {
                  title = AppStrings.messageSavedLabel;
                  text = AppStrings.draftSavedMessage;
               }
               else {
                  title = AppStrings.draftsAlertTitle;
                  text = AppStrings.draftSavedMessage+"\n\n"+Util.expandPlaceholders(AppStrings.draftsAlertMessage,null);
               }
            }
            Visto.inContactLookup = false;
            // Uses the same create-or-reuse pattern as trySave: the form is built once and
            // afterwards only retitled.
            if(MailEntryScreen.infoForm==null) {
               MailEntryScreen.infoForm = new Form(title);
               MailEntryScreen.infoText = new StringItem("",text);
               MailEntryScreen.infoForm.append(MailEntryScreen.infoText);
               MailEntryScreen.infoForm.addCommand(MailEntryScreen.cmdCloseInfo);
               MailEntryScreen.infoForm.setCommandListener(this);
            }
            else {
               MailEntryScreen.infoForm.setTitle(title);
               MailEntryScreen.infoText.setText(text);
            }
            Visto.myDisplay.setCurrent(MailEntryScreen.infoForm);
         }
         else if(command==MailEntryScreen.cmdSetImportant) {
            // importance 1 marks the message as important and 0 as normal; the repaint redraws the
            // bar icon, and drawContent swaps the two commands.
            this.item.importance = 1;
            this.repaint();
         }
         else if(command==MailEntryScreen.cmdSetNormal) {
            this.item.importance = 0;
            this.repaint();
         }
         else if(command==MailEntryScreen.cmdQuickMessage) {
            // Quick-message phrases can be picked only into the subject or body editor, or on a sent
            // message.
            if(this.item.isMeetingResponse() || this.editLine==3 || this.editLine==this.bodyLine) {
               String[] phrases = null;
               try {
                  QuickMessages.load();
                  phrases = QuickMessages.getPhrases();
               }
               catch(Exception e) {
               }
               // If loading the phrases fails, no list is shown and the editor stays as it is.
               if(phrases!=null) {
                  // A new list is built on each request, with each phrase in the medium font;
                  // cmdUse appends the chosen phrase to the edit field.
                  this.quickMessageList = new List(AppStrings.quickMessagesLabel,List.IMPLICIT,phrases,null);
                  for(int i = 0; i<this.quickMessageList.size(); ++i)
                     this.quickMessageList.setFont(i,UiUtil.getFontMedium());
                  this.quickMessageList.setSelectCommand(MailEntryScreen.cmdUse);
                  this.quickMessageList.addCommand(MailEntryScreen.cmdReturn);
                  this.quickMessageList.setCommandListener(this);
                  Visto.myDisplay.setCurrent(this.quickMessageList);
               }
            }
         }
         else if(command==MailEntryScreen.cmdOk) {
            if(displayable==this.editForm) {
               // For a meeting response only the body is stored, and the view returns to the body
               // line whichever line was edited.
               if(this.item.isMeetingResponse()) {
                  if(this.editLine==this.bodyLine)
                     this.item.body = this.editField.getString();
                  this.showView(this.bodyLine);
                  return;
               }
               if(this.editLine==3) {
                  this.item.subject = this.editField.getString();
                  // After the subject, the next line is selected: the account, attachment or body
                  // line, depending on what buildLines added.
                  this.showView(++this.editLine);
               }
               else if(this.editLine==this.bodyLine) {
                  this.item.body = this.editField.getString();
                  // The body line stays selected after its edit.
                  this.showView(this.editLine);
               }
            }
            else if(displayable==this) {
               Visto.inContactLookup = false;
               this.confirmExit();
            }
         }
         else if(command==MailEntryScreen.cmdBack || command==MailEntryScreen.cmdDone) {
            this.updateTitle();
            // Back from the attachment type list simply returns to the line view; from anywhere
            // else it goes through the save prompt.
            if(displayable==this.attachTypeList)
               Visto.myDisplay.setCurrent(this);
            else {
               this.confirmExit();
            }
         }
         else if(command==MailEntryScreen.cmdCloseInfo) {
            // Dropping the static form makes the next notice build a new one; onCancel then
            // returns to the editor if a delete is pending, and otherwise leaves through
            // navigateBack.
            MailEntryScreen.infoForm = null;
            this.onCancel();
         }
         else if(command==MailEntryScreen.cmdCancelEdit) {
            // Cancelling an edit discards the typed text and reselects the same line.
            this.showView(this.editLine);
         }
         else if(command==MailEntryScreen.cmdUse || command==List.SELECT_COMMAND) {
            if(displayable==this.attachTypeList) {
               Integer mediaType = null;
               // The last entry always means any file type, whatever the list length; indexes 0 to
               // 2 pick image, audio and video.
               if(this.attachTypeList.getSelectedIndex()==this.attachTypeList.size()-1) {
                  mediaType = MediaTypes.TYPE_ANY;
               }
               else {
                  switch(this.attachTypeList.getSelectedIndex()) {
                     case 0: {
                        mediaType = MediaTypes.TYPE_IMAGE;
                        break;
                     }
                     case 1: {
                        mediaType = MediaTypes.TYPE_AUDIO;
                        break;
                     }
                     case 2: {
                        mediaType = MediaTypes.TYPE_VIDEO;
                        break;
                     }
                     case 3: {
                        // Index 3, when it is not the last entry, starts video capture instead of
                        // a file browser; mediaType stays null, so no PathBrowser opens.
                        new VideoCaptureCanvas(this).show();
                        break;
                     }
                  }
               }
               if(mediaType!=null)
                  new PathBrowser(this,mediaType,false).show();
               // The selection is reset to the first entry for the next visit.
               this.attachTypeList.setSelectedIndex(0,true);
               return;
            }
            if(displayable==this.quickMessageList) {
               String picked = this.quickMessageList.getString(this.quickMessageList.getSelectedIndex());
               StringBuffer buffer = null;
               String text = this.editField.getString();
               buffer = new StringBuffer();
               if(text!=null)
                  buffer.append(text);
               buffer.append(picked);
               // The picked phrase is appended. If the result exceeds the field's 1000-character
               // maximum, setString throws and the previous text is put back.
               try {
                  this.editField.setString(buffer.toString());
               }
               catch(IllegalArgumentException e) {
                  this.editField.setString(text);
               }
               Visto.myDisplay.setCurrent(this.editForm);
            }
            else if(displayable==this.accountList) {
               int selected = this.accountList.getSelectedIndex();
               // accountIds holds the ids in the same order as the list entries built by
               // showAccountList.
               int accountId = this.accountIds[selected];
               MailFolder folder = null;
               String folderKind = null;
               if(this.item.folderId!=-1) {
                  folder = this.mailboxRegistry.findFolderByKey(this.account.channel,this.item.folderId);
                  folderKind = folder.type;
               }
               // The old account and folder are recorded before the switch, so that trySave can
               // later detach the message from them.
               this.previousAccountId = this.account.mailboxId;
               if(folder!=null)
                  this.previousFolderType = folder.type;
               this.account = this.mailboxRegistry.findMailbox(accountId);
               if(folder!=null) {
                  // The message keeps the same kind of folder, but in the new account; for
                  // example, a draft stays in the drafts folder.
                  MailFolder newFolder = this.mailboxRegistry.findFolder(this.account,folderKind);
                  this.previousFolderId = this.item.folderId;
                  this.item.folderId = newFolder.storeIndex;
               }
               // The line view returns with the same line selected, now showing the new account
               // name.
               this.showView(this.editLine);
            }
         }
         else if(command==MailEntryScreen.cmdReturn) {
            if(displayable==this.quickMessageList)
               Visto.myDisplay.setCurrent(this.editForm);
            else if(displayable==this.accountList) {
               this.showView(this.editLine);
            }
         }
         else if(command==MailEntryScreen.cmdDelete) {
            // Read by onOk. Without confirmation, the delete runs at once.
            this.pendingDelete = true;
            if(Visto.config.warningsEnabled)
               new AlertForm(AppStrings.deleteMessageLabel,AppStrings.deleteMessageConfirm,AppStrings.deleteLabel,AppStrings.cancelLabel,this).show();
            else
               this.onOk();
         }
         else if(command==MailEntryScreen.cmdAttach)
            Visto.myDisplay.setCurrent(this.attachTypeList);
         else if(command==MailEntryScreen.cmdViewAttachments)
            new AttachmentListScreen(null,this.item,1).rebuildItems();
      }
   }

   /**
    * Puts text, such as a picked address, into editField while keeping the entries up to the last
    * comma. With "a@x, bo" and text "bob@y", everything after the comma is replaced, giving "a@x,
    * bob@y"; with no comma, the field is replaced outright.
    */
   public final void insertText(String text) {
      String current = this.editField.getString();
      if(!Util.isEmpty(current)) {
         int lastComma = current.lastIndexOf(',');
         if(current.lastIndexOf(',')!=-1)
            current = current.substring(0,lastComma+1)+' ';
         else
            current = "";
      }
      // A null text leaves the field unchanged and just shows the edit form.
      if(text!=null) {
         this.editField.setString("");
         try {
            this.editField.insert(current+text,0);
            Visto.myDisplay.setCurrent(this.editForm);
            return;
         }
         catch(IllegalArgumentException e) {
            this.editField.insert(current,0);
            DetailForm notice = new DetailForm(4,AppStrings.insertFailedTitle,AppStrings.insertFailedMessage);
            notice.setPreviousScreen(this.editForm);
            Visto.myDisplay.setCurrent(notice);
            return;
         }
      }
      else
         Visto.myDisplay.setCurrent(this.editForm);
   }

   /**
    * Picks the screen title from item.responseType; any value other than the five listed gives the
    * new-message title.
    */
   private void updateTitle() {
      switch(this.item.responseType) {
         case 97: {
            this.setTitle(AppStrings.acceptLabel);
            break;
         }
         case 101: {
            this.setTitle(AppStrings.declineLabel);
            break;
         }
         case 102: {
            this.setTitle(AppStrings.forwardLabel);
            break;
         }
         case 114: {
            this.setTitle(AppStrings.replyLabel);
            break;
         }
         case 116: {
            this.setTitle(AppStrings.tentativeLabel);
            break;
         }
         default: {
            this.setTitle(AppStrings.newMessageLabel);
            break;
         }
      }
   }

   /**
    * Must run before showScreen. A null message is replaced by a new empty MailMessage, so item is
    * not null afterwards.
    */
   public final void bind(Mailbox account, MailMessage item) {
      this.account = account;
      this.item = item;
      if(this.item==null)
         this.item = new MailMessage();
      this.updateTitle();
   }

   /**
    * Adds the importance icon to the bar when importance is 1, anchored at the icon's top-right
    * corner. Without a scroll indicator, the right edge moves further left to leave room for
    * indicatorWidth.
    */
   public final void drawNormalBar(Graphics g) {
      super.drawNormalBar(g);
      if(this.item.importance==1) {
         int x = 0;
         if(null!=super.scrollIndicator)
            x = this.screenWidth-4-MailEntryScreen.iconMargin;
         else
            x = this.screenWidth-(6+this.indicatorWidth+MailEntryScreen.iconMargin);
         g.drawImage(UiUtil.loadImageById(34),x,1,Graphics.TOP|Graphics.RIGHT);
      }
   }

   /**
    * Commands are updated on every paint, so the account command follows the selected line.
    */
   public final void drawContent(Graphics g) {
      this.updateCommands();
      super.drawContent(g);
   }

   /**
    * The order here fixes the line indices that editLine and currentIndex rely on. For an unsent
    * message these are 0 To, 1 Cc, 2 Bcc, 3 Subject; a sent message has To at 0 and Subject at 1.
    * The body is always last, so bodyLine is size-1.
    */
   private void buildLines() {
      this.lines.removeAllElements();
      this.lines.addElement(AppStrings.toPrefix+this.item.toAddresses);
      if(!this.item.isMeetingResponse()) {
         this.lines.addElement(AppStrings.ccPrefix+this.item.ccAddresses);
         this.lines.addElement(AppStrings.bccPrefix+this.item.bccAddresses);
      }
      this.lines.addElement(AppStrings.subjectPrefix+this.item.subject);
      Vector allAccounts = this.mailboxRegistry.getMailboxes();
      // The account line appears only when the message is neither type 102 nor type 114 and more
      // than one mailbox exists; otherwise accountLine is -1.
      if(this.item.responseType!=102 && this.item.responseType!=114 && allAccounts.size()>1) {
         this.lines.addElement(AppStrings.accountPrefix+this.account.name);
         this.accountLine = this.lines.size()-1;
      }
      else
         this.accountLine = -1;
      allAccounts.removeAllElements();
      // The summary reads, for example, "2 " plus attachmentsLabel plus the formatted size in
      // parentheses for two attachments, or uses the singular label for one, and sits just above
      // the body line.
      if(this.item.attachmentCount!=0) {
         StringBuffer buffer = new StringBuffer(64);
         buffer.setLength(0);
         buffer.append(this.item.attachmentCount);
         if(this.item.attachmentCount>1)
            buffer.append(' ').append(AppStrings.attachmentsLabel);
         else
            buffer.append(' ').append(AppStrings.attachmentSingularLabel);
         // Sizes are refreshed so that attachmentsSize is current before it is formatted.
         this.item.refreshSizes();
         buffer.append(" (").append(Util.formatSize(this.item.attachmentsSize,false)).append(")");
         this.lines.addElement(buffer.toString());
      }
      this.lines.addElement(AppStrings.bodyPrefix+this.item.body);
      this.bodyLine = this.lines.size()-1;
   }

   /**
    * Adds or removes optional commands to match the message state. Delete appears only for a
    * message stored in the "d" folder, one of the two importance commands appears except for
    * meeting responses, account choice appears only while the account line is selected, and the
    * attachment commands appear only when FileUtil.attachmentsEnabled is set.
    */
   private void updateCommands() {
      MailFolder folder = null;
      if(this.item.folderId!=-1)
         folder = this.mailboxRegistry.findFolderByKey(this.account.channel,this.item.folderId);
      if(folder!=null && folder.type.equals("d"))
         this.addCommand(MailEntryScreen.cmdDelete);
      else
         this.removeCommand(MailEntryScreen.cmdDelete);
      if(!this.item.isMeetingResponse()) {
         if(this.item.importance==1) {
            this.addCommand(MailEntryScreen.cmdSetNormal);
            this.removeCommand(MailEntryScreen.cmdSetImportant);
         }
         else {
            this.addCommand(MailEntryScreen.cmdSetImportant);
            this.removeCommand(MailEntryScreen.cmdSetNormal);
         }
      }
      int current = super.currentIndex;
      if(current==this.accountLine)
         this.addCommand(MailEntryScreen.cmdChooseAccount);
      else
         this.removeCommand(MailEntryScreen.cmdChooseAccount);
      if(FileUtil.attachmentsEnabled && this.item.attachmentCount!=0)
         this.addCommand(MailEntryScreen.cmdViewAttachments);
      else
         this.removeCommand(MailEntryScreen.cmdViewAttachments);
      if(FileUtil.attachmentsEnabled)
         this.addCommand(MailEntryScreen.cmdAttach);
      else
         this.removeCommand(MailEntryScreen.cmdAttach);
   }

   /**
    * No prompt when confirmation is off or all five text fields are empty. Otherwise the answer
    * arrives through onOk (save) or onCancel (leave).
    */
   private void confirmExit() {
      if(!Visto.config.warningsEnabled) {
         this.navigateBack();
         return;
      }
      if("".equals(this.item.subject) && "".equals(this.item.body) && "".equals(this.item.toAddresses) && "".equals(this.item.ccAddresses) && "".equals(this.item.bccAddresses))
         this.navigateBack();
      else
         new AlertForm(AppStrings.saveAsDraftLabel,AppStrings.saveDraftConfirm,AppStrings.saveLabel,AppStrings.discardLabel,this).show();
   }

   /**
    * Files the message into the "d" folder and returns false only when a folder has reached
    * Visto.config.savedDraftsLimit, after putting the shared info form on screen. An AlertException is
    * shown as an alert but leaves the result true, so the mailbox list still refreshes.
    */
   private boolean trySave() {
      boolean saved = true;
      try {
         MailFolder folder = null;
         if(this.item.folderId!=-1)
            folder = this.mailboxRegistry.findFolderByKey(this.account.channel,this.item.folderId);
         // A message in the "o" folder is moved to "d" if there is room. When the drafts folder is
         // full, folder stays the "o" folder, so the else branch below reaches the same limit
         // result.
         if(null!=folder && folder.type.equals("o")) {
            this.item.folderId = folder.storeIndex;
            MailboxRegistry.getInstance();
            if(MailboxRegistry.countMessages(this.mailboxRegistry.findFolder(this.account,"d"))>=Visto.config.savedDraftsLimit) {
               saved = false;
               String title = AppStrings.draftsLimitReachedTitle;
               String text = Util.expandPlaceholders(AppStrings.draftsLimitReachedMessage,null);
               if(MailEntryScreen.infoForm==null) {
                  MailEntryScreen.infoForm = new Form(title);
                  MailEntryScreen.infoText = new StringItem("",text);
                  MailEntryScreen.infoForm.append(MailEntryScreen.infoText);
                  MailEntryScreen.infoForm.addCommand(MailEntryScreen.cmdCloseInfo);
                  MailEntryScreen.infoForm.setCommandListener(this);
               }
               else {
                  MailEntryScreen.infoForm.setTitle(title);
                  MailEntryScreen.infoText.setText(text);
               }
               Visto.myDisplay.setCurrent(MailEntryScreen.infoForm);
            }
            else {
               this.messageStore.moveMessage(this.item,this.account,"o","d");
               folder = this.mailboxRegistry.findFolder(this.account,"d");
            }
         }
         if(null!=folder && folder.type.equals("d")) {
            // previousFolderId is set only when the account was switched. The key is then detached from
            // the previous account's folder of the saved kind before the message joins the new
            // folder. The marker is reset so this runs once per switch.
            if(this.previousFolderId!=-1 && this.item.folderId!=this.previousFolderId) {
               Mailbox previousAccount = this.mailboxRegistry.findMailbox(this.previousAccountId);
               MailFolder previousFolder = this.mailboxRegistry.findFolder(previousAccount,this.previousFolderType);
               previousFolder.detachMessage(this.item.id);
               this.messageStore.insertItem(folder,this.item,true);
               this.previousFolderId = -1;
            }
            else
               MessageStore.saveItem(folder,this.item);
            this.changed = true;
         }
         else {
            // A new message, or one stored in any other folder, is inserted into the account's
            // drafts only below savedDraftsLimit; with a limit of 20, 19 stored drafts allow a
            // twentieth, and 20 block it.
            MailFolder drafts = this.mailboxRegistry.findFolder(this.account,"d");
            MailboxRegistry.getInstance();
            if(MailboxRegistry.countMessages(drafts)>=Visto.config.savedDraftsLimit) {
               saved = false;
               String title = AppStrings.draftsLimitReachedTitle;
               String text = Util.expandPlaceholders(AppStrings.draftsLimitReachedMessage,null);
               if(MailEntryScreen.infoForm==null) {
                  MailEntryScreen.infoForm = new Form(title);
                  MailEntryScreen.infoText = new StringItem("",text);
                  MailEntryScreen.infoForm.append(MailEntryScreen.infoText);
                  MailEntryScreen.infoForm.addCommand(MailEntryScreen.cmdCloseInfo);
                  MailEntryScreen.infoForm.setCommandListener(this);
               }
               else {
                  MailEntryScreen.infoForm.setTitle(title);
                  MailEntryScreen.infoText.setText(text);
               }
               Visto.myDisplay.setCurrent(MailEntryScreen.infoForm);
            }
            else {
               this.item.folderId = drafts.storeIndex;
               this.messageStore.insertItem(drafts,this.item,true);
            }
         }
      }
      catch(AlertException e) {
         Visto.myDisplay.setCurrent(e.toAlert());
      }
      // The mailbox list is refreshed only after a successful save.
      if(saved)
         MailboxScreen.getInstance().onRefresh();
      return saved;
   }

   /**
    * Chooses the destination once the editor closes: the inbox when opened from an AlertForm, a
    * reopened drafts folder when returning to a drafts MailboxScreen after a change, and otherwise
    * the captured return screen.
    */
   private void navigateBack() {
      if(this.returnScreen instanceof AlertForm) {
         this.visto.showMailFolder(this.account,"i");
      }
      else if(this.returnScreen instanceof MailboxScreen) {
         MailboxScreen screen = (MailboxScreen)this.returnScreen;
         MailFolder folder = screen.folder;
         if(folder==null)
            Visto.myDisplay.setCurrent(this.returnScreen);
         else if(!folder.type.equals("d") || !this.changed)
            Visto.myDisplay.setCurrent(this.returnScreen);
         else {
            // changed is reset, so a later exit without edits goes straight back.
            this.changed = false;
            this.visto.showMailFolder(this.account,"d");
         }
      }
      else
         Visto.myDisplay.setCurrent(this.returnScreen);
   }

   /**
    * Rebuilds the lines, for example after attachments change, without calling selectLine.
    */
   public final void reloadView() {
      this.showView(-1);
   }

   /**
    * A negative index skips selectLine, leaving the selection to BaseScreen.
    */
   private void showView(int viewIndex) {
      // Lines are rebuilt each time, so accountLine and bodyLine match the current message and
      // account count.
      this.buildLines();
      this.setLines(this.lines,this.lines.size()-1,false);
      if(viewIndex>=0)
         this.selectLine(viewIndex);
      this.updateCommands();
      Visto.myDisplay.setCurrent(this);
   }

   /**
    * Builds the helper screens once for the singleton. Each one has this as its command listener,
    * which is why commandAction compares the displayable.
    */
   private void init() {
      this.backgroundColor = 13434828;
      this.addCommand(BaseScreen.cmdEdit);
      this.addCommand(MailEntryScreen.cmdBack);
      this.addCommand(MailEntryScreen.cmdSend);
      this.addCommand(MailEntryScreen.cmdSaveDraft);
      if(FileUtil.attachmentsEnabled) {
         this.addCommand(MailEntryScreen.cmdAttach);
      }
      this.setCommandListener(this);
      this.editForm = new Form(AppStrings.editLabel);
      this.editField = new TextField("","",1000,TextField.ANY);
      int height = MailEntryScreen.editorHeight;
      // Except on the NK-5 and NK-3 platforms, the editor is two medium-font rows shorter than
      // editorHeight.
      if(!Visto.DevicePlatform.equals("NK-5") && !Visto.DevicePlatform.equals("NK-3"))
         height -= UiUtil.getFontMedium().getHeight()*2;
      this.editField.setPreferredSize(this.screenWidth-5,height);
      this.editForm.append(this.editField);
      this.editForm.addCommand(MailEntryScreen.cmdOk);
      this.editForm.addCommand(MailEntryScreen.cmdCancelEdit);
      this.editForm.setCommandListener(this);
      this.addressList = new List("",List.IMPLICIT);
      this.addressList.addCommand(MailEntryScreen.cmdAdd);
      this.addressList.addCommand(MailEntryScreen.cmdDelete);
      this.addressList.setSelectCommand(MailEntryScreen.cmdSelect);
      this.addressList.setCommandListener(this);
      this.addressBox = new TextBox("","",256,TextField.EMAILADDR);
      this.addressBox.addCommand(MailEntryScreen.cmdOk);
      // The address box gets a Back command only when the platform version is 8.0; elsewhere OK is
      // its only command.
      if(Util.getPlatformVersion()==8.0F)
         this.addressBox.addCommand(MailEntryScreen.cmdBack);
      this.addressBox.setCommandListener(this);
      if(FileUtil.attachmentsEnabled) {
         this.attachTypeList = null;
         // The entry names come from attachmentTypeNames when video capture is available and from
         // the shorter array otherwise; the selection code treats the last entry as any type in
         // both cases.
         if(VideoCaptureCanvas.available)
            this.attachTypeList = new List(AppStrings.insertAttachmentTitle,List.IMPLICIT,AppStrings.attachmentTypeNames,null);
         else
            this.attachTypeList = new List(AppStrings.insertAttachmentTitle,List.IMPLICIT,AppStrings.attachmentTypeNamesShort,null);
         this.attachTypeList.addCommand(MailEntryScreen.cmdBack);
         this.attachTypeList.setSelectCommand(MailEntryScreen.cmdUse);
         this.attachTypeList.setCommandListener(this);
      }
   }

   /**
    * Lists every mailbox in registry order, keeps accountIds parallel to the entries, preselects
    * the current account and shows the list; a selection comes back through cmdUse.
    */
   private void showAccountList() {
      Vector allAccounts = this.mailboxRegistry.getMailboxes();
      int vectorSize = allAccounts.size();
      int index = -1;
      String[] accountNames = new String[vectorSize];
      this.accountIds = null;
      this.accountIds = new int[vectorSize];
      for(int i = 0; i<vectorSize; ++i) {
         Mailbox account = (Mailbox)allAccounts.elementAt(i);
         accountNames[i] = account.name;
         this.accountIds[i] = account.mailboxId;
         if(account.mailboxId == this.account.mailboxId)
            index = i;
      }
      this.accountList = new List(AppStrings.emailAccountsTitle,List.IMPLICIT,accountNames,null);
      Font font = UiUtil.getFontMedium();
      for(int i = 0; i<vectorSize; ++i)
         this.accountList.setFont(i,font);
      // index stays -1 when the current account is not among the mailboxes, which leaves the
      // list's default selection.
      if(-1!=index)
         this.accountList.setSelectedIndex(index,true);
      allAccounts.removeAllElements();
      this.accountList.addCommand(MailEntryScreen.cmdReturn);
      this.accountList.setSelectCommand(MailEntryScreen.cmdUse);
      this.accountList.setCommandListener(this);
      Visto.myDisplay.setCurrent(this.accountList);
   }

   /**
    * Null or empty paths are ignored; otherwise the file is attached with its size, and the lines
    * are rebuilt so the attachment summary appears or updates.
    */
   private void addAttachment(String path) {
      if(path!=null && !path.equals("")) {
         RecordEntry entry = new RecordEntry(null,path,FileUtil.fileSize(path));
         this.item.addAttachment(entry);
         this.showView(-1);
         this.repaint();
      }
   }

   /**
    * A null path means the browser closed without a choice, so the editor is shown again.
    */
   public final void onPathSelected(String path) {
      if(path==null)
         Visto.myDisplay.setCurrent(this);
      else
         this.addAttachment(path);
   }

   /**
    * Non-empty data is written under FileUtil.attachmentDir with the given format as the
    * extension, and the path returned by writeBytes is attached; null or empty data attaches
    * nothing.
    */
   public final void onPictureData(byte[] pictureData, String format) {
      if(pictureData!=null && pictureData.length>0)
         this.addAttachment(FileUtil.writeBytes(FileUtil.attachmentDir+"VMPIC"+"."+format,false,0,pictureData,0,pictureData.length));
      // The editor is shown again in every case.
      Visto.myDisplay.setCurrent(this);
   }

   /**
    * Stores an address field by line index (0 To, 1 Cc, 2 Bcc); null becomes "", and other indexes
    * are ignored.
    */
   private void setField(int mode, String value) {
      if(value==null)
         value = "";
      switch(mode) {
         case 0: {
            this.item.toAddresses = value;
            break;
         }
         case 1: {
            this.item.ccAddresses = value;
            break;
         }
         case 2: {
            this.item.bccAddresses = value;
            break;
         }
      }
   }

   /**
    * Prepares the address editor for one line: both screens are cleared and given the line's
    * caption, then the stored comma-separated field is split into trimmed entries, so "a@x, b@y"
    * gives a@x and b@y.
    */
   private void loadField(int mode) {
      this.addressList.deleteAll();
      this.addressBox.setString("");
      String value = "";
      switch(mode) {
         case 0: {
            this.caption = AppStrings.toPrefix;
            value = this.item.toAddresses;
            break;
         }
         case 1: {
            this.caption = AppStrings.ccPrefix;
            value = this.item.ccAddresses;
            break;
         }
         case 2: {
            this.caption = AppStrings.bccPrefix;
            value = this.item.bccAddresses;
            break;
         }
      }
      this.addressList.setTitle(this.caption);
      this.addressBox.setTitle(this.caption);
      String[] parts = Util.splitFrom(value,",",0);
      for(int i = 0; i<parts.length; ++i) {
         this.addressList.append(parts[i].trim(),null);
      }
   }

   /**
    * An empty field opens straight into the address box so the first address can be typed;
    * otherwise the entry list is shown.
    */
   private void showEditor() {
      if(this.addressList.size()<=0) {
         Visto.getInstance();
         Visto.myDisplay.setCurrent(this.addressBox);
      }
      else {
         Visto.getInstance();
         Visto.myDisplay.setCurrent(this.addressList);
      }
   }

   /**
    * Joins the entries with a bare comma, so a@x and b@y give "a@x,b@y"; an empty list gives "".
    */
   private static String joinList(List list) {
      StringBuffer buffer = new StringBuffer();
      for(int i = 0; i<list.size(); ++i) {
         if(i>0)
            buffer.append(",");
         buffer.append(list.getString(i));
      }
      return buffer.toString();
   }

   /**
    * Returns the index of the first entry exactly equal to item, or -1 if there is none.
    */
   private static int indexOfItem(List list, String item) {
      for(int i = 0; i<list.size(); ++i) {
         if(list.getString(i).equals(item))
            return i;
      }
      return -1;
   }
}
