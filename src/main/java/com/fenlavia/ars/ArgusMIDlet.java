package com.fenlavia.ars;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.netbeans.microedition.lcdui.SplashScreen;

import unnamed.StreamController;
import unnamed.VideoCanvas;

public class ArgusMIDlet extends MIDlet implements CommandListener, Runnable {

    public static String primaryUrl7800 = "socket://203.0.113.10:7800";
    public static String primaryUrl7801 = "socket://203.0.113.10:7801";
    public static String secondaryUrl7800 = "socket://203.0.113.10:7800";
    public static String secondaryUrl7801 = "socket://203.0.113.10:7801";
    public static String urlPort7802 = "socket://203.0.113.10:7802";
    
    private StreamController session = null;
    private VideoCanvas mainScreen = null;
    private Command exitCommand;

    private Command connectCommand;
    private Command disconnectCommand;
    private Command aboutCommand;
    private Command settingsCommand;
    private Form settingsForm;
    private TextField passwordField;
    private TextField phoneIdField;
    private Command saveCommand;
    private Command cancelCommand;
    private Command nextCamCommand;
    private Command prevCamCommand;
    private Command startRecCommand;
    private Command stopRecCommand;
    private Form activateForm;
    private TextField emailField;
    private Command skipCommand;
    private Command activateCommand;
    private Form aboutForm;
    private StringItem aboutText;
    private Command backCommand;
    private Command menuActivateCommand;
    private Command standbyCommand;
    private Command exitStandbyCommand;
    private List sitesList;
    private Command changeSiteCommand;
    private Command selectCommand;
    private TextField regKeyField;
    private Form advancedForm;
    private TextField siteNameField;
    private ChoiceGroup frameRateChoice;
    private TextField fpsField;
    private ChoiceGroup encodingChoice;
    private Command advancedCommand;
    private SplashScreen splashScreen;
    private Image splashImage;
  
    /**
     * The ArgusMIDlet constructor.
     */
    public ArgusMIDlet() {
        initUi();
    }
    
