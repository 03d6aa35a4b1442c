package com.rsa.ctkip.toolkit.client;

import com.rsa.ctkip.client.CTKIPSoapClient;
import com.rsa.ctkip.client.SecurIDTokenData;
import com.rsa.ctkip.toolkit.common.Base64;
import com.rsa.ctkip.toolkit.common.CTKIPException;
import com.rsa.securidlib.SecurIDLib;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// SecurID is the main class
public class SecurID extends MIDlet implements CommandListener, ItemStateListener {
  // Application state / splash screen
  private static final int STATE_SPLASH = 0;
  
  // Application state / main screen to enter a PIN
  private static final int STATE_ENTER_PIN = 1;
  
  // Application state / show a tokencode or passcode
  private static final int STATE_SHOW_PRN = 2;
  
  // Application state / enter a password
  private static final int STATE_GET_PW = 3;
  
  // Application state / change the password
  private static final int STATE_CHANGE_PW = 4;
  
  // Application state / seed management
  private static final int STATE_MANAGE_SEED = 5;
  
  // Application state / install procedure
  private static final int STATE_LOAD_SEED = 6;
  
  // Application state / startup
  private static final int STATE_STARTUP = 7;
  
  // Used to check the password of the active token
  private static final int STATE_NEW_SEED = 8;
  
  // Application state / exit
  private static final int STATE_EXIT = 9;
  
  // Application state / bad password message
  private static final int STATE_BADPW = 10;
  
  // Application state / used for alert message display
  private static final int STATE_ALERT = 11;
  
  // Application state / numeric input of a token
  private static final int STATE_GET_SEED = 12;
  
  // Application state / delete the active token
  private static final int STATE_DELETE_SEED = 13;
  
  // Application state / confirm token delete
  private static final int STATE_CONFIRM_DELETE = 14;
  
  // Application state / CTKIP vs manual entry choice page
  private static final int STATE_SELECT_SEEDING_MODE = 15;
  
  // Application state / CTKIP
  private static final int STATE_GET_SEED_HTTP = 16;
  
  // Application state / SMS (not handled)
  private static final int STATE_GET_SEED_SMS = 17;
  
  // Application state / Progress bar while downloading via CTKIP
  private static final int STATE_HTTP_PROGRESS = 18;
  
  // Application state / describes app (About screen)
  private static final int STATE_ABOUT = 19;
  
  // Application state / offers a choice of token to use
  private static final int STATE_SELECT_TOKEN = 20;
  
  // Application state / change the token nickname ("friendly name")
  private static final int STATE_CHANGE_NICKNAME = 21;
  
  // Application state / set GMT (enter offset, and determine GMT)
  private static final int STATE_SET_GMT = 22;
  
  // Application state / help for same
  private static final int STATE_SHOW_GMT_HELP = 23;
  
  // License agreement screen (first run)
  private static final int STATE_GET_LICENSE = 24;
  
  // Are you sure you don't want a password?
  private static final int STATE_CONFIRM_REMOVE_PASSWORD = 25;
  
  /**
   * state is the screen shown now and nextState is the requested one; update() copies nextState
   * into state. oldState keeps the previous state for Cancel and the password routing.
   */
  private int state = STATE_STARTUP;
  private int nextState = STATE_SPLASH;
  private int oldState = STATE_STARTUP;
  
  // Number of tokencode updates to display before going back to the PIN screen automatically
  private static final int CYCLESTOSHOWPRN = 3;
  
  // Number of seconds to show splash screen
  private static final int SPLASH_DURATION_SECONDS = 3;
  
  // Tokencode updates shown so far on the tokencode screen
  private int cyclesPRNShown = 3;
  
  // *** Time of day in GMT ***
  
  // Hour of the last tokencode update
  private int i_last_update_hour = 0;
  
  // Minute of the last tokencode update
  private int i_last_update_minute = 0;
  
  // Second of the last tokencode update
  private int i_last_update_second = 0;
  
  // The following are holding variables constantly recycled for use/storage
  int i_old_hour = 25; // intentionally set to a # that can't be right
  int i_old_minute = 0;
  int i_old_second = 0;
  int i_now_hour = 0;
  int i_now_minute = 0;
  int i_now_second = 0;
  
  /*** End GMT items ***/
  
  private Date oldTime = null;
  
  // Our application's display object; ties in with the application's container
  private Display display;
  
