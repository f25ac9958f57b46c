/*
 * Coordinates a live camera viewing session on a MIDP phone: it owns a stream receiver, a command
 * thread and a video canvas, starts and stops them, and passes status text and command-set changes
 * to the midlet. Its own thread runs a keep-alive loop: while in standby it writes KEEPAL to the
 * receiver's writer every 60 seconds, and otherwise it blocks until enterStandby or shutdown
 * notifies it. Settings live in an RMS store as eleven records in a fixed order, which
 * loadSettings creates when missing and saveSettings overwrites in place. Site selection, the
 * periodic relay address refresh and motion alerts are also handled here.
 */
package unnamed;

import com.fenlavia.ars.ArgusMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StreamController extends Thread
{

    public StreamController( ArgusMIDlet mid )
    {
        // The instance initializer has already run at this point, so motionAlarm, sites and the
        // other defaults exist before the helpers are built and before start() launches run().
        midlet = mid;
        connector = new StreamReceiver( this );
        commands = new CommandThread( this );
        video = new VideoCanvas( this );
        // Starts this object's own thread, the keep-alive loop in run(); the receiver, command
        // thread and canvas are only constructed here, not started.
        start();
    }

    public final void setStatus( String status )
    {
        midlet.showStatus( status );
    }

    public final void connect()
    {
        String msg;
        msg = "Connecting...";
        connected = false;
        setStatus( msg );
        midlet.hideIdleCommands();
        // A zero start delay makes the receiver begin at once; reconnect passes a nonzero delay
        // through the same field.
        connector.startDelay = 0;
        connector.start();
    }

    private void reconnect( int delay )
    {
        String msg;
        msg = "Reconnecting...";
        connected = false;
        setStatus( msg );
        connector.startDelay = delay;
        midlet.hideIdleCommands();
        connector.start();
    }

    public final void stopStreams()
    {
        try
        {
            setStatus( "Stop streaming ..." );
            connector.stop();
            setStatus( "Stop command ..." );
            commands.stop();
            setStatus( "Stop video ..." );
            video.stop();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public final void setDeviceId( String id )
    {
        // Trims the input, then drops every '-', so " 12-34-56 " becomes "123456"; a null id
        // throws before anything is stored.
        id = id.trim();
        StringBuffer _id = new StringBuffer();
        for ( int i = 0; i < id.length(); i++ )
        {
            if ( id.charAt( i ) == '-' )
                continue;
            _id.append( id.charAt( i ) );
        }
        deviceId = _id + "";
    }

    public final String getSite()
    {
        // Returns selectedSite unless a site is unset ("##void##") and a non-empty defaultSite
        // exists; for example, selectedSite "##void##" with defaultSite "home" gives "home", but
        // with defaultSite "" it gives "##void##".
        if ( defaultSite == null || defaultSite.length() == 0 || !selectedSite.equals( "##void##" ) )
            return selectedSite;
        else
            return defaultSite;
    }

    public final void showMessage( String msg )
    {
        midlet.showError( msg );
    }

    public final void resumeCommands()
    {
        commands.start();
        midlet.showConnectedCommands();
    }

    public final void startVideo()
    {
        // The frame size is pushed to the canvas even in standby, so it is correct whenever video
        // later starts from requestFrame.
        video.setFrameSize( getFrameWidth(), getFrameHeight() );
        if ( !standby )
        {
            video.start();
            midlet.showCameraCommands();
        }
    }

    public final void sendReport( int lag )
        throws IOException
    {
        // The report pairs the user's requested frame rate with the measured lag supplied by the
        // caller; IOException goes back to the caller.
        commands.sendReport( requestedFrameRate, lag );
    }

    public final void disconnect( String message )
    {
        try
        {
            // Clearing the selection first means getSite falls back to defaultSite after a
            // disconnect.
            selectedSite = "##void##";
            // stopStreams stops the receiver, then commands, then video; an exception in one step
            // skips the later stops and is only printed.
            stopStreams();
            midlet.showIdleCommands();
            setStatus( "Not connected" );
            if ( message != null )
                showMessage( message );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        catch ( Throwable ex )
        {
        }
    }

    public final void requestFrame()
    {
        // A frame request that arrives while in standby is treated as a motion event: sound and
        // vibration, a delayed alarm, and a status message.
        if ( standby )
        {
            playAlert();
            motionAlarm.schedule( motionAlarmDelay );
            midlet.showStatus( "Motion detected" );
        }
        // Standby is left before asking the server for a frame, so run() goes back to waiting
        // instead of sending keep-alives.
        standby = false;
        video.start();
        // Resync is requested before SENDFRAME is written, so the receiver is ready for the frame
        // the server sends in reply.
        connector.requestResync();
        try
        {
            connector.writer.writeString( "SENDFRAME" );
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace();
        }
    }

    public final synchronized void enterStandby()
    {
        // notify wakes run() if it is waiting, so keep-alives start within one loop pass; the
        // method is synchronized because notify requires holding this object's monitor.
        standby = true;
        notify();
        midlet.showStandbyCommands();
        setStatus( "Standby" );
    }

    public final void requestStandby()
    {
        try
        {
            // Video stops locally before the standby command is sent; if sending fails the user is
            // asked to retry, but video stays stopped.
            video.stop();
            commands.standBy();
        }
        catch ( IOException ioe )
        {
            showMessage( "Operation failed. Retry." );
        }
    }

    public final void startStream()
    {
        standby = false;
        midlet.showActiveCommands();
        // While a motion alarm is pending this call only cancels it and does not write STREAM to
        // the server.
        if ( motionAlarm.pending )
        {
            motionAlarm.cancel();
            return;
        }
        try
        {
            connector.writer.writeString( "STREAM" );
        }
        catch ( IOException ioe )
        {
             ioe.printStackTrace();
        }
    }

    public final void refresh()
    {
        requestStandby();
    }

    public final void run()
    {
        // Runs until shutdown clears running; interruptions are swallowed and the loop simply
        // continues.
        for ( ; running; )
        {
            try
            {
                // standby is volatile, so this unlocked read sees the latest value set by other
                // threads.
                if ( standby )
                {
                    try
                    {
                        connector.writer.writeString( "KEEPAL" );
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
                // Sleeps a full minute even in active mode, so a standby entered during the sleep
                // gets its first KEEPAL on the next pass.
                sleep( 60000 );
                if ( !standby )
                {
                    synchronized ( this )
                    {
                        // Loops on the condition so a spurious wakeup or a notify without a state
                        // change keeps the thread waiting.
                        for ( ; !standby && running; )
                            wait();
                    }
                }
            }
            catch ( InterruptedException ex )
            {
            }
        }

    }

    public final Frame takeFrame()
    {
        return connector.takeFrame();
    }

    public final void startRecording()
    {
        try
        {
            commands.startRecording();
        }
        catch ( IOException ioe )
        {
            showMessage( "Operation failed. Retry." );
        }
    }

    public final void stopRecording()
    {
        try
        {
            commands.stopRecording();
        }
        catch ( IOException ioe )
        {
            showMessage( "Operation failed. Retry." );
        }
    }

    public final void nextCamera()
    {
        try
        {
            commands.nextCamera();
        }
        catch ( IOException ioe )
        {
            showMessage( "Operation failed. Retry." );
        }
    }

    public final void previousCamera()
    {
        try
        {
            commands.previousCamera();
        }
        catch ( IOException ioe )
        {
            showMessage( "Operation failed. Retry." );
        }
    }

    public final void saveSettings()
    {
        try
        {
            // Opened with createIfNecessary false, so this only writes to a store that
            // loadSettings has already created; otherwise the exception is printed and nothing is
            // saved.
            settingsStore = RecordStore.openRecordStore( "Settings", false );
            // Record layout: 1 device id, 2 password, 3 default site, 4 to 9 one-byte flags and
            // frame rate, 10 pin, 11 last relay check as decimal text; setRecord requires each id
            // to exist.
            settingsStore.setRecord( 1, deviceId.getBytes(), 0, deviceId.getBytes().length );
            settingsStore.setRecord( 2, password.getBytes(), 0, password.getBytes().length );
            settingsStore.setRecord( 3, defaultSite.getBytes(), 0, defaultSite.getBytes().length );
            byte b[] = new byte[1];
            b[0] = (byte)( showFrameRate ? 1 : 0 );
            settingsStore.setRecord( 4, b, 0, b.length );
            // The frame rate is stored as one byte, so only its low 8 bits survive; for example
            // 300 would be read back as 44.
            b[0] = (byte)requestedFrameRate;
            settingsStore.setRecord( 5, b, 0, b.length );
            b[0] = (byte)( lowBandwidth ? 1 : 0 );
            settingsStore.setRecord( 6, b, 0, b.length );
            b[0] = (byte)( lessCpu ? 1 : 0 );
            settingsStore.setRecord( 7, b, 0, b.length );
            b[0] = (byte)( fitToScreen ? 1 : 0 );
            settingsStore.setRecord( 8, b, 0, b.length );
            b[0] = (byte)( activated ? 1 : 0 );
            settingsStore.setRecord( 9, b, 0, b.length );
            settingsStore.setRecord( 10, pin.getBytes(), 0, pin.getBytes().length );
            // The timestamp is saved as decimal text rather than raw bytes so loadSettings can
            // read it back with Long.parseLong.
            String lastCheckStr = Long.toString( lastRelayCheck );
            settingsStore.setRecord( 11, lastCheckStr.getBytes(), 0, lastCheckStr.getBytes().length );
            settingsStore.closeRecordStore();
        }
        catch ( RecordStoreException e )
        {
            e.printStackTrace();
        }
    }

    public final boolean loadSettings()
    {
        boolean noSettings = false;
        try
        {
            settingsStore = RecordStore.openRecordStore( "Settings", false );

            // An empty record makes getRecord return null, so new String throws
            // NullPointerException and the field keeps its default; after a fresh store is
            // created, pin therefore stays "1234".
            try
            {
                deviceId = new String( settingsStore.getRecord( 1 ) );
            }
            catch ( NullPointerException e )
            {
            }
            try
            {
                password = new String( settingsStore.getRecord( 2 ) );
            }
            catch ( NullPointerException e )
            {
            }
            try
            {
                defaultSite = new String( settingsStore.getRecord( 3 ) );
            }
            catch ( NullPointerException e )
            {
            }
            // The one-byte records have no such guard; an empty record here would throw a
            // NullPointerException that none of the catch clauses handle.
            showFrameRate = settingsStore.getRecord( 4 )[0] == 1;
            requestedFrameRate = settingsStore.getRecord( 5 )[0];
            lowBandwidth = settingsStore.getRecord( 6 )[0] == 1;
            lessCpu = settingsStore.getRecord( 7 )[0] == 1;
            fitToScreen = settingsStore.getRecord( 8 )[0] == 1;
            activated = settingsStore.getRecord( 9 )[0] == 1;
            try
            {
                pin = new String( settingsStore.getRecord( 10 ) );
            }
            catch ( NullPointerException e )
            {
            }
            try
            {
                lastRelayCheck = Long.parseLong( new String( settingsStore.getRecord( 11 ) ) );
            }
            catch ( NullPointerException e )
            {
            }
            settingsStore.closeRecordStore();
        }
        catch ( RecordStoreNotFoundException e )
        {
            try
            {
                // A missing store is created with all eleven records in the order saveSettings
                // expects, since setRecord fails on record ids that were never added.
                settingsStore = RecordStore.openRecordStore( "Settings", true );
                // Device id and password start as empty records, which the next load skips,
                // leaving the field defaults in place.
                settingsStore.addRecord( "".getBytes(), 0, "".getBytes().length );
                settingsStore.addRecord( "".getBytes(), 0, "".getBytes().length );
                settingsStore.addRecord( defaultSite.getBytes(), 0, defaultSite.getBytes().length );
                byte b[] = new byte[1];
                b[0] = (byte)( showFrameRate ? 1 : 0 );
                settingsStore.addRecord( b, 0, b.length );
                b[0] = (byte)requestedFrameRate;
                settingsStore.addRecord( b, 0, b.length );
                b[0] = (byte)( lowBandwidth ? 1 : 0 );
                settingsStore.addRecord( b, 0, b.length );
                b[0] = (byte)( lessCpu ? 1 : 0 );
                settingsStore.addRecord( b, 0, b.length );
                b[0] = (byte)( fitToScreen ? 1 : 0 );
                settingsStore.addRecord( b, 0, b.length );
                b[0] = (byte)( activated ? 1 : 0 );
                settingsStore.addRecord( b, 0, b.length );
                // Pin and last relay check also start empty, so the first relay check after
                // installation always runs because lastRelayCheck stays 0.
                settingsStore.addRecord( "".getBytes(), 0, "".getBytes().length );
                settingsStore.addRecord( "".getBytes(), 0, "".getBytes().length );
                settingsStore.closeRecordStore();
            }
            catch ( RecordStoreException e1 )
            {
                e1.printStackTrace();
            }
            // Reporting no settings only when the store was missing; a store that exists but fails
            // to read still returns true.
            noSettings = true;
        }
        catch ( RecordStoreException e )
        {
            e.printStackTrace();
        }
        if ( !noSettings )
            return true;
        else
            return false;
    }

    public final void activate( String email )
    {
        // Activation runs on its own thread and reports back through showActivationSuccess or
        // showActivationError.
        new ActivationThread( this, email ).start();
    }

    private void playAlert()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( "alert.wav" );
            if ( alertPlayer != null )
                alertPlayer.close();
            alertPlayer = Manager.createPlayer( in, "audio/X-wav" );
            alertPlayer.start();
            midlet.getDisplay().vibrate( 1000 );
        }
        catch ( Exception ex )
        {
            try
            {
                // If the WAV cannot be played, the fallback is a one-second MMAPI tone at volume
                // 100, plus the same one-second vibration.
                Manager.playTone( 62, 1000, 100 );
                midlet.getDisplay().vibrate( 1000 );
            }
            catch ( Exception me1 )
            {
            }
        }
    }

    public final synchronized void shutdown()
    {
        running = false;
        notify();
    }

    public final void showActivationSuccess()
    {
        Alert al = new Alert( "Live2Phone",
            "Activation successfull. Please check your e-mail and enter the received 'phone ID' in the corresponding field on the next screen.",
            null, AlertType.INFO );
        al.setTimeout( Alert.FOREVER );
        // After the alert is dismissed the display moves to the settings form, where the received
        // ID is entered.
        midlet.getDisplay().setCurrent( al, midlet.get_formSettings() );
        // activated is only updated in memory here; it persists when saveSettings is next called.
        activated = true;
    }

    public final void showActivationError( String error )
    {
        Alert al = new Alert( "Live2Phone", error, null, AlertType.ERROR );
        al.setTimeout( Alert.FOREVER );
        midlet.getDisplay().setCurrent( al, midlet.get_formActivate() );
        activated = false;
    }

    public final int getFrameWidth()
    {
        // Low bandwidth selects 128x96 frames, otherwise 176x144; startVideo passes these sizes to
        // the canvas.
        if ( lowBandwidth )
            return 128;
        else
            return 176;
    }

    public final int getFrameHeight()
    {
        if ( lowBandwidth )
            return 96;
        else
            return 144;
    }

    public final void clearSites()
    {
        sites.removeAllElements();
    }

    public final void addSite( String s )
    {
        sites.addElement( s );
    }

    public final void changeSite( String site )
    {
        // Choosing the already selected site does nothing, so the session is not dropped
        // needlessly.
        if ( selectedSite.equals( site ) )
            return;
        disconnect( null );
        // disconnect resets selectedSite to "##void##", so the new site must be assigned after it,
        // before reconnecting with a 2000 delay.
        selectedSite = site;
        reconnect( 2000 );
    }

    // Refreshes the relay host/port configuration at most once every 30 days.
    public final void checkRelayConfig()
    {
        try
        {
            // 86400000 ms is one day, so the limit is 30 days; lastRelayCheck starts at 0, so the
            // first call in a process with no stored time always fetches.
            if ( System.currentTimeMillis() - lastRelayCheck < 86400000L * 30L )
            {
                return;
            }
            StreamConnection c = null;
            InputStream is = null;

            StringBuffer url = new StringBuffer();
            try
            {
                c = (StreamConnection) Connector.open( "http://www.relay-config.example/ars/config/relay/std_45.html" );
                is = c.openInputStream();
                int ch;
                while ((ch = is.read()) != -1)
                {
                    url.append((char)ch);
                }
            }
            catch ( Exception e )
            {
                if ( is != null )
                    is.close();
                if ( c != null )
                    c.close();
                return;
            }
            is.close();
            c.close();
            String urlStr = url.toString();
            int pipenPos = urlStr.indexOf( '|' );
            int pos1 = urlStr.indexOf( '#' );
            // The port colons are searched from the '#' onward so that any colon inside the host
            // part is not taken as a separator.
            int pos2 = urlStr.indexOf( ':', pos1 );
            int pos3 = urlStr.indexOf( ':', pos2 + 1 );
            int pos4 = urlStr.indexOf( ';' );
            if ( pos1 != -1 && pipenPos != -1 && pos2 != -1 && pos4 != -1 )
            {
                String host1 = urlStr.substring( 0, pipenPos );
                String host2 = urlStr.substring( pipenPos + 1, pos1 );
                String service7800 = urlStr.substring( pos1 + 1, pos2 );
                String service7801 = urlStr.substring( pos2 + 1, pos3 );
                String service7802 = urlStr.substring( pos3 + 1, pos4 );
                ArgusMIDlet.primaryUrl7800 = "socket://" + host1 + ":" + service7800;
                ArgusMIDlet.primaryUrl7801 = "socket://" + host1 + ":" + service7801;
                ArgusMIDlet.secondaryUrl7800 = "socket://" + host2 + ":" + service7800;
                ArgusMIDlet.secondaryUrl7801 = "socket://" + host2 + ":" + service7801;
                ArgusMIDlet.urlPort7802 = "socket://" + host1 + ":" + service7802;
                // The check time is updated and saved only after a body that parses, which starts
                // the next 30-day wait.
                lastRelayCheck = System.currentTimeMillis();
                saveSettings();
            }

        }
        catch ( Exception e )
        {
        }
    }

    public final void showStopRecCommand()
    {
        midlet.showStopRecCommand();
    }

    public final void showStartRecCommand()
    {
        midlet.showStartRecCommand();
    }

    private StreamReceiver connector;
    private CommandThread commands;
    public VideoCanvas video;
    private ArgusMIDlet midlet;
    public boolean active;
    public String deviceId;
    public String password;
    public String pin;
    private String selectedSite;
    public String defaultSite;
    public int requestedFrameRate;
    private int motionAlarmDelay;
    public volatile boolean standby;
    private DelayedTrigger motionAlarm;
    private Player alertPlayer;
    private boolean running;
    private RecordStore settingsStore;
    public boolean activated;
    public boolean showFrameRate;
    public boolean lowBandwidth;
    public boolean lessCpu;
    public boolean fitToScreen;
    public Vector sites;
    /**
     * Static, so every instance shares one last-check time; it is loaded from record 11 and
     * compared with System.currentTimeMillis.
     */
    private static long lastRelayCheck;
    public boolean connected;
    {
        // These defaults stay in force whenever loadSettings finds an empty record or a new store:
        // pin "1234", low bandwidth, less CPU, and no site selected.
        active = false;
        deviceId = "";
        password = "";
        pin = "1234";
        selectedSite = "##void##";
        defaultSite = "";
        requestedFrameRate = 0;
        // Passed to motionAlarm.schedule each time a frame request ends standby.
        motionAlarmDelay = 10;
        standby = false;
        motionAlarm = new DelayedTrigger( this );
        running = true;
        settingsStore = null;
        activated = false;
        showFrameRate = false;
        lowBandwidth = true;
        lessCpu = true;
        fitToScreen = false;
        sites = new Vector();
        connected = false;
    }

}