    /**
     * Dispatch is by screen first because saveCommand and cancelCommand are the same objects on
     * the settings and advanced forms. Only the displayable tells them apart.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == settingsForm) {
            if (command == saveCommand) {
                // The registration key is stored in session.pin.
                session.password = passwordField.getString();
                session.setDeviceId(phoneIdField.getString());
                session.pin = regKeyField.getString();
                session.saveSettings();
            } else if (command == cancelCommand) {
                // nothing to save, just go back to the main screen
            } else {
                // Other commands return here without leaving the form. Save and Cancel both end on
                // the main screen.
                return;
            }
            getDisplay().setCurrent(mainScreen);
            
            
        } else if (displayable == activateForm) {
            if (command == activateCommand) {
                Alert info = new Alert("");
                info.setString("Activation in progress. Please wait until activation completes.");
                // The alert lasts 10000 ms and then returns to the activation form. activate() is
                // called after the alert is requested.
                info.setTimeout(10000);
                getDisplay().setCurrent(info);
                // send registration request to server
                session.activate(emailField.getString());
            } else if (command == skipCommand) {
                getDisplay().setCurrent(get_formSettings());
            }
        }
        
        else if (displayable == aboutForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(mainScreen);
            }
        }
        else if (displayable == advancedForm) {
            if (command == saveCommand) {
                
                session.defaultSite = siteNameField.getString();
                session.showFrameRate = frameRateChoice.isSelected(0);
                try {
                    session.requestedFrameRate = Integer.parseInt(fpsField.getString());
                }
                catch (NumberFormatException e) {
                    // empty text or a decimal such as "2." keeps the frame rate as it was
                }
                // Indices 0, 1 and 2 must match the option order built in
                // get_choiceEncodingOptions.
                session.lowBandwidth = encodingChoice.isSelected(0);
                session.lessCpu = encodingChoice.isSelected(1);
                session.fitToScreen = encodingChoice.isSelected(2);
                session.saveSettings();
            }
            else if (command == cancelCommand) {
                // nothing to save, just go back to the main screen
            }
            else {
                return;
            }
            getDisplay().setCurrent(mainScreen);
            
        }

        
        else if (displayable == splashScreen) {
            if (command == SplashScreen.dismissCommand) {
                // the main screen is shown by run(), nothing to do here
            }
        } else if (displayable == mainScreen) {
            if (command == exitCommand) {
                exitMIDlet();
            }
            else if (command == connectCommand) {
                session.connect();
            }
            else if (command == disconnectCommand) {
                session.disconnect(null);
            }
            else if (command == standbyCommand) {
                session.requestStandby();
            }
            else if (command == exitStandbyCommand) { 
                session.startStream();
            }
            else if (command == startRecCommand) {
                session.startRecording();
            }  
            else if (command == stopRecCommand) {
                session.stopRecording();
            }            
            else if (command == nextCamCommand) {
                session.nextCamera();
            }  
            else if (command == prevCamCommand) {
                session.previousCamera();
            } 
                    
            else if (command == settingsCommand) {
                getDisplay().setCurrent(get_formSettings());
                
            }            
            else if (command == advancedCommand) {
                getDisplay().setCurrent(get_formAdvancedSettings());
                
            }     
            else if (command == aboutCommand) {
                getDisplay().setCurrent(get_aboutBox());
                
            }
            else if (command == changeSiteCommand) {
                getDisplay().setCurrent(get_listSites());
                
            }  
            else if (command == menuActivateCommand) {
                getDisplay().setCurrent(get_formActivate());
            }
        }  
        else if (displayable == sitesList) {
            if (command == selectCommand) {
                // With no entries nothing is selected, and the site stays as it is.
                if (sitesList.getSelectedIndex() != -1) {
                    String site = sitesList.getString(sitesList.getSelectedIndex());
                    session.changeSite(site);
                }
                
                
                getDisplay().setCurrent(mainScreen);
            }
        }
    }

   
    private void initUi() {
        Display display = getDisplay();
        // The splash shows while run() builds the session on a second thread.
        display.setCurrent(get_splashScreen());
        
        // the rest of the start-up runs in run()
        Thread coreThread = new Thread(this);
        coreThread.start();
    }

    /**
     * Returns the display instance.
     * @return the display instance
     */
    public Display getDisplay() {
        // Display.getDisplay returns the same Display for this MIDlet on every call.
        return Display.getDisplay(this);
    }

    
    /**
     * Clears the display, releases the resources and terminates the application.
     */
    public void exitMIDlet() {
        Display display = getDisplay();
        // Order matters here. The screen is cleared, then destroyApp stops streams and shuts the
        // session, then notifyDestroyed ends the MIDlet. The system does not call destroyApp after
        // notifyDestroyed, so the cleanup must happen first.
        display.setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCmd() {
        // Each command is built once and reused. commandAction compares commands by reference, so
        // a second instance would never match.
        if (exitCommand == null) {
            exitCommand = new Command("Exit", "Exit", Command.EXIT, 1);
        }
        return exitCommand;
        
    }

    public Command get_cmdConnect() {
        if (connectCommand == null) {
           
            connectCommand = new Command("Connect",  Command.OK, 1);
        }
        return connectCommand;
        
    }

    public Command get_cmdDisconnect() {
        if (disconnectCommand == null) {
          
            disconnectCommand = new Command("Disconnect", "Disconnect", Command.OK, 1);
        }
        return disconnectCommand;
        
    }
    
    /**
     * Returns an initiliazed instance of aboutCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdAbout() {
        if (aboutCommand == null) {
            // Lower priority numbers are placed first by the device. At 11, About sits after the
            // other main-screen commands.
            aboutCommand = new Command("About", "About product", Command.OK, 11);
        }
        return aboutCommand;
    }
    /**
     * Returns an initiliazed instance of settingsCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdSettings() {
        if (settingsCommand == null) {
            settingsCommand = new Command("Settings", "Settings", Command.OK, 5);
        }
        return settingsCommand;
        
    }

    /**
     * Returns an initiliazed instance of settingsForm component.
     * @return the initialized component instance
     */
    public Form get_formSettings() {
        if (settingsForm == null) {
            // Items read session values only when the form is first built. Later visits show the
            // user's last edits, not values reloaded from the session.
            settingsForm = new Form("Settings", new Item[] { get_textPassword(), get_textPhoneID(), get_textRegKey() });
            settingsForm.addCommand(get_cancelCmd());
            settingsForm.addCommand(get_cmdSave());
            settingsForm.setCommandListener(this);
        }
        return settingsForm;
       
    }

    /**
     * Returns an initiliazed instance of passwordField component.
     * @return the initialized component instance
     */
    public TextField get_textPassword() {
        if (passwordField == null) {
            passwordField = new TextField("Server password", session.password, 120, TextField.PASSWORD);
        }
        return passwordField;
        
    }

    /**
     * Returns an initiliazed instance of phoneIdField component.
     * @return the initialized component instance
     */
    public TextField get_textPhoneID() {
        if (phoneIdField == null) {
            // TextField throws IllegalArgumentException if session.deviceId is longer than 18
            // characters or is not numeric.
            phoneIdField = new TextField("Phone ID", session.deviceId, 18, TextField.NUMERIC);
        }
        return phoneIdField;
        
    }

    /**
     * Returns an initiliazed instance of saveCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdSave() {
        if (saveCommand == null) {
            saveCommand = new Command("Save", "Save", Command.OK, 1);
        }
        return saveCommand;
        
    }

    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cancelCmd() {
        if (cancelCommand == null) {
            // Cancel has EXIT type on the settings and advanced forms, but commandAction treats it
            // only as "return to main screen".
            cancelCommand = new Command("Cancel", "Cancel", Command.EXIT, 1);
        }
        return cancelCommand;
      
    }

    public Command get_cmdNextCam() {
        if (nextCamCommand == null) {

            nextCamCommand = new Command("Next", "Next camera", Command.OK, 3);
        }
        return nextCamCommand;
        
    }

    public Command get_cmdPrevCam() {
        if (prevCamCommand == null) {

            prevCamCommand = new Command("Previous", "Previous camera", Command.OK, 3);
        }
        return prevCamCommand;
        
    }
    
    public Command get_cmdStartRec() {
        if (startRecCommand == null) {
            startRecCommand = new Command("Start", "Start recording", Command.OK, 4);
        }
        return startRecCommand;
        
    }

    public Command get_cmdStopRec() {
        if (stopRecCommand == null) {
            stopRecCommand = new Command("Stop", "Stop recording", Command.OK, 4);
        }
        return stopRecCommand;
        
    }


    /**
     * Returns an initiliazed instance of activateForm component.
     * @return the initialized component instance
     */
    public Form get_formActivate() {
        if (activateForm == null) {
            activateForm = new Form("Activate application", new Item[] { get_textEmail() });
            activateForm.addCommand(get_skipCmd());
            activateForm.addCommand(get_cmdActivate());
            activateForm.setCommandListener(this);
        }
        return activateForm;
        
    }

    /**
     * Returns an initiliazed instance of emailField component.
     * @return the initialized component instance
     */
    public TextField get_textEmail() {
        if (emailField == null) {
            // The address field allows 120 characters. Its initial placeholder is real text, not a
            // hint.
            emailField = new TextField("Before using it, the application must be activated. Upon activation an unique phone ID will be sent to your e-mail address below:", "[enter your e-mail]", 120, TextField.EMAILADDR);
        }
        return emailField;
        
    }

    /**
     * Returns an initiliazed instance of skipCommand component.
     * @return the initialized component instance
     */
    public Command get_skipCmd() {
        if (skipCommand == null) {
            skipCommand = new Command("Skip", Command.EXIT, 1);
        }
        return skipCommand;
        
    }

    /**
     * Returns an initiliazed instance of activateCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdActivate() {
        if (activateCommand == null) {
            activateCommand = new Command("Activate", "Activate", Command.OK, 1);
        }
        return activateCommand;
 
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    public Form get_aboutBox() {
        if (aboutForm == null) {
            aboutForm = new Form("About product", new Item[] { get_aboutText() });
            aboutForm.addCommand(get_backCmd());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
        
    }

    /**
     * Returns an initiliazed instance of aboutText component.
     * @return the initialized component instance
     */
    public StringItem get_aboutText() {
        if (aboutText == null) {
            aboutText = new StringItem("", "\nLive2Phone\nversion 4.05.03\n\n(c) Copyright 2007 Acme Mobile s.r.l.");
            aboutText.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        }
        return aboutText;
        
    }

    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public Command get_backCmd() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
        
    }