  // Font used for showing the current token name in selected screens
  private StringItem si_tokenName = new StringItem(" ", "");
  private Font tokenNameFont = Font.getFont(si_tokenName.getFont().getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
  
  // Initial splash screen
  private Form formSplash = new Form("RSA SecurID.");
  
  // Seconds elapsed since startup; the splash screen is left after SPLASH_DURATION_SECONDS
  int secsSinceStart = 0; 
  
  // RSA SecurID banner image
  private Image spl_i = null;
  private ImageItem spl_ii = null;
  private StringItem si_splLogoText = new StringItem("RSA SecurID Token 2.2 for the Java ME Platform", "");
  
  private static final String applicationVersion = new String("2.2 (061214.1)");
  
  // Alert (to be used for confirmation messages and alerts)
  private Form myAlert1Form = new Form("Alert");
  private StringItem si_AlertText = new StringItem("", "");
  private Command alertCommand = new Command("OK", Command.SCREEN, 2);
  private String Alert1Text = new String("");
  private Form Alert1NextForm;
  private int Alert1NextState;
  
  // Enter PIN
  private Form formEnterPIN = new Form("Enter PIN");  
  private StringItem si_SerNo = null;
  private StringItem si_PRN = null;
  private StringItem si_status = null;
  
  // PIN entry field
  private TextField tf_PIN = null;
  
  // Exit application
  private Command exitCommand = new Command("Exit", Command.BACK, 1);
  
  // Get Tokencode: submit the PIN (if applicable) and exit the Enter PIN screen and show a Tokencode
  private Command enterPINCommand = new Command("Get Tokencode", Command.SCREEN, 2);

  // Go to Manage Token screen
  private Command manageTokenCommand = new Command("Manage Token", Command.SCREEN, 4);
  
  // Go to Import Token screen
  private Command importTokenCommand = new Command("Install New Token", Command.SCREEN, 5);
   
  // Go to About screen
  private Command showAboutCommand = new Command("About RSA SecurID", Command.SCREEN, 7);
  
  // Go to Set GMT screen
  private Command setGMTOffsetCommand = new Command("Set GMT Offset", Command.SCREEN, 6);
  
  // Go to Select Token screen
  private Command switchTokenCommand = new Command("Select Token", Command.SCREEN, 3);
  
  // Alert was yes
  private boolean alertWasYes = true;
    
  // Show a tokencode or passcode
  private Form formShowPRN = new Form("RSA SecurID");
  private StringItem si_shwTokenName = new StringItem(" ", "");
  private StringItem si_shwLabel = new StringItem(" ", "");
  private StringItem si_shwGMT = new StringItem(" ", "");
  
  // Back to Enter PIN screen
  private Command doneWithPRNCommand = new Command("Back", Command.BACK, 2);
  
  // Commands for tokencode screen
  private Command tokenCode_exitCommand = new Command("Exit", Command.BACK, 1);
  private Command tokenCode_enterPINCommand = new Command("Get Tokencode", Command.SCREEN, 2);
  private Command tokenCode_manageTokenCommand = new Command("Manage Tokens", Command.SCREEN, 3);
  private Command tokenCode_importTokenCommand = new Command("Install New Token", Command.SCREEN, 3);
  private Command tokenCode_showAboutCommand = new Command("About RSA SecurID", Command.SCREEN, 4);
  private Command tokenCode_setGMTOffsetCommand = new Command("Set GMT Offset", Command.SCREEN, 4);
  private Command tokenCode_switchTokenCommand = new Command("Select Token", Command.SCREEN, 4);
  
  // About screen
  private Form formAboutScreen = new Form("About");
  private StringItem si_info_prodname = new StringItem("About RSA SecurID", " ");
  private StringItem productDesc = new StringItem(" ", "RSA SecurID Token 2.2\nfor the Java ME Platform");
  private StringItem copyrightInfo1 = new StringItem(" ", "Copyright \u00A9 2007");
  private StringItem copyrightInfo2 = new StringItem(" ", "RSA Security Inc.");
  private StringItem copyrightInfo3 = new StringItem(" ", "All Rights Reserved.");
  private StringItem si_info_appVersion = new StringItem(" ", "Version: 2.2.0.3\n");
  private StringItem si_info_libVersion = new StringItem("Library version: ", "");
  private Command aboutFormCancelCommand = new Command("OK", Command.OK, 1);
  
  // Choose a different seed
  // Use this to force selection of a seed
  private Form formSelectToken = new Form("Select Token");
  private ChoiceGroup tokenList = new ChoiceGroup("Select Token", Choice.EXCLUSIVE);
  private Command selectSetCommand = new Command("OK", Command.SCREEN, 2);

  // Enter Password (or exit)
  private Form formGetPW = new Form("Enter Password");
  private StringItem si_getpw_token_name = new StringItem(" ","");
  private StringItem si_getpw_label = new StringItem("The token is password protected", "");
  
  // Bad password entered
  private Form formBadPW = new Form("Incorrect Password");
  private StringItem si_badpw_label = new StringItem("Incorrect password.", "");
  private Command badpwRetryCommand = new Command("Retry", Command.SCREEN, 3);
  private Command deleteCommand = new Command("Delete Token", Command.BACK, 2);
  
  // Fields
  private TextField tf_getpwPassword = new TextField("Enter Password:", "", 30, TextField.PASSWORD);
  
  // Submit the password
  private Command doneWithGetPWCommand = new Command("OK", Command.BACK, 1);
  
  // Exit from here
  private Command exitAppThruGetPWCommand = new Command("Exit", Command.EXIT, 5);
  
  // Change password
  private Form formChangePW = new Form("Token Password");
  private StringItem si_changepw_label = new StringItem(" ", "");
  private TextField tf_oldPW = new TextField("Old Password: ", "", 30, TextField.PASSWORD);
  private TextField tf_newPW = new TextField("New Password: ", "", 30, TextField.PASSWORD);
  private Command changePWCommand = new Command("OK", Command.SCREEN, 3);
  private Command cancelChangePWCommand = new Command("Cancel", Command.BACK, 1);
  
   // Manage Token Screen
  private Form formManageSeed = new Form("Manage Token");
  private StringItem si_manage_label = new StringItem (" ", "");
  private StringItem si_manage_token_name = new StringItem("Token name: ", "");
  private StringItem si_SeedInfo = new StringItem ("Token info here", "");
  private StringItem si_DeathDate = new StringItem("Expiration Date:", "");
  private Command changePasswordCommand = new Command("Token Password", Command.SCREEN, 2);
  private Command changeNicknameCommand = new Command("Change Token Name", Command.SCREEN, 3);
  private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
  private Command manageTokenCancelCommand = new Command("Cancel", Command.BACK, 1);
 
  // Change user-oriented name (often used as "Friendly Name" or similar)
  private Form formChangeNickname = new Form("Change Token Name");
  private StringItem si_nick_label = new StringItem(" ", "");
  private TextField tf_nickname = new TextField("Edit Name: ", "", 30, TextField.ANY);
  private Command setNicknameCommand = new Command("OK", Command.SCREEN, 1);
  private Command cancelSetNicknameCommand = new Command("Cancel", Command.BACK, 1);
  
  // Load Seed (enter 5 digits at a time)
  private Form formLoadSeed = new Form("Install New Token");
  private StringItem formLoadSeedLabel = new StringItem (" Numeric Input", "");
  private StringItem si_imptTopText = new StringItem("Enter the token using 5 numbers per entry field. Enter 1 number in last one.", "");
  /**
   * 16 fields of 5 digits plus 1 digit in the last field give 81 digits.
   */
  private static final int NUMTEXTFIELDS = 17;
  private TextField fields[] = new TextField[NUMTEXTFIELDS];
  private Command doneImptCommand = new Command("OK", Command.SCREEN, 3);
  private Command cancelImptCommand = new Command("Cancel", Command.BACK, 3);
  // Delete Token
  private Form formConfirmDelete = new Form("Delete Token");
  private StringItem si_conDel_token_name = new StringItem(" ","");
  private StringItem si_conDelLabel = new StringItem("Are you sure you want to delete this token?", "");
  private Command conDelCommand = new Command("Yes", Command.SCREEN, 3);
  private Command cancelDeleteTokenCommand = new Command("No", Command.BACK, 1);
  
  // Disable password
  private Form formConfirmPasswordRemoval = new Form("Disable Password");
  private StringItem confirmRemovePassTokenName = new StringItem(" ","");
  private StringItem confirmRemovePassLabel = new StringItem("Are you sure you want to disable the password? Disabling the password makes the token less secure.", "");
  private Command confirmRemovePassCommand = new Command("Yes", Command.SCREEN, 3);
  private Command cancelRemovePassCommand = new Command("No", Command.BACK, 1);

// Get URL (for URL download) 
  private Form formGetURL = new Form("Install New Token");
  private StringItem formGetURLLabel = new StringItem(" Web Download", "");
  private TextField urlField = new TextField("URL: ", "", 200, TextField.URL);
  private String CTKIPurl = new String("");
  private TextField authCodeField = new TextField("Activation Code: ", "", 20, TextField.NUMERIC);
  private Command getURLGetCommand = new Command("OK", Command.SCREEN, 3);
  private Command cancelGetURLCommand = new Command("Cancel", Command.BACK, 3);
  
  // Select Method for provisioning
  private Form formGetMethod = new Form("Install New Token");
  private ChoiceGroup getMethodChoice = new ChoiceGroup("Install Token", Choice.EXCLUSIVE);
  private Command getMethodDoneCommand = new Command("OK", Command.SCREEN, 3);
  private Command getMethodCancelCommand = new Command("Cancel", Command.BACK, 1);
  private int choiceIndexManual, choiceIndexURL;
  /**
   * A value outside the 0-1 positions of getMethodChoice, so it never matches a user selection.
   */
  private static final int choiceIndexJADFile = 23;
  
  // Waiting message while downloading
  private Form formURLProgress = new Form("Downloading Token");
  private StringItem si_urlpLabel = new StringItem("\nDownloading token...", "");
  /**
   * The maximum of 20 is reached in steps of 3 by DownloadTokenTimer, which then resets the bar to
   * 0.
   */
  private Gauge si_urlp_status = new Gauge("", false, 20, 0);
  private Command getURLCancelCommand = new Command("Cancel", Command.SCREEN, 3);
  
  // Determine and save GMT
  private Form formSetGMTOffset = new Form("Set GMT Offset");
  private StringItem setGMTOffsetMessage = new StringItem("For help setting GMT offsets, press Menu.", "");
  private StringItem si_localTime = new StringItem ("Phone Time: ", "");
  private StringItem si_estGMTTime = new StringItem("Corrected GMT: ", "");
  /**
   * Length 3 leaves room for a sign and two digits, as in "-14".
   */
  private TextField hourOffset = new TextField ("Hours offset (+/- 00-14): ", "00", 3, TextField.NUMERIC);
  private TextField minOffset = new TextField ("Minutes offset (00,15,30,45): ", "00", 2, TextField.NUMERIC);
  private ChoiceGroup DSTChoice = new ChoiceGroup("Daylight Saving Time (Summer)", Choice.MULTIPLE); 
  private Command saveGMTCommand = new Command("Save", Command.SCREEN, 1);
  private Command refreshGMTCommand = new Command("Refresh", Command.SCREEN, 2);
  private Command helpGMTCommand = new Command("Help", Command.SCREEN, 3);
  private Command cancelGMTOffsetCommand = new Command("Cancel", Command.BACK, 1);
  private boolean choiceDSTStatus = false;
  private boolean allowCTKIPProvisioning = true;
  private boolean allowNumericInput = true;
  private int choiceDSTStatusIndex;
  private int GMToffsetHourPart = 0, GMToffsetMinutePart = 0;
  /**
   * Total offset in minutes, including the DST hour when DST is on; offsetToTmpVars takes that
   * hour back out for display.
   */
  private int GMToffsetMinutes = 0, tmpGMToffsetMinutes = 0, tmpGMToffsetHourPart = 0, tmpGMToffsetMinutePart = 0;
  private boolean tmpDSTenabled = false, changingGMTOffset = false;
  
  // First-run license agreement screen
  private Form formLic = new Form("License Agreement");
  private StringItem si_licText = new StringItem("Read and accept this license, or Exit. ", "text");
  private Command acceptLicenseCommand = new Command("Accept", Command.SCREEN, 1);
  private Command rejectLicenseCommand = new Command("Reject", Command.BACK, 1);

  // Used by yes/no alerts
  private Command yesAlertCommand = new Command("Yes", Command.SCREEN, 3);
  private Command noAlertCommand = new Command("No", Command.BACK, 3);
  
  // GMT Help screen
  private Form formGMTHelp = new Form("GMT Help");
  private StringItem si_help1 = new StringItem("GMT Offset: ", "text");
  private StringItem si_help2 = new StringItem("Daylight Saving Time: ", "text");
  private StringItem si_help3 = new StringItem("Example Offsets: ", "text");
  private Command gmtHelpBackCommand = new Command("Back", Command.BACK, 3);
  
  // Forces the current state to be entered again on the next update
  private boolean refreshState = false;
  
  // Used when tasking timer
  private TimerTask updateTimerTask = null;
  
  // Used to update the application display
  private Timer updateTimer;
  
  // The Countdown Progress Bar. Move it to the left as the period gets closer to a 60-second boundary
  private Gauge countdown;
  
  // *** Misc. application variables ***
  private Random rand;
  private int pin_array[] , prn_array[];
  private String prn_string = new String();
  private String pin_string = new String("");
  private SecurIDLib lib;
  private int startstat;
  
  // The library slot that shows by default. 0 is the Demo Token, if installed. 1-10 are real seeds
  private int slotInUse = 0; 
  
  // String used for passing a seed entered manually between screens
  private String seedString = new String();
  /**
   * The password that unlocked the active token in this session. Empty means none has been tried
   * yet.
   */
  private String passphraseString = new String("");

  /**
   * True from opening an install screen until an import succeeds or is cancelled.
   */
  private boolean loadingNewSeed = false;
  
  // Thread that downloads a token via CTKIP
  private GetURLThread urlthread;

  /**
   * Compared with choiceIndexURL, choiceIndexManual and choiceIndexJADFile; -1 matches none of
   * them.
   */
  private int selectedMethod = -1; // May hold, for example, one of the choiceIndex* values

  // License acceptance status (0 = not accepted)
  private int licenseAccepted = 0;
    
  private String tokenIDLine = new String("Running with demo token");
 
  // Whether the Demo Token is visible
  private boolean bOptionShowDemo = false;
  
  // Probably blank, but a custom application might pass in a seed
  private String preloadedTSF = new String("");
  
  // Number of tokens currently installed
  private int numInstalledTokens = 0;
  
  private String globalTraceTag = new String();
  private String globalTraceValue = new String();

  /**
   * Filled by GetURLThread and imported by processNewToken when selectedMethod is choiceIndexURL.
   */
  SecurIDTokenData tokendata = new SecurIDTokenData();
  
  /**
   * Runs the web download away from the UI and timer threads. A new instance is created each time
   * STATE_HTTP_PROGRESS is entered.
   */
  static class GetURLThread extends Thread {
    private final SecurID owner;
    private String url, authcode; 
    
    GetURLThread(SecurID owner) {
      this.owner = owner;
    }

    public void GetURLThread() {
    }
    
    public void run() {
      boolean downloadFailed = false;
      
      Timer tm;
      DownloadTokenTimer tt;
      
      tm = new Timer();
      tt = new DownloadTokenTimer(owner);
      // Animates the progress gauge once a second while the blocking request below runs. Both the
      // success path and the failure path cancel it.
      tm.scheduleAtFixedRate(tt, 0, 1000);
      
      // Get the URL from the urlField
      url = owner.urlField.getString();
      authcode = owner.authCodeField.getString();

      CTKIPSoapClient agent = new CTKIPSoapClient();
      Trace traceLog;
      traceLog = new Trace(false);
      
      try {
        // Blocks this thread until the exchange finishes. Only CTKIPException is caught.
        agent.startNewTokenRequest(url, authcode, "HamAndEggs");
        owner.tokendata.clear();
        owner.tokendata.setDecryptedSeed(agent.getTokenKey());
        owner.tokendata.setExpirationDate(agent.getKeyExpiryDate());
        owner.tokendata.setSerialNumber(agent.getKeyID());
        // Fixed parameters for a downloaded token: 8-digit codes and a 60-second period. They
        // match the 8-digit spacing and the 0-59 countdown on the code screen.
        owner.tokendata.setMode(0);
        owner.tokendata.setPrnLength(8);
        owner.tokendata.setPeriodInSeconds(60);
        owner.tokendata.setServiceID(agent.getServiceID());
        owner.tokendata.setAddPIN(true);
        owner.tokendata.setHasPIN(true);
        owner.tokendata.setAlgorithm(1);
      } catch (CTKIPException e) {
        traceLog.trace ("Exception: ");
        traceLog.trace (e.getMessage());
        traceLog.traceln();
        downloadFailed = true;
        // On failure the alert's OK leads back to the URL entry screen, so the user can correct
        // the URL or code and retry.
        owner.myAlert("Download failed.", owner.formEnterPIN, SecurID.STATE_GET_SEED_HTTP);
        tm.cancel();
      }
      
      if (downloadFailed == false) {
        tm.cancel(); // this terminates the timer-driven update animation
        traceLog.traceln("CTKIP successful");
        // Set from this thread; the timer thread picks it up. STATE_LOAD_SEED then imports
        // tokendata, which requires selectedMethod to equal choiceIndexURL.
        // A download the user cancelled is not installed.
        if (owner.urlthread == this) owner.nextState = SecurID.STATE_LOAD_SEED;
      }
    }
  }
  
  private static final String licenseText = new String("PLEASE READ CAREFULLY BEFORE CONTINUING WITH THIS INSTALLATION. This is a legal agreement between the end user (\"You\") and RSA Security (\"RSA\"). RSA hereby grants you a perpetual (unless terminated as set forth below), non-exclusive, non-transferable license to use the RSA software that you are installing (the \"RSA Software\") in accordance with the instructions contained in the related documentation. You shall not, without the prior written consent of RSA, (1) cause or permit access, copying, sublicensing or other dissemination of the RSA Software, in whole or in part, to any third party; (2) use any third-party software embedded in or bundled with the RSA Software as a standalone program or in any way independently from the RSA Software; or (3) modify, translate, supplement, create derivative works from, reverse engineer, reverse compile or otherwise reduce the RSA Software to human readable form. RSA or its suppliers own the RSA Software and related documentation, including all patents, copyrights and other intellectual property rights thereto. RSA warrants that the RSA Software will operate in material conformance to RSA's published specifications during the first 90 days after your initial receipt of the RSA Software. THE FOREGOING EXPRESS WARRANTY IS IN LIEU OF ALL LIABILITIES OR OBLIGATIONS ON THE PART OF RSA OR ITS SUPPLIERS. OTHER THAN THE EXPRESS WARRANTY SET FORTH IN THIS PARAGRAPH, RSA AND ITS SUPPLIERS DISCLAIM ALL EXPRESS AND IMPLIED WARRANTIES AS TO ANY MATTER WHATSOEVER. RSA'S AND ITS SUPPLIERS' LIABILITY IS LIMITED TO ACTUAL DIRECT DAMAGES TO THE EXTENT CAUSED SOLELY BY THE ACTS OR OMISSIONS OF RSA, UP TO A MAXIMUM LIABILITY EQUAL TO THE AMOUNT THAT YOU PAID FOR THE RSA SOFTWARE. IN NO EVENT SHALL RSA OR ITS SUPPLIERS BE LIABLE FOR INCIDENTAL, CONSEQUENTIAL, SPECIAL OR INDIRECT DAMAGES, LOST BUSINESS PROFITS, OR LOSS, DAMAGE OR DESTRUCTION OF DATA, REGARDLESS OF THE FORM OF ACTION, EVEN IF RSA AND ITS SUPPLIERS HAVE BEEN ADVISED OF POSSIBILITY OF THE SAME.RSA has the right to terminate this license if you breach any of the above terms and fail to cure such breach within 30 days after receiving written notice from RSA. If you accept the above terms, please select the \"Accept\" menu item. By selecting this acceptance option, you agree to be bound by the above terms. If you do not choose to be bound by the above terms, please select the \"Reject\" menu item, and contact the party from whom you purchased RSA Software for refund and return information relating to the non-acceptance of the license terms.");
  private static final String GMTHelp1 = new String("To perform accurate calculations, SecurID needs the correct time in Greenwich Mean Time (GMT). Your phone may have incorrect values or show only local time. Use the GMT Offset screen to adjust the offsets until the correct time is displayed next to \"Corrected GMT.\" Select \"Refresh\" to see the results of your adjustments. Select \"Save\" to save the correct values.");
  private static final String GMTHelp2 = new String("If your area observes Daylight Saving Time (Summer Time), select Enable to include it in the calculation. Make sure to enable this box every spring and disable it every fall.");
  private static final String GMTHelp3 = new String("You can obtain correct GMT from the web. For example, you can find a GMT converter at http://wwp.greenwichmeantime.com/gmt-converter.htm. Sample offsets are listed below. Offsets are from United Kingdom time (London 0:00 = midnight). For example, if you live in New York City, the hours offset is -5 (five hours earlier than London). London 0:00, NFL -3:30, NYC -5:00, LA -8:00, Tokyo 9:00, Beijing 8:00, Mumbai 5:30, Bahrain 3:00, Paris 1:00");

  /**
   * Each form is built once here and reused. The commandAction checks rely on these same Command
   * instances.
   */
  public SecurID() {
    int x;
    Trace traceLog;
    traceLog = new Trace(true);

    // Load the library
    lib = new SecurIDLib();
    lib.initLibrary(); 

    // Read the provisioning options from the JAD
    readProvisioningOptions();

    // Allocate buffers for passcode and pin
    prn_array = new int[8];
    pin_array = new int[8];
    
    // Clear the PIN buffer first
    for (x = 0; x < 8; x++) pin_array[x] = 0;
    
    // Cache the Display object
    display = Display.getDisplay(this);
    lib.display = display;
    
    // Next, determine if license has been agreed upon (Displays license while it is not agreed upon)
    licenseAccepted = lib.globalGetLicenseStatus();
    
    // Counts slots 0 to 10, so an in-use demo slot is included in numInstalledTokens.
    for (x = 0; x <= 10; x++) {
      if (lib.globalGetTokenSlotIsInUse(x) == true) {
        numInstalledTokens ++;
      } // End any-token-slots-in-use check
    } // End slot loop
    traceLog.trace("numtokens counted: ");
    traceLog.trace(numInstalledTokens);
    traceLog.traceln();
    // ==================================================================
    // Read options
    readBanner();
    // ==================================================================

    // Splash screen with RSA SecurID banner
    spl_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formSplash.append(spl_ii);
    formSplash.append(getRSABannerSpacer());
    formSplash.append(si_splLogoText);
    
    ImageItem fep_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formEnterPIN.append (fep_ii);
    formEnterPIN.append(new Spacer(0, 50));

    si_status = new StringItem ("", "");
    si_status.setText(tokenIDLine); 
    formEnterPIN.append(si_status); 

    // Set the font for the token name
    si_tokenName.setFont(tokenNameFont);
    formEnterPIN.append(si_tokenName);
    
    // A bit of whitespace between the elements
    formEnterPIN.append(new Spacer(20, 20));
    
    // PASSWORD with NUMERIC hides the digits, and a maximum of 8 matches the 4-8 digit rule.
    tf_PIN = new TextField("Enter PIN: ", "", 8,
        TextField.PASSWORD | TextField.NUMERIC);
    formEnterPIN.append (tf_PIN);
    formEnterPIN.addCommand (exitCommand);
    formEnterPIN.addCommand (manageTokenCommand);
    
    // This must come after readProvisioningOptions; with both methods disabled the install command
    // is left off this form.
    if (allowCTKIPProvisioning || allowNumericInput) formEnterPIN.addCommand (importTokenCommand);

    formEnterPIN.addCommand (enterPINCommand);
    formEnterPIN.addCommand (showAboutCommand);
    formEnterPIN.addCommand (setGMTOffsetCommand);
    formEnterPIN.setCommandListener(this);
    formEnterPIN.setItemStateListener(this);

    ImageItem fepr_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formShowPRN.append (fepr_ii);
    formShowPRN.append(getRSABannerSpacer());
    
    si_shwTokenName.setFont(tokenNameFont);
    si_shwTokenName.setLayout(Item.LAYOUT_CENTER);
    formShowPRN.append (si_shwTokenName);
    si_shwLabel.setLayout(Item.LAYOUT_CENTER);
    formShowPRN.append (si_shwLabel);
    si_PRN = new StringItem(" ", "12345678");
    si_PRN.setLayout(Item.LAYOUT_CENTER);
    Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    si_PRN.setFont(f);
    formShowPRN.append (si_PRN);
    
    // Create the countdown gauge for use on the PRN screen to show remaining time in seconds
    countdown = new Gauge("", false, 59, 0);
    formShowPRN.append (new Spacer(10, 0));
    formShowPRN.append (countdown);
    
    // Continue constructing Showing Tokencode screen
    formShowPRN.addCommand (doneWithPRNCommand);
    formShowPRN.setCommandListener(this);
    
    ImageItem its_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formLoadSeed.append (its_ii);
    formLoadSeed.append (formLoadSeedLabel);
    formLoadSeed.append (si_imptTopText);
    
    // Label each entry field with x of y (1 to 17 for the user; array indices are 0-16)
    for (x = 0; x < NUMTEXTFIELDS; x++) {
      // Labels run from 1 to 17 for the user while the array runs from 0 to 16.
      fields[x] = new TextField(new StringBuffer().append(x + 1).append(" of ").append(NUMTEXTFIELDS).toString(),
          "", 5, TextField.NUMERIC);
      formLoadSeed.append (fields[x]);
    }
    formLoadSeed.addCommand (cancelImptCommand);
    formLoadSeed.addCommand (doneImptCommand);
    formLoadSeed.setCommandListener(this);
    
    ImageItem fgpw_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formGetPW.append (fgpw_ii);
    formGetPW.append(getRSABannerSpacer()); 
    si_getpw_token_name.setFont(tokenNameFont);
    formGetPW.append(si_getpw_token_name);
    formGetPW.append(si_getpw_label);
    formGetPW.append(tf_getpwPassword);
    formGetPW.addCommand(doneWithGetPWCommand);
    updateSelectTokenMenuState();
    formGetPW.addCommand(importTokenCommand);
    formGetPW.addCommand(exitAppThruGetPWCommand);
    formGetPW.setCommandListener(this);
    
    ImageItem maf_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    myAlert1Form.append (maf_ii);
    myAlert1Form.append (getRSABannerSpacer ());
    myAlert1Form.append (si_AlertText);
    myAlert1Form.addCommand(alertCommand);
    myAlert1Form.addCommand(exitCommand);
    myAlert1Form.setCommandListener(this);
    
    ImageItem bpw_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formBadPW.append (bpw_ii);
    formBadPW.append(si_badpw_label);
    formBadPW.addCommand(badpwRetryCommand);
    formBadPW.addCommand(deleteCommand);
    formBadPW.addCommand(exitCommand);
    formBadPW.setCommandListener(this);
    
    ImageItem fms_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formManageSeed.append (fms_ii);
    formManageSeed.append(getRSABannerSpacer());
    si_manage_label.setFont(tokenNameFont);
    si_SeedInfo.setLayout(Item.LAYOUT_LEFT);
    formManageSeed.append (si_manage_label);
    formManageSeed.append(new Spacer(10, 10));
    formManageSeed.append (si_SeedInfo);
    formManageSeed.addCommand (manageTokenCancelCommand);
    formManageSeed.addCommand(deleteCommand);
    formManageSeed.addCommand (changePasswordCommand);
    formManageSeed.addCommand (changeNicknameCommand);
    formManageSeed.setCommandListener(this);
    
    ImageItem fcn_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formChangeNickname.append (fcn_ii);
    formChangeNickname.append(getRSABannerSpacer());
    si_nick_label.setFont(tokenNameFont);
    formChangeNickname.append (si_nick_label);
    tf_nickname.setLayout(Item.LAYOUT_LEFT);
    formChangeNickname.append(tf_nickname);
    formChangeNickname.addCommand(cancelSetNicknameCommand);
    formChangeNickname.addCommand(setNicknameCommand);
    formChangeNickname.setCommandListener(this);
    
    ImageItem fcd_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formConfirmDelete.append(fcd_ii);
    formConfirmDelete.append(getRSABannerSpacer());
    si_conDel_token_name.setFont(tokenNameFont);
    formConfirmDelete.append(si_conDel_token_name);
    
    formConfirmDelete.append(si_conDelLabel);
    formConfirmDelete.addCommand(cancelDeleteTokenCommand);
    formConfirmDelete.addCommand(conDelCommand);
    formConfirmDelete.setCommandListener(this);
    
    ImageItem fcrp_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formConfirmPasswordRemoval.append(fcrp_ii);
    formConfirmPasswordRemoval.append(getRSABannerSpacer());
    confirmRemovePassTokenName.setFont(tokenNameFont);
    formConfirmPasswordRemoval.append(confirmRemovePassTokenName);
    formConfirmPasswordRemoval.append(confirmRemovePassLabel);
    formConfirmPasswordRemoval.addCommand(cancelRemovePassCommand);
    formConfirmPasswordRemoval.addCommand(confirmRemovePassCommand);
    formConfirmPasswordRemoval.setCommandListener(this);
    
    ImageItem fcpw_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formChangePW.append (fcpw_ii);
    formChangePW.append(getRSABannerSpacer());
    si_changepw_label.setFont(tokenNameFont);
    formChangePW.append (si_changepw_label);
    formChangePW.append(new Spacer(10, 10));
    formChangePW.append(tf_oldPW);
    formChangePW.append(tf_newPW);
    formChangePW.addCommand(cancelChangePWCommand);
    formChangePW.addCommand(changePWCommand);
    formChangePW.setCommandListener(this);

    ImageItem fgurl_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formGetURL.append(fgurl_ii);
    formGetURL.append(getRSABannerSpacer());
    formGetURL.append(formGetURLLabel);
    formGetURL.append(urlField);
    formGetURL.append(authCodeField);
    formGetURL.addCommand(cancelGetURLCommand);
    formGetURL.addCommand(getURLGetCommand);
    formGetURL.setCommandListener(this);
    
    ImageItem fgmeth_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formGetMethod.append (fgmeth_ii);
    // Append order fixes choiceIndexURL at 0 and choiceIndexManual at 1; processNewToken and the
    // method choice both compare against these.
    choiceIndexURL = getMethodChoice.append(" Web Download", null);
    traceLog.trace("setting choiceIndexURL: ");
    traceLog.trace(choiceIndexURL);
    traceLog.traceln();
    choiceIndexManual = getMethodChoice.append(" Numeric Input", null);
    traceLog.trace("setting choiceIndexManual: ");
    traceLog.trace(choiceIndexManual);
    traceLog.traceln();
    formGetMethod.append(getRSABannerSpacer());
    formGetMethod.append(getMethodChoice);
    formGetMethod.addCommand(getMethodDoneCommand);
    formGetMethod.addCommand(getMethodCancelCommand);
    formGetMethod.setCommandListener(this);
    
    ImageItem fgeturl_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formURLProgress.append(fgeturl_ii);
    formURLProgress.append(si_urlpLabel);
    formURLProgress.append(si_urlp_status);
    formURLProgress.addCommand(getURLCancelCommand);
    formURLProgress.setCommandListener(this);
    
    ImageItem fsetopt_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formAboutScreen.append (fsetopt_ii);
    formAboutScreen.append(getRSABannerSpacer());
    si_info_prodname.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append (si_info_prodname);
    formAboutScreen.append(new Spacer(0, 25));
    productDesc.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append(productDesc);
    si_info_appVersion.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append(si_info_appVersion);
    si_info_libVersion.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append(si_info_libVersion);
    copyrightInfo1.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append (copyrightInfo1);
    copyrightInfo2.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append (copyrightInfo2);
    copyrightInfo3.setLayout(Item.LAYOUT_CENTER);
    formAboutScreen.append (copyrightInfo3);
    formAboutScreen.addCommand(aboutFormCancelCommand);
    formAboutScreen.setCommandListener(this);
    
    ImageItem fseltok_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formSelectToken.append (fseltok_ii);
    formSelectToken.append(getRSABannerSpacer());
    formSelectToken.append(tokenList);
    formSelectToken.addCommand(cancelCommand);
    formSelectToken.addCommand(selectSetCommand);
    formSelectToken.setCommandListener(this);
    
    ImageItem fgmt_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formSetGMTOffset.append (fgmt_ii);
    formSetGMTOffset.append(getRSABannerSpacer());
    si_localTime.setLayout(Item.LAYOUT_LEFT);
    formSetGMTOffset.append (si_localTime);
    formSetGMTOffset.append(si_estGMTTime);
    formSetGMTOffset.append(hourOffset);
    formSetGMTOffset.append(minOffset);
    choiceDSTStatusIndex = DSTChoice.append(" Enable", null);
    formSetGMTOffset.append(DSTChoice);
    formSetGMTOffset.addCommand(saveGMTCommand);
    formSetGMTOffset.addCommand(refreshGMTCommand);
    formSetGMTOffset.addCommand(helpGMTCommand);
    formSetGMTOffset.addCommand(cancelGMTOffsetCommand);
    formSetGMTOffset.setCommandListener(this);
    
    ImageItem flic_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formLic.append(flic_ii);
    formLic.append(si_licText);
    formLic.addCommand(rejectLicenseCommand);
    formLic.addCommand(acceptLicenseCommand);
    formLic.setCommandListener(this);

    ImageItem fgmth_ii = new ImageItem("", spl_i, ImageItem.LAYOUT_CENTER, "RSA SecurID(r)");
    formGMTHelp.append(fgmth_ii);
    formGMTHelp.append(si_help1);
    formGMTHelp.append(si_help2);
    formGMTHelp.append(si_help3);
    formGMTHelp.addCommand(gmtHelpBackCommand);
    formGMTHelp.setCommandListener(this);
    
    GMToffsetMinutes = lib.globalGetGMTOffset();
    choiceDSTStatus = lib.getUseDaylightSavingsTime();
    changingGMTOffset = false;
    
    // Stored values come first. readJadOptions below replaces the demo flag with the JAD value
    // only while the JAD-read flag is false.
    bOptionShowDemo = lib.getShowDemoFlag();
    
    // ==================================================================
    // Read options
    readJadOptions();
    // ==================================================================
    
  } // End SecurID() (constructor)

//=======================================================================================================================
  
  private void readBanner() {
    // Banner parts X-BANNER_PT1, X-BANNER_PT2, ... are concatenated until the first missing
    // number. Any exception while reading, decoding or creating the image falls back to
    // /smSID.png, and if that also fails spl_i stays null.
    try {
      int x = 1;
      String nextFrag, bannerB64 = new String("");
      byte[] bannerBin;
      String frag = new String("");
      
      // ===================== Read branding banner ======================
      // The banner comes Base64-encoded in the properties X-BANNER_PT1, X-BANNER_PT2, ...
      do {
        nextFrag = getAppProperty (new StringBuffer().append("X-BANNER_PT").append(x).toString());
        if (nextFrag != null) {
          frag = nextFrag;
          bannerB64 = new StringBuffer().append(bannerB64).append(frag).toString();
        }
        x ++;
      } while (nextFrag != null);
      
      if (bannerB64 != null) {
        bannerBin = Base64.decode(bannerB64);
        spl_i = Image.createImage(bannerBin, 0, bannerBin.length);
      } else spl_i = Image.createImage("/smSID.png");
      
    } catch(Exception ex) {
      // Fall back to the built-in banner
      try {
        spl_i = Image.createImage("/smSID.png");
      } catch (Exception ex1) {
      }
    }
  }

  /**
   * The CTKIP URL is read on every start. The demo flag and a preloaded token are read only while
   * the library's JAD-read flag is false.
   */
  private void readJadOptions() {
    String demoOptionString;
    // CTKIP URL: Read setting from the JAD
    CTKIPurl = getAppProperty ("X-CTKIPURL");
    if (CTKIPurl == null) CTKIPurl = new String("");
    urlField.setString(CTKIPurl);

    // Rejecting the license clears this flag, so the JAD values are read again on the next start.
    if (lib.getJadHasBeenReadFlag() == false) {
      // === Read JAD/JAR settings once ===
      demoOptionString = getAppProperty ("X-ShowDemoToken");
      bOptionShowDemo = false;
      if (demoOptionString != null && demoOptionString.equalsIgnoreCase ("Yes")) {
         bOptionShowDemo = true;
      }
      
      preloadedTSF = getAppProperty ("X-NumericInput");
      // Only values longer than 50 characters count as a preloaded token. The splash step installs
      // it using the same length test.
      if (preloadedTSF != null && preloadedTSF.length() > 50) {
        selectedMethod = choiceIndexJADFile;
        seedString = preloadedTSF;
      }
      
      saveOptions();
     // === End of read-once logic ===
    }
  }

  /**
   * Must run after the read-once options are taken, because it marks them as read and persists the
   * demo flag.
   */
  private void saveOptions() {
    // Mark the JAD settings as read and save them
    lib.setJadHasBeenReadFlag(true);
    
    lib.setShowDemoFlag(bOptionShowDemo);
    
    lib.checkpoint();
  }

  /**
   * An absent property keeps the method allowed; any value other than "Yes", in any case, disables
   * it.
   */
  private void readProvisioningOptions() {
    String ctkipProv, tsfInput;
    ctkipProv = getAppProperty ("X-AllowWebDownload");
    if (null != ctkipProv && (ctkipProv.equalsIgnoreCase("Yes") == false)) {
       allowCTKIPProvisioning = false;
    }
    tsfInput = getAppProperty ("X-AllowNumericInput");
    if (null != tsfInput && (tsfInput.equalsIgnoreCase("Yes") == false)) {
       allowNumericInput = false;
    }
  }
    
  /**
   * Only records the message and the state that follows OK. myAlert1 shows it on the next tick.
   * The form argument is stored but never read here.
   */
  private void myAlert(String myText, Form myNextForm, int myNextState) {
    Alert1Text = myText;
    Alert1NextForm = myNextForm;
    Alert1NextState = myNextState;
    nextState = STATE_ALERT;
  }
    
  private void myAlert1() {
    si_AlertText.setText(new StringBuffer().append("\n").append(Alert1Text).toString());
    display.setCurrent(myAlert1Form);
  }  
  
  /**
   * Writes the shared i_now_* fields. The timer task and the GMT screen both call it.
   */
  final void getGMTNow() {
    Date msSince1970 = new Date();
    TimeZone tz = TimeZone.getTimeZone("GMT");
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeZone(tz);
    cal.setTime(msSince1970);
    i_now_hour = cal.get(Calendar.HOUR_OF_DAY);
    i_now_minute = cal.get(Calendar.MINUTE);
    i_now_second = cal.get(Calendar.SECOND);
  }
  
  /**
   * A fresh task is created for each startApp, since a TimerTask cannot be scheduled twice.
   */
  private void createTimer() {
    updateTimerTask = new TimerTask() {
      public void run() {
        getGMTNow();
        update(false /* true if forcing a display update */);  
         
        // update() above has already seen the new i_now_* values. The counter advances once per
        // change of the clock second, not once per 100 ms tick.
        if (i_now_second != i_old_second || i_now_minute != i_old_minute || i_now_hour != i_old_hour) {
          // secsSinceStart is used for the splash screen
          i_old_second = i_now_second;
          i_old_minute = i_now_minute;
          i_old_hour = i_now_hour;
          secsSinceStart ++;
        }
      }
    };
  }
  
  private int abs(int i) {
    if (i < 0) i = -i;
    return i;
  }
  
  private boolean yesNoAlert(String title, String question) {
    Alert myAlert = new Alert(title);
    myAlert.setTimeout(Alert.FOREVER);
    myAlert.setString(question);
    myAlert.setType(AlertType.CONFIRMATION);
    myAlert.addCommand(yesAlertCommand);
    myAlert.addCommand(noAlertCommand);
    //Listen to this command later
    myAlert.setCommandListener(this);

    Display.getDisplay(this).setCurrent(myAlert);    
    return alertWasYes;
  }
  
  /**
   * Uses the active slot, the unlocking password and pin_string. update() formats and displays the
   * result.
   */
  private void genPRN () {
    
    prn_string = lib.tokenGetPasscode(slotInUse, passphraseString, 0, pin_string);
    
  } // genPRN()
  
  // Check for an empty slot so a new token can be installed
  private boolean thereIsAnEmptySlot() {
    int x;
    
    // Slot 0 is excluded, so the demo slot never counts as free.
    for (x = 1; x <= 10; x++) {
      if (lib.globalGetTokenSlotIsInUse (x) == false) return true;
    }
    return false;
  }
  
  /**
   * Inverse of varsToOffset. Example: -270 minutes with DST becomes -330, sign set, 330 gives hour
   * 5 and minute 30, and the hour becomes -5. The minute part is always non-negative.
   */
  private void offsetToTmpVars(int offset, boolean dst) {
    int off = offset;
    if (dst) off -= 60;    
    boolean sgn = off < 0;
    off = abs(off);
    
    tmpGMToffsetHourPart = off / 60;
    tmpGMToffsetMinutePart = off % 60;
    
    // Restore the sign on the hour part; the minute part stays positive
    if (sgn == true) tmpGMToffsetHourPart = -tmpGMToffsetHourPart;
  }
  
  /**
   * The minute part takes the hour's sign, and DST adds one hour. Example: hours -5, minutes 30,
   * DST on gives -300 - 30 + 60 = -270. An hour of 0 cannot carry a negative sign, so 0 and 30
   * always mean +30.
   */
  private int varsToOffset(int hours, int minutes, boolean dst) {
    if (hours < 0 && minutes > 0) minutes = -minutes;
    int off = hours * 60 + minutes;
    if (dst) off += 60;
    
    return off;
  }
  
  /**
   * Milliseconds since the epoch modulo one day give the UTC time of day. The offset is added in
   * minutes and the result is wrapped into one day. Example: 23:50 is 1430 minutes; +30 gives
   * 1460, which wraps to 20 and is shown as "0:20".
   */
  private String calcOffsetGMT(int offset) {
    StringBuffer strbuf = new StringBuffer();
    long curr_time = System.currentTimeMillis();
    long seconds = curr_time % (24*60*60*1000);
    
    seconds = seconds / 1000;
    long minutes = seconds / 60;

    minutes = minutes + offset;
    // A single wrap in each direction is enough: valid offsets stay within 14 h 45 min plus the
    // DST hour, which is less than 1440 minutes.
    if (minutes < 0) minutes += 24*60;
    if (minutes >= 24*60) minutes -= 24*60;
    long hours = minutes / 60;
    minutes = minutes - (hours * 60);

    strbuf = new StringBuffer(Long.toString(hours));
    strbuf.append(':');
    if (minutes < 10) strbuf.append('0');
    strbuf.append(Long.toString(minutes));

    return strbuf.toString();
  }
  
  // Called by the timer: switches screens when the state changes, otherwise
  // leaves the splash screen in time and refreshes the tokencode screen
  
  final void update (boolean forceUpdate /* That is true if the display is forced to update, false if the timer triggered it */) {
    
    // One transition per tick: entering a state runs its setup once, and the else branch does the
    // per-tick work of the current state. refreshState re-enters the same state, which the GMT
    // Refresh and the license Accept commands rely on.
    if (nextState != state || refreshState == true) {
      oldState = state;
      state = nextState;
      refreshState = false;
      
      switch (state) {
      case STATE_ALERT:
        myAlert1();
        break;
      case STATE_BADPW:
        handleBadPasswordState();
        break;
      case STATE_CHANGE_PW:
        handleChangePasswordState();
        break;
      case STATE_DELETE_SEED:
        handleDeleteSeedState();
        break;
      case STATE_LOAD_SEED:
        processNewToken(passphraseString);
        break;
      case STATE_MANAGE_SEED:
        handleManageSeedState();
        break;
      case STATE_NEW_SEED:
        // With the demo hidden and slot 0 active, a password check would have no token to test, so
        // installation is offered instead.
        if (loadingNewSeed == true || slotInUse != 0 || bOptionShowDemo) {
          handleNewSeedState();
        } else { // Only the hidden Demo Token is active, so install a token first
          setNextStateForImportTokenCommand();
        }
        break;
      case STATE_SHOW_PRN:
        handleShowPRNState();
        break;
      case STATE_SPLASH:
        display.setCurrent(formSplash);
        break;
      case STATE_ENTER_PIN:
        handleEnterPinState();
        break;
      case STATE_EXIT:
        // destroyApp cancels the timer before the MIDlet reports itself destroyed.
        destroyApp(false);
        notifyDestroyed();
        break;
      case STATE_GET_PW:
        handleGetPasswordState();
        break;
      case STATE_GET_SEED:
        handleGetSeedState();
        break;
      case STATE_SELECT_SEEDING_MODE:
        handleSelectSeedingModeState();
        break;
        
      // Marks an install in progress, which changes how the password prompt and Cancel behave.
      case STATE_GET_SEED_HTTP:
        loadingNewSeed = true;
        display.setCurrent(formGetURL);
        requestFocusForItem(urlField);
        break;
      case STATE_GET_SEED_SMS:
        break;
      case STATE_HTTP_PROGRESS:
        // CTKIP download progress
        display.setCurrent(formURLProgress);
        // A new download thread starts each time this state is entered.
        urlthread = new GetURLThread(this);
        urlthread.start();
        break; 
      case STATE_ABOUT:
        si_info_libVersion.setText(SecurIDLib.LibVersionString);
        display.setCurrent(formAboutScreen);
        break;
      case STATE_CONFIRM_DELETE:
        si_conDel_token_name.setText(getActiveTokenName());
        display.setCurrent(formConfirmDelete);
        break; 
        
      case STATE_SELECT_TOKEN:
        int start;
        int selectedIndex = 0;
        int thisIndex = 0;
        // Load the token list from the database of installed tokens

        start = 0;
        // Slot 0 is listed only when the demo is shown.
        if (bOptionShowDemo == false) start = 1;
        
        tokenList.deleteAll();
        for (int z = start; z <= 10; z++) { // loop through each seed
          if (lib.globalGetTokenSlotIsInUse(z)) {
            thisIndex = tokenList.append(lib.tokenGetName(z), null);
          }
          // thisIndex holds the position of the last appended entry, so a match on slotInUse
          // selects its own row. If slotInUse is not listed, the first row stays selected.
          if (z == slotInUse) selectedIndex = thisIndex;
        }
        
        tokenList.setSelectedIndex(selectedIndex, true);
        display.setCurrent(formSelectToken);
        requestFocusForItem(tokenList);
        
        break;
        
      case STATE_CHANGE_NICKNAME:
        tf_nickname.setString(getActiveTokenName());
        si_nick_label.setText(getActiveTokenName());
        display.setCurrent(formChangeNickname);
        requestFocusForItem(tf_nickname);
        break;
        
      case STATE_SET_GMT:
        handleSetGMTState();
        break;
        
      case STATE_SHOW_GMT_HELP:
        si_help1.setText(GMTHelp1);
        si_help2.setText(GMTHelp2);
        si_help3.setText(GMTHelp3);
        display.setCurrent(formGMTHelp);
        break;
        
      case STATE_GET_LICENSE:
        si_licText.setText(licenseText);
        display.setCurrent(formLic);
        break;
      case STATE_CONFIRM_REMOVE_PASSWORD:
          confirmRemovePassTokenName.setText(getActiveTokenName());
          display.setCurrent(formConfirmPasswordRemoval);
          break;
      }
      
    } else {
      // secsSinceStart also counts the first tick, because i_old_hour starts at 25, so the splash
      // ends after roughly three seconds. The checks below run only once, because each path sets a
      // new nextState.
      if (state == STATE_SPLASH && secsSinceStart > SPLASH_DURATION_SECONDS) {
        if (licenseAccepted == 0) {
          nextState = STATE_GET_LICENSE;
        } else {
          // A token passed in via the JAD is installed first
          if (seedString.length() > 50) {
            loadingNewSeed = true;
            processNewToken("");
          }
          slotInUse = lib.globalGetActiveToken();
          // numInstalledTokens counts slots 0 to 10. With no install in progress and the demo
          // hidden, a count of 1 goes straight to token installation.
          if (!loadingNewSeed && numInstalledTokens == 1 && !bOptionShowDemo) {
            setNextStateForImportTokenCommand();
          } else if (nextState != STATE_ALERT) { // keep a failed install's alert
            nextState = STATE_NEW_SEED;
          }
        }
      }
      // Runs on every 100 ms tick while the code is shown. The countdown moves each tick; a new
      // code is generated only when the GMT hour or minute changes.
      if (state == STATE_SHOW_PRN) {
        long diffMins = 0;
        Date newTime;
        newTime = new Date();
        if (null != oldTime) diffMins = (newTime.getTime() - oldTime.getTime()) / 1000;
        
        // Runs from 59 at second 0 down to 0 at second 59, matching the gauge maximum of 59 and
        // the 60-second period set for downloaded tokens.
        countdown.setValue(59 - i_now_second);
        
        // i_last_update_hour is set to 25 when the screen is opened, which forces an update at once
        if (i_now_hour != i_last_update_hour || i_now_minute != i_last_update_minute)  {
          oldTime = newTime;
          i_last_update_hour = i_now_hour;
          i_last_update_minute = i_now_minute;
          genPRN();
          si_shwTokenName.setText(getActiveTokenName());
          if (pin_string.length() == 0) {
            si_shwLabel.setLabel("Your Tokencode");
          } else {
            si_shwLabel.setLabel("Your Passcode");
          }
          StringBuffer prnbuf = new StringBuffer(prn_string);
          
          // Format 8 digits like "1234 5678"
          if (prn_string.length() == 8) prnbuf.insert(4, ' ');
          // Format 6 digits like "123 456"
          if (prn_string.length() == 6) prnbuf.insert(3, ' ');
          
          prn_string = prnbuf.toString();
          si_PRN.setText(prn_string);
          
          cyclesPRNShown ++;
          
          // Global time display is not used
          si_shwGMT.setLabel("");
          si_shwGMT.setText("");
          
          if (cyclesPRNShown > CYCLESTOSHOWPRN) {
            nextState = STATE_ENTER_PIN;
            cyclesPRNShown = 0;
            oldTime = null;
          } // Fade-out
          
        } // Do the following if the minute has advanced
       
      }
    } // End if nextState != state
    
  } // End update()
  
  public void startApp() {
    updateTimer = new Timer();
    createTimer();
    // The 100 ms period drives everything. commandAction mostly just sets nextState, and this
    // timer applies it within one tick.
    updateTimer.schedule(updateTimerTask, 0, 100);
  }
  
  /**
   * Stops the timer; startApp starts a new one when the MIDlet resumes.
   */
  public void pauseApp() {
    updateTimer.cancel();
  }
  
  /**
   * Called from update() on the timer thread; cancelling a Timer from its own task lets the
   * current run finish.
   */
  public void destroyApp(boolean unconditional) {
    updateTimer.cancel();
  }
  
  /**
   * Only selectedMethod decides where the token comes from and which screen an error returns to. A
   * web download imports tokendata; the other methods import seedString.
   */
  private void processNewToken (String password) {
    Trace traceLog;
    traceLog = new Trace(true);
    traceLog.traceln("process new token");
    traceLog.trace("Selected method: ");
    traceLog.trace(selectedMethod);
    traceLog.traceln();

    int errorReturnState = STATE_GET_SEED;
    Form errorReturnForm = formLoadSeed;

    if(selectedMethod == choiceIndexManual) {
      traceLog.traceln("seed from manual entry");
      seedString = new String("");
      int x = 0;
      // The 17 fields are joined in order without padding: 16 × 5 + 1 = 81 digits when each field
      // is full.
      do {
        seedString = seedString.concat(fields[x].getString());
        x++;
      } while (x < NUMTEXTFIELDS);

      errorReturnState = STATE_GET_SEED;      
      errorReturnForm = formLoadSeed;
    }
    if(selectedMethod == choiceIndexURL) {
      traceLog.traceln("seed from ctkip");
      errorReturnState = STATE_GET_SEED_HTTP;
      errorReturnForm = formGetURL; 
    }
    if(selectedMethod == choiceIndexJADFile) {
      traceLog.traceln("tsf from jad");
      errorReturnState = STATE_GET_SEED; // No alternative state to return to
      errorReturnForm = formLoadSeed;
    }
    
    traceLog.trace("seed length = ");
    traceLog.trace(seedString.length());
    traceLog.traceln();
    
    // Install the token

    if (selectedMethod == choiceIndexURL) lib.tokenImport(tokendata, password);
      else lib.tokenImport(seedString, password);

    // On success the newest slot becomes active and is saved, and the install flag is
    // cleared.
    if (lib.status == SecurIDLib.SECIDLIB_OK) {
      traceLog.traceln("Seed load ok");
      slotInUse = lib.globalGetMostRecentInstallationSlot(); 
      si_tokenName.setText (getActiveTokenName());
      lib.globalSetActiveToken(slotInUse); 
      lib.checkpoint();
      loadingNewSeed = false;
      numInstalledTokens++;
      // A token from X-NumericInput is installed without a confirmation alert.
      if (selectedMethod != choiceIndexJADFile) { // Confirm the token was added on this run of the application
        myAlert(new StringBuffer().append("Token \"").append(getActiveTokenName()).append("\" successfully installed.").toString(), formEnterPIN, STATE_NEW_SEED);
      } else {
        nextState = STATE_NEW_SEED;
      }
      
    } else {
      // Handle various errors that may have been returned above
      if (lib.status == SecurIDLib.SECIDLIB_ERR_TOKEN_BAD_FORMAT) {
        // A bad format and an empty seed return to the entry screen that was used. A wrong device
        // and a duplicate go to Enter PIN, and a decrypt failure asks for a password. Any other
        // status sets no new state here.
        myAlert("Incorrect entry. Try again.", errorReturnForm, errorReturnState);
      }
      if (lib.status == SecurIDLib.SECIDLIB_ERR_WRONG_DEVICE_ID) {
        myAlert("This token is not intended for this phone. Contact your administrator.", formLoadSeed, STATE_ENTER_PIN);
      }      
      if (lib.status == SecurIDLib.SECIDLIB_ERR_DUPLICATE_SEED) {
        myAlert("This token has already been installed.", formLoadSeed, STATE_ENTER_PIN);
      }
      if (lib.status == SecurIDLib.SECIDLIB_ERR_FILE_NOT_FOUND) {
        myAlert("Incorrect entry. Try again.", errorReturnForm, errorReturnState);
      }
      if (lib.status == SecurIDLib.SECIDLIB_ERR_DECRYPT) { 
        getProtectedSeed();
      }
    } // End status<>0 processing  
  } // End processNewToken()
  
  /**
   * Reached on import status 5. A non-empty passphraseString means a password was already tried
   * for this import, so the wording changes and the string is cleared.
   */
  private void getProtectedSeed() {
    // The token is password protected: ask for the password
    nextState = STATE_GET_PW;
    si_tokenName.setText("Token Install");
    
    // Same screen for both, but identical messages are not shown
    if (passphraseString.equals("")) {
      si_getpw_label.setLabel("This Token is password protected. Enter Password below.");
    } else {
      passphraseString = new String("");
      si_getpw_label.setLabel("Incorrect password. Enter correct Password below");
    }
    if (loadingNewSeed == false) {
      si_getpw_token_name.setText(getActiveTokenName());
    } else {
      si_getpw_token_name.setText("Token Install");
    }
    display.setCurrent(formGetPW);
    requestFocusForItem(tf_getpwPassword);
  }
  
  private void returnToEnterPIN() {
    state = STATE_ENTER_PIN;
    pin_string = new String("");
    tf_PIN.setString("");
    resetGetTokencodeMenu("Get Tokencode");
    if (slotInUse == 0) {
      si_status.setText(tokenIDLine); 
    } else {
      si_status.setText(""); 
    }
    display.setCurrent(formEnterPIN);
    requestFocusForItem(tf_PIN);
  }

  /**
   * Rejects null, blank, the name "Demo Token" in any case, and any name already held by a
   * different slot. A lookup result of 0 or the current slot is accepted.
   */
  private boolean validateNickname(String s) {
    if (s == null) return false;
    s = s.trim();
    if (s.length() == 0) return false;
    if (s.equalsIgnoreCase("Demo Token") == true) return false;
    int slot = lib.findTokenByNickname(s);
    if (slot != slotInUse && slot != 0) return false; // Name already used by another token
    return true;
  }

  public void commandAction(Command command, Displayable displayable) {
    if(command == exitCommand || command == exitAppThruGetPWCommand) {
      nextState = STATE_EXIT;
    }
    
    // Enter PIN
    if (command == enterPINCommand) {
      nextState = STATE_SHOW_PRN;
    }
    
    // Display/Show Tokencode
    if (command == doneWithPRNCommand) {
      nextState = STATE_ENTER_PIN;
    }
    
    if (command == importTokenCommand || command == tokenCode_importTokenCommand) {
      setNextStateForImportTokenCommand();
    } // End check that Import menu has been selected
    
    // Enter Seed (numeric input)
    if (command == doneImptCommand) {
      nextState = STATE_LOAD_SEED;
      // The only command that runs update() directly on the UI thread, so the import starts at
      // once instead of on the next timer tick.
      update(true);
    }
    // With both install methods allowed, Cancel returns to the method choice. Otherwise a hidden
    // demo or a nameless active token sends the user back to the only method allowed, and any
    // other token goes to the password check.
    if (command == cancelImptCommand || command == cancelGetURLCommand) {
      loadingNewSeed = false;
      
      // If both options are allowed, go to method select screen
      if (allowCTKIPProvisioning && allowNumericInput) {
        nextState = STATE_SELECT_SEEDING_MODE;
      }
      
      else {
        // If there's a token just go to Get Tokencode
        if ((getActiveTokenName().indexOf("Demo") != -1 && !bOptionShowDemo) || (getActiveTokenName() == null || (getActiveTokenName().trim().length() == 0))) {
          if (allowCTKIPProvisioning) {
            nextState = STATE_GET_SEED_HTTP;
          } else {
            // Allow manual entry
            nextState = STATE_GET_SEED;
          }
        } else {
          handleNewSeedState();
        } // End Demo (named) token check
      } // End CTKIP vs numeric provisioning test
    } // End Import menu cancel
    
    // oldState is the state before the current one, so Cancel returns to the screen the user came
    // from.
    if (command == cancelCommand || command == aboutFormCancelCommand ) {
      changingGMTOffset = false;
      nextState = oldState; 
    }
    
    if (command == cancelGMTOffsetCommand) {
      nextState = STATE_ENTER_PIN;
    }
    
    // With no usable token, cancelling the method choice reopens it instead of leaving the install
    // flow.
    if (command == getMethodCancelCommand) {
      // If there's a token just go to Get Tokencode
      if ((getActiveTokenName().indexOf("Demo") != -1 && !bOptionShowDemo) || (getActiveTokenName() == null || (getActiveTokenName().trim().length() == 0))) {
        nextState = STATE_SELECT_SEEDING_MODE;
      } else {
        handleNewSeedState();
      } // End Demo (named) token check 
    } // End Import menu cancel

    // Yes/no alert answers
    if(command == yesAlertCommand) {
      alertWasYes = true;
    }
    if(command == noAlertCommand) {
      alertWasYes = false;
    }

    // Routing depends on the screen before the password prompt. After Incorrect Password, the
    // password is tested again. At startup, or during an install that came through STATE_NEW_SEED
    // or STATE_LOAD_SEED, the import is retried with the password. Otherwise the active token's
    // password is tested.
    if (command == doneWithGetPWCommand) {
      passphraseString = tf_getpwPassword.getString();
      
      if (oldState == STATE_BADPW) {
        nextState = STATE_NEW_SEED;
      } else if (oldState == STATE_STARTUP || (loadingNewSeed && (oldState == STATE_NEW_SEED || oldState == STATE_LOAD_SEED))) { // Password for a token being installed
        nextState = STATE_LOAD_SEED;		
      } else {
        nextState = STATE_NEW_SEED;
      } // End screen check
    }
    if (command == alertCommand) {
      nextState = Alert1NextState;
    }
    
    // Bad Password
    if (command == badpwRetryCommand) {
      // The field still holds the rejected entry. handleGetPasswordState clears passphraseString
      // again when the prompt opens.
      passphraseString = tf_getpwPassword.getString();
      oldState = state;
      nextState = STATE_GET_PW;
    }
    if (command == manageTokenCommand || command == tokenCode_manageTokenCommand) {
      nextState = STATE_MANAGE_SEED;
    }
    if (command == manageTokenCancelCommand) {
      nextState = STATE_ENTER_PIN;
    }
    if (command == conDelCommand) {
      nextState = STATE_DELETE_SEED;
    }
    // Reachable only from changePWCommand with a blank new password, after the old password
    // matched. It sets an empty trimmed passphrase.
    if (command == confirmRemovePassCommand) {
      String oldPW = new String(tf_oldPW.getString());
      String newPW = new String(tf_newPW.getString());
      
      lib.tokenSetPassphrase(slotInUse, oldPW, newPW.trim());
      passphraseString = newPW.trim(); 
      
      myAlert("Password change successful.", formEnterPIN, STATE_ENTER_PIN);
    }
    
    if (command == deleteCommand) {
      nextState = STATE_CONFIRM_DELETE;
    }
    if (command == changePasswordCommand) {
      nextState = STATE_CHANGE_PW;
    }
    
    // Set password screen - change password
    if (command == changePWCommand) {
      String oldPW = new String(tf_oldPW.getString());
      String newPW = new String(tf_newPW.getString());
      // The old password is compared with the one that unlocked the token in this session, not
      // tested again against the library.
      if (oldPW.compareTo(passphraseString) != 0) {
        myAlert("Incorrect old password", formChangePW, STATE_CHANGE_PW);
      } else {
        if (newPW.trim().length() > 0) {
          lib.tokenSetPassphrase(slotInUse, oldPW, newPW.trim());
          passphraseString = newPW.trim();
          myAlert("Password change successful.", formEnterPIN, STATE_ENTER_PIN);
        } else {
          // A blank new password is not applied directly; it goes through the confirmation screen
          // first.
          nextState = STATE_CONFIRM_REMOVE_PASSWORD;
        }
      }
    }
    
    // Provisioning method chosen
    if (command == getMethodDoneCommand) {
      // The selected position is compared with the indexes recorded when the two entries were
      // appended.
      selectedMethod = getMethodChoice.getSelectedIndex();
      if (selectedMethod == choiceIndexManual) nextState = STATE_GET_SEED;
      if (selectedMethod == choiceIndexURL) nextState = STATE_GET_SEED_HTTP;
    }
    if (command == getURLGetCommand) {
      validateURL();
    }
    if (command == getURLCancelCommand) {
      urlthread = null;
      nextState = STATE_ENTER_PIN;
    }
    if (command == showAboutCommand || command == tokenCode_showAboutCommand) {
      nextState = STATE_ABOUT;
    }
    if (command == switchTokenCommand || command == tokenCode_switchTokenCommand) {
      nextState = STATE_SELECT_TOKEN;
    }
    // Tokens are looked up by name because list positions skip empty slots and do not equal slot
    // numbers. This is why validateNickname enforces unique names.
    if (command == selectSetCommand) {
      int index = tokenList.getSelectedIndex();
      String nick = tokenList.getString(index);
      
      // Determine slot ID given a nickname
      slotInUse = lib.findTokenByNickname(nick);
      si_tokenName.setText(nick);
       
      lib.globalSetActiveToken(slotInUse);
      lib.checkpoint();
      // Cleared so that STATE_NEW_SEED tests the newly selected token; a token without a password
      // passes with the empty string.
      passphraseString = "";
      nextState = STATE_NEW_SEED;
    }
    if (command == changeNicknameCommand) {
      nextState = STATE_CHANGE_NICKNAME;
    }
    if (command == setNicknameCommand) {
      String newNick = tf_nickname.getString();
      if (validateNickname(newNick) == true) {
        lib.tokenSetName(slotInUse, newNick);
        lib.checkpoint();
        nextState = STATE_ENTER_PIN;
      } else {
        myAlert("Invalid  name. Enter a unique name for your token.", formChangeNickname, STATE_CHANGE_NICKNAME);
      }
    }
    
    if (command == setGMTOffsetCommand || command == tokenCode_setGMTOffsetCommand) {
    nextState = STATE_SET_GMT; 
    }
    
    if (command == saveGMTCommand || command == refreshGMTCommand) {
      changingGMTOffset = true;
      
      int min, hour;
      // Blank fields become "0" so that parseInt has a number to read.
      if (minOffset.getString().trim().length() == 0) minOffset.setString("0");
      if (hourOffset.getString().trim().length() == 0) hourOffset.setString("0");
      
      try {
        min = Integer.parseInt(minOffset.getString());
        hour = Integer.parseInt(hourOffset.getString());
      } catch (NumberFormatException e) {
        min = hour = -1; // a lone sign is an invalid offset
      }
      choiceDSTStatus = DSTChoice.isSelected(choiceDSTStatusIndex);
      
      // Accepted hour offsets are -14 to +14 and minute offsets are exactly 00, 15, 30 and 45
      if (((min == 0 || min == 15 || min == 30 || min == 45) == false) || (hour < -14 || hour > 14)) {
        myAlert("Invalid offset. Valid range: hours +/- 14, minutes = 00, 15, 30 ,or 45", formSetGMTOffset, STATE_SET_GMT);
      } else {
    
        tmpGMToffsetMinutePart = min;
        tmpGMToffsetHourPart = hour;
        tmpGMToffsetMinutes = varsToOffset(hour, min, choiceDSTStatus);
        
        // Refresh keeps the entered values in the tmp fields and redraws the screen. Only Save
        // writes them to the library.
        if (command == refreshGMTCommand) {
          refreshState = true; // Show the GMT screen again with the new values
          nextState = STATE_SET_GMT;
        } else {
          // Save
          if (hour < 0) min = -min; // If hours are negative, negate minutes too
          
          lib.globalSetGMTOffset(hour, min, choiceDSTStatus); 
          lib.setUseDaylightSavingsTime(choiceDSTStatus);
          lib.checkpoint();
          
          nextState = STATE_ENTER_PIN;
        } // End case where saved (not refreshed)
      } // End input was valid case
    } // End refresh/save logic check
    
    if (command == helpGMTCommand) {
      nextState = STATE_SHOW_GMT_HELP;
    }
    
    // secsSinceStart is already past the splash limit, so the splash is left on the next tick and
    // the license check now passes.
    if (command == acceptLicenseCommand) {
      // Set license status
      licenseAccepted = 1;
      lib.globalSetLicenseStatus(licenseAccepted);
      
      // Save the global values
      lib.checkpoint();
      
      nextState = STATE_SPLASH;
      refreshState = true;    
    }
    
    if (command == rejectLicenseCommand) {
      // Set license status
      licenseAccepted = 0;
      lib.globalSetLicenseStatus(licenseAccepted);
            
      // Read the JAD settings again on the next start
      lib.setJadHasBeenReadFlag(false);
      
      // Save the global state
      lib.checkpoint();
      
      nextState = STATE_EXIT;
    }
    
    if (command == gmtHelpBackCommand) {
      nextState = STATE_SET_GMT;
    }
    
    if (command == cancelChangePWCommand || command == cancelSetNicknameCommand || command == cancelDeleteTokenCommand
        || command == cancelRemovePassCommand) {
      nextState = STATE_MANAGE_SEED;
    }
  } // End all commandAction() command checks 

  // Whitespace below the banner
  private Spacer getRSABannerSpacer () {
    return (new Spacer (0, 30));
  }

  /**
   * A null or blank active token name counts as no token. The alert then offers only Exit.
   */
  private void handleEnterPinState() {
    if (getActiveTokenName() == null || (getActiveTokenName().trim().length() == 0)) { 
        // No token installed
        showAlert();
    } else {
      pin_string = new String("");
      tf_PIN.setString("");
      resetGetTokencodeMenu("Get Tokencode");

      si_tokenName.setText(getActiveTokenName());
      updateSelectTokenMenuState();
      if (slotInUse == 0) {
        si_status.setText(tokenIDLine); 
      } else {
        si_status.setText(""); 
      }
      display.setCurrent(formEnterPIN);
      requestFocusForItem(tf_PIN);
    }
  }
  
  private void handleDeleteSeedState() {
    lib.tokenDelete(slotInUse);
    slotInUse = 0;
    numInstalledTokens--;
    
    // ===========================================
    // If that was not the only installed token, set another one as active
    // ===========================================
    int start;

    start = 0;
    if (bOptionShowDemo == false) start = 1;
    
    // The count was already decremented above. The loop keeps the last match, so the
    // highest-numbered remaining slot from start to 10 becomes active. Otherwise slotInUse stays
    // 0, the demo slot, which is made active too.
    if (numInstalledTokens >= 2) {
      // Search for another installed token
      for (int z = start; z <= 10; z++) {
        if (lib.globalGetTokenSlotIsInUse(z))
          slotInUse = z;
      }
    }
    lib.globalSetActiveToken(slotInUse);
    lib.checkpoint();
    // ===========================================
    
    // No more tokens installed: explain why and present installation choices
    if (getActiveTokenName().indexOf("Demo") != -1 && !bOptionShowDemo) {
      // The argument is evaluated before myAlert runs. setNextStateForImportTokenCommand picks the
      // install screen and returns it as the alert's next state, and myAlert then sets nextState
      // to STATE_ALERT.
      myAlert("Your last token is deleted. You will have to install new token.", null, setNextStateForImportTokenCommand());
    } else {
      // Return to enter PIN screen
      nextState = STATE_ENTER_PIN;
    }
  }
  
  private void handleChangePasswordState() {
    si_changepw_label.setText (getActiveTokenName());
    display.setCurrent (formChangePW);
    requestFocusForItem(tf_oldPW);
  }
  
  /**
   * The active token's password is tested first. A non-empty wrong password leads to Incorrect
   * Password, while an empty one or a token being installed leads to the prompt.
   */
  private void handleNewSeedState() {
    if (loadingNewSeed == false) {
      if (lib.tokenTestPassphrase (slotInUse, passphraseString) == SecurIDLib.SECIDLIB_OK) {
        // The password fits: go back to the main entry screen without prompting for a password
        nextState = STATE_ENTER_PIN;
        return;
      } // else drop through to below
    } // else drop through to below
    if (passphraseString.length() > 0 && loadingNewSeed == false) {
      nextState = STATE_BADPW;
    } else {
      oldState = state;
      nextState = STATE_GET_PW;
    }
  }
  
  /**
   * Slot 0 is refused; only slots 1 to 10 can be managed.
   */
  private void handleManageSeedState() {
    if (slotInUse == 0) {
      myAlert("The Demo token cannot be managed.", formEnterPIN, STATE_ENTER_PIN);
      
    } else {
      si_SeedInfo.setLabel("Serial Number: ");
      si_SeedInfo.setText(lib.tokenGetSerialNumber(slotInUse));
      si_tokenName.setText(getActiveTokenName());
      si_manage_label.setText(getActiveTokenName());
      display.setCurrent(formManageSeed);
    }
  }
  
  /**
   * Setting loadingNewSeed changes password prompts and cancel routing until the import succeeds.
   */
  private void handleGetSeedState() {
    loadingNewSeed = true; // A new token is being installed
    display.setCurrent(formLoadSeed);
    if( fields.length > 0 ) requestFocusForItem(fields[0]);
  }
  
  /**
   * Cleared so that Retry and Select Token start from no password.
   */
  private void handleBadPasswordState() {
    passphraseString = new String("");
    updateSelectTokenMenuState();
    display.setCurrent (formBadPW);
  }
  
  /**
   * Each prompt starts with an empty passphraseString. The typed value is taken only when OK is
   * pressed.
   */
  private void handleGetPasswordState() {
    passphraseString = new String("");
    si_tokenName.setText(getActiveTokenName());
    updateSelectTokenMenuState();

    // Token name shows on the password screen
    if (loadingNewSeed == false) {
      si_getpw_token_name.setText(getActiveTokenName());
    } else {
      si_getpw_token_name.setText("Token Install");
    }
    display.setCurrent (formGetPW);
    requestFocusForItem(tf_getpwPassword);
  }
  
  /**
   * An empty PIN gives a tokencode. Otherwise 4 to 8 digits are required. Both paths reset the
   * counters so that a code is generated at once.
   */
  private void handleShowPRNState() {
    pin_string = new String(tf_PIN.getString());
    
    if (pin_string.length() > 0) {
      if (pin_string.length() >= 4 && pin_string.length() <= 8) {
        cyclesPRNShown = 0;
        // The same flag value used in update(): no real hour equals 25, so the first tick
        // generates a code.
        i_last_update_hour = 25; // flag value to force update
        oldTime = null;
        display.setCurrent(formShowPRN);
      } else {
        myAlert("Your PIN must contain 4 to 8 digits.", formEnterPIN, STATE_ENTER_PIN);
      }  
    } else {
      cyclesPRNShown = 0;
      i_last_update_hour = 25; // flag value to force update
      oldTime = null;
      display.setCurrent(formShowPRN);
    }
  }
  
  private void handleSetGMTState() {
    String localTimeString = new String(""), gmtString = new String(""), hourString = new String(""), minString = new String("");

    getGMTNow();
    // getGMTNow reads the device clock in the GMT zone. The offset is applied only to the
    // "Corrected GMT" line.
    localTimeString = new StringBuffer().append(localTimeString).append(i_now_hour).append(":").toString();
    if (i_now_minute < 10) localTimeString = new StringBuffer().append(localTimeString).append('0').toString();
    localTimeString = new StringBuffer().append(localTimeString).append(i_now_minute).toString();
    
    si_localTime.setText(localTimeString);
    
    // If the user started changing the GMT and just refreshed the screen don't keep clobbering the fields with stored settings
    if (changingGMTOffset == false) {
      tmpGMToffsetMinutes = GMToffsetMinutes;
      tmpGMToffsetMinutePart = GMToffsetMinutePart; 
      tmpGMToffsetHourPart = GMToffsetHourPart;
      tmpDSTenabled = choiceDSTStatus;
    }

    // The hour and minute parts are recomputed from the total with the DST hour taken out,
    // replacing the parts copied above. The fields then show the offset without DST.
    offsetToTmpVars(tmpGMToffsetMinutes, choiceDSTStatus);

    hourString = new StringBuffer().append(hourString).append(tmpGMToffsetHourPart).toString();
    hourOffset.setString(hourString);
    minString = new StringBuffer().append(minString).append(tmpGMToffsetMinutePart).toString();
    minOffset.setString(minString);
    DSTChoice.setSelectedIndex(choiceDSTStatusIndex, choiceDSTStatus);
    
    gmtString = calcOffsetGMT(tmpGMToffsetMinutes);

    si_estGMTTime.setText(gmtString);
    display.setCurrent(formSetGMTOffset);
    requestFocusForItem(hourOffset);
  }
  
  /**
   * Only slots 1 to 10 take new tokens, so the install screen is refused when all of them are in
   * use.
   */
  private void handleSelectSeedingModeState() {
    if (!thereIsAnEmptySlot()) {
      myAlert ("Database full. You must delete an already installed token before you can install a new one.", formEnterPIN, STATE_ENTER_PIN);
    } else {
      display.setCurrent (formGetMethod);
      requestFocusForItem(getMethodChoice);
    }
  }
  
  private String getActiveTokenName () {
    return (lib.tokenGetName (slotInUse));
  }
  
  // ------------------------------------------------------------------------
  
  public void itemStateChanged(Item item) {
    // The command label follows the PIN field: an empty field gives a tokencode, any digits give a
    // passcode.
    if (item.equals(tf_PIN)) {
      if (tf_PIN.getString().length() != 0) {
        resetGetTokencodeMenu("Get Passcode");
      } else {
        resetGetTokencodeMenu("Get Tokencode");
      }  
    }
  }
  
  /**
   * The command is replaced, not relabeled, and the field now points at the new instance. That
   * keeps the enterPINCommand check in commandAction matching. The old one must be removed before
   * the field is reassigned, or it stays on the form unmatched.
   */
  private void resetGetTokencodeMenu(String newName) {
    formEnterPIN.removeCommand(enterPINCommand);
    enterPINCommand = new Command(newName, Command.SCREEN, 2);
    formEnterPIN.addCommand(enterPINCommand);
  }
  
  /**
   * Returns the resulting nextState. With both methods disabled, nextState is left unchanged.
   */
  private int setNextStateForImportTokenCommand() {
    // Show CTKIP or Manual as remaining option
    if (allowCTKIPProvisioning && allowNumericInput) {
      nextState = STATE_SELECT_SEEDING_MODE;
    } else if (allowCTKIPProvisioning && !allowNumericInput) {
      selectedMethod = choiceIndexURL;
      nextState = STATE_GET_SEED_HTTP;
    } else if (!allowCTKIPProvisioning && allowNumericInput) {
      selectedMethod = choiceIndexManual;
      nextState = STATE_GET_SEED;
    }
    return nextState;
  }
  
  /**
   * If the image cannot be loaded, no alert is shown and only the console message is printed.
   */
  public void showAlert() {
    try {
      Image im = Image.createImage("/smSID.png");
      Alert alTest = new Alert("Error", "No token installed. Please contact your administrator to get info on how to install token", im, AlertType.ERROR);
      alTest.setTimeout(Alert.FOREVER);
      alTest.addCommand(exitCommand);
      alTest.setCommandListener(this);
      display.setCurrent(alTest);
      } catch(Exception e) {
        System.out.println("Unable to read png image.");
      }
  }
  
  private void validateURL() {
    if (urlField.getString().trim().length() == 0) {
      myAlert("Incorrect or missing URL", formGetURL, STATE_GET_SEED_HTTP);
    } else
    if(urlField.getString().trim().equalsIgnoreCase("http://") ||
       urlField.getString().trim().equalsIgnoreCase("https://") ||
       (urlField.getString().trim().indexOf("http://") == -1 &&
        urlField.getString().trim().indexOf("https://") == -1))
    {
      myAlert("Incorrect URL", formGetURL, STATE_GET_SEED_HTTP);
    } else {
      if (authCodeField.getString().trim().length() == 0) {
        myAlert("Missing Activation Code", formGetURL, STATE_GET_SEED_HTTP);
      } else {
        if(authCodeField.getString().trim().length() < 8) {
          myAlert("Activation Code must contain 8 to 20 digits.", formGetURL, STATE_GET_SEED_HTTP);
        } else {
          nextState = STATE_HTTP_PROGRESS;
        }
      } 
    }
  }
  
  private static class DownloadTokenTimer extends TimerTask {
    private final SecurID owner;
    
    private DownloadTokenTimer(SecurID owner) {
      this.owner = owner;
    }
    public final void run() {
      // Gauge.setValue clamps to the maximum of 20. The bar goes 0, 3, ..., 18, 20 and then resets
      // to 0, an eight-second cycle at one step per second.
      if (owner.si_urlp_status.getValue() < owner.si_urlp_status.getMaxValue()) {
          owner.si_urlp_status.setValue(owner.si_urlp_status.getValue() + 3);
      } else {
        owner.si_urlp_status.setValue(0);
      }
    }
  };
   
  /**
   * Queued with callSerially so that focus is set on the UI event thread rather than on the timer
   * thread that usually calls this.
   */
  private void requestFocusForItem(final Item item) {
    display.callSerially(new Runnable() {
      public void run() {
        display.setCurrentItem(item);
      }
    });
  }
  
  /**
   * numInstalledTokens includes slot 0, so Select Token appears only with three or more in-use
   * slots among 0-10.
   */
  private void updateSelectTokenMenuState() {
    if (numInstalledTokens > 2) {
      // Allow user to select a different token
      formEnterPIN.addCommand(switchTokenCommand);
      formGetPW.addCommand(switchTokenCommand);
    } else {
      formEnterPIN.removeCommand(switchTokenCommand);
      formGetPW.removeCommand(switchTokenCommand);
    }
  }
  
}