    /**
     * Returns an initiliazed instance of menuActivateCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdMenuActivate() {
        if (menuActivateCommand == null) {
            menuActivateCommand = new Command("Activate", "Activate application", Command.OK, 10);
        }
        return menuActivateCommand;
        
    }

    public Command get_cmdStandby() {
        if (standbyCommand == null) {

            standbyCommand = new Command("Standby", "Standby", Command.OK, 2);
        }
        return standbyCommand;
        
    }

    public Command get_cmdExitStandby() {
        if (exitStandbyCommand == null) {

            exitStandbyCommand = new Command("Exit Standby", "Exit Standby", Command.OK, 1);
        }
        return exitStandbyCommand;
        
    }

    /**
     * Returns an initiliazed instance of sitesList component.
     * @return the initialized component instance
     */
    public List get_listSites() {
        if (sitesList == null) {
           
            // The list is filled from session.sites only on first build. Later changes to
            // the queue are not shown.
            sitesList = new List("Change site", List.IMPLICIT, new String[] {  }, new Image[] {  });
            sitesList.setCommandListener(this);
            sitesList.setSelectedFlags(new boolean[] {  });
            sitesList.setSelectCommand(get_cmdSelect());
           
            sitesList.deleteAll();
            for (int i=0;i<session.sites.size();i++) {
                // Every element of sites must be a String, or the cast throws
                // ClassCastException.
                sitesList.append((String) session.sites.elementAt(i), null);
            }

        }
        return sitesList;
        
    }

    /**
     * Returns an initiliazed instance of changeSiteCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdChangeSite() {
        if (changeSiteCommand == null) {
            changeSiteCommand = new Command("Change site", "Change site", Command.OK, 2);
        }
        return changeSiteCommand;
        
    }

    /**
     * Returns an initiliazed instance of selectCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdSelect() {
        if (selectCommand == null) {
            selectCommand = new Command("Select", "Select", Command.OK, 1);
        }
        return selectCommand;
        
    }

    /**
     * Returns an initiliazed instance of regKeyField component.
     * @return the initialized component instance
     */
    public TextField get_textRegKey() {
        if (regKeyField == null) {
            // The initial session.pin must be digits only, no longer than 120 characters, or the
            // constructor throws IllegalArgumentException.
            regKeyField = new TextField("Registration key", session.pin, 120, TextField.PASSWORD | TextField.NUMERIC);
        }
        return regKeyField;
        
    }

    /**
     * Returns an initiliazed instance of advancedForm component.
     * @return the initialized component instance
     */
    public Form get_formAdvancedSettings() {
        if (advancedForm == null) {
            advancedForm = new Form("Advanced Settings", new Item[] { get_textSiteName(), get_choiceShowFrameRate(), get_textFPS(), get_choiceEncodingOptions() });
            advancedForm.addCommand(get_cancelCmd());
            advancedForm.addCommand(get_cmdSave());
            advancedForm.setCommandListener(this);
        }
        return advancedForm;
        
    }

    /**
     * Returns an initiliazed instance of siteNameField component.
     * @return the initialized component instance
     */
    public TextField get_textSiteName() {
        if (siteNameField == null) {
            siteNameField = new TextField("Default site name (optional)", session.defaultSite, 120, TextField.ANY);
        }
        return siteNameField;
        
    }

    /**
     * Returns an initiliazed instance of frameRateChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceShowFrameRate() {
        if (frameRateChoice == null) {
            frameRateChoice = new ChoiceGroup("Show frame rate", ChoiceGroup.MULTIPLE, new String[] { "Show" }, new Image[] { null });
            frameRateChoice.setSelectedFlags(new boolean[] { false });
            // The second call overrides the first, so the stored showFrameRate value decides the
            // initial state. The array length must equal the option count of 1.
            frameRateChoice.setSelectedFlags(new boolean[] { session.showFrameRate });
        }
        return frameRateChoice;
        
    }

    /**
     * Returns an initiliazed instance of fpsField component.
     * @return the initialized component instance
     */
    public TextField get_textFPS() {
        if (fpsField == null) {
            // The field holds at most 2 characters, so requestedFrameRate must print in two characters. 25
            // fits, while 120 gives "120" and the constructor throws IllegalArgumentException.
            fpsField = new TextField("Requested frame rate", session.requestedFrameRate+"", 2, TextField.DECIMAL);
        }
        return fpsField;
        
    }

    /**
     * Returns an initiliazed instance of encodingChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceEncodingOptions() {
        if (encodingChoice == null) {
            encodingChoice = new ChoiceGroup("Device performance", ChoiceGroup.MULTIPLE, new String[] { "Minimal screen size", "Less CPU", "Fit to screen" }, new Image[] { null, null, null });
            encodingChoice.setSelectedFlags(new boolean[] { true, true, true });
            // The session flags override the all-true flags set above. The array length must stay
            // 3 to match the options.
            encodingChoice.setSelectedFlags(new boolean[] { session.lowBandwidth, session.lessCpu, session.fitToScreen });
        }
        return encodingChoice;
        
    }

    /**
     * Returns an initiliazed instance of advancedCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdAdvancedSettings() {
        if (advancedCommand == null) {
            advancedCommand = new Command("Advanced", "Advanced Settings", Command.OK, 9);
        }
        return advancedCommand;
        
    }

    /**
     * Returns an initiliazed instance of splashScreen component.
     * @return the initialized component instance
     */
    public SplashScreen get_splashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setCommandListener(this);
            splashScreen.setFullScreenMode(true);
            splashScreen.setImage(get_splashscreen());
            // 2000 ms timeout. Dismissal is ignored in commandAction because run() decides what
            // follows the splash.
            splashScreen.delayMillis = 2000;
        }
        return splashScreen;
    }

    /**
     * Returns an initiliazed instance of splashImage component.
     * @return the initialized component instance
     */
    public Image get_splashscreen() {
        if (splashImage == null) {
            try {
                // On IOException splashImage stays null, so the splash has no image and each later
                // call tries the load again.
                splashImage = Image.createImage("/com/fenlavia/ars/splash.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return splashImage;
    }

    /**
     * All setup happens in the constructor, so resuming after pauseApp does nothing here.
     */
    public void startApp() {
    }


    /**
     * This method should pause the program. It is called by the system, if the program
     * looses access to some system resource. Program should relinquish the resource if possible.
     */
    public void pauseApp() {
    }

    /**
     * This method cleans up all necessary resources.
     * @param unconditional if true when this method is called, the MIDlet must
     *    cleanup and release all resources.
     */
    public void destroyApp(boolean unconditional) {
        // Streams are stopped before the session is shut down.
        session.stopStreams();
        session.shutdown();
    }
    
    final public void showError(String message) {
        Alert alert = new Alert("Live2Phone",message,null,AlertType.ERROR);
        // FOREVER keeps the error on screen until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        getDisplay().setCurrent(alert);
    }

    public void showStatus(String status){
      try {
        // The NullPointerException is swallowed. Status sent before run() creates mainScreen is
        // dropped, and an NPE raised inside the canvas's showStatus is hidden as well.
        mainScreen.showStatus(status);
      }
       catch (NullPointerException e) {
       }
    }
   
    /**
     * Adding a command already present, or removing one that is absent, has no effect. These
     * command-set methods can therefore be called repeatedly with the same result.
     */
    public final void showIdleCommands () {
        mainScreen.addCommand(get_cmdConnect());
        mainScreen.addCommand(get_cmdSettings());
        mainScreen.addCommand(get_cmdAdvancedSettings());
        mainScreen.removeCommand(get_cmdDisconnect());
        mainScreen.removeCommand(get_cmdChangeSite());
        mainScreen.removeCommand(get_cmdStandby());
        mainScreen.removeCommand(get_cmdNextCam());
        mainScreen.removeCommand(get_cmdPrevCam());
        mainScreen.removeCommand(get_cmdStartRec());
        mainScreen.removeCommand(get_cmdStopRec());
    }
    
    public final void hideIdleCommands() {
        mainScreen.removeCommand(get_cmdConnect());
        mainScreen.removeCommand(get_cmdSettings());
        mainScreen.removeCommand(get_cmdAdvancedSettings());
    }
   
    public final void showConnectedCommands () {
        mainScreen.addCommand(get_cmdDisconnect());
        mainScreen.addCommand(get_cmdChangeSite());
    }
    
    /**
     * Stream commands come off and Exit Standby goes on. showActiveCommands reverses this.
     */
    public final void showStandbyCommands() {
        mainScreen.addCommand(get_cmdExitStandby());
        mainScreen.removeCommand(get_cmdDisconnect());
        mainScreen.removeCommand(get_cmdChangeSite());
        mainScreen.removeCommand(get_cmdStandby());
        mainScreen.removeCommand(get_cmdNextCam());
        mainScreen.removeCommand(get_cmdPrevCam());
        mainScreen.removeCommand(get_cmdStartRec());
        mainScreen.removeCommand(get_cmdStopRec());
    }
    
    /**
     * Start and Stop recording are not added here. showStartRecCommand and showStopRecCommand manage them.
     */
    public final void showActiveCommands () {
        mainScreen.addCommand(get_cmdDisconnect());
        mainScreen.addCommand(get_cmdChangeSite());
        mainScreen.addCommand(get_cmdStandby());
        mainScreen.addCommand(get_cmdNextCam());
        mainScreen.addCommand(get_cmdPrevCam());
        mainScreen.removeCommand(get_cmdExitStandby());
    }
    
    public final void showCameraCommands () {
        mainScreen.addCommand(get_cmdStandby());
        mainScreen.addCommand(get_cmdNextCam());
        mainScreen.addCommand(get_cmdPrevCam());
    }
    
    public void run() {
        // The JAD attribute Relay-Host points the socket URLs at that host, ports unchanged.
        String relayHost = getAppProperty("Relay-Host");
        if (relayHost != null) {
            primaryUrl7800 = atHost(primaryUrl7800, relayHost);
            primaryUrl7801 = atHost(primaryUrl7801, relayHost);
            secondaryUrl7800 = atHost(secondaryUrl7800, relayHost);
            secondaryUrl7801 = atHost(secondaryUrl7801, relayHost);
            urlPort7802 = atHost(urlPort7802, relayHost);
        }
        // Session and main screen are created here on the thread started by initUi, not in the
        // constructor. Until this line runs, session and mainScreen are null, and every form
        // getter reading session fields needs them set.
        session = new StreamController(this);  
        mainScreen = new VideoCanvas(session);
        mainScreen.addCommand(get_exitCmd());
        mainScreen.addCommand(get_cmdConnect());
        mainScreen.addCommand(get_cmdSettings());
        mainScreen.addCommand(get_cmdAdvancedSettings());
        mainScreen.addCommand(get_cmdAbout());
        mainScreen.setCommandListener(this);
        // A false result takes the first-start path below: width-based defaults, then the
        // activation form.
        if (session.loadSettings()) {
            try {
                // Keeps the splash up for about a second before it is replaced. The splash's own
                // 2000 ms timeout is not waited for.
                Thread.sleep(1000);
            }            
            catch (InterruptedException e) {}
            getDisplay().setCurrent(mainScreen);
        }
        else {
            // first start: pick encoding defaults that suit the screen width
            int w = mainScreen.getWidth();
            // Widths up to 128 keep StreamController's defaults and save nothing. At 176,
            // lowBandwidth and lessCpu become false and fitToScreen is left as is. At 240,
            // fitToScreen is also set to true. These three flags are options 0 to 2 of the
            // "Device performance" choice group.
            if (w > 128) {
                session.lowBandwidth = false;
                session.lessCpu = false;
                if (w >= 180) {
                    session.fitToScreen = true;
                }
                session.saveSettings();
            }
            try {
                Thread.sleep(1000);
            }            
            catch (InterruptedException e) {}
            // The activation form is made current first so the FOREVER alert below returns to it
            // once the user dismisses the alert.
            getDisplay().setCurrent(get_formActivate());
            Alert info = new Alert("Important note","The application requires Live2Phone Server to be installed and running on your computer. You can download the server free of charge from:\nwww.server-download.example ",null,AlertType.INFO);
            info.setTimeout(Alert.FOREVER);
            getDisplay().setCurrent(info);
        }
        // The Activate menu entry is added only while session.activated is false. Nothing shown
        // here removes it after activation.
        if (!session.activated) mainScreen.addCommand(get_cmdMenuActivate());
        // The session receives the canvas only after its commands and listener are in place.
        session.video = mainScreen;
    }
    
    /**
     * Returns the socket URL with its host replaced and its port kept.
     */
    private static String atHost(String url, String host) {
        return "socket://" + host + url.substring(url.lastIndexOf(':'));
    }

    /**
     * After either this method or showStopRecCommand, exactly one of the Start and Stop commands is on
     * the main screen.
     */
    public final void showStartRecCommand() {
        mainScreen.addCommand(get_cmdStartRec());
        mainScreen.removeCommand(get_cmdStopRec());
    }
    
    public final void showStopRecCommand() {
        mainScreen.addCommand(get_cmdStopRec());
        mainScreen.removeCommand(get_cmdStartRec());
    }
        
}
