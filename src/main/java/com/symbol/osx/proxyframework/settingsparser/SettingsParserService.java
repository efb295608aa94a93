/*
 * Handles START_PARSING intents by reading an XML file of <key> elements and applying each one to
 * the device. A key can be a global, secure or per-user system setting, one of a fixed set of
 * named operations, or an intent to fire. Secure settings and the named operations go through an
 * ISettingsService binder, which onCreate binds and onHandleIntent waits for before doing any
 * work. While a static results stream is open, every DEBUG_LOG message is appended to a results
 * file beside the input, so parsing and logging share that state. After a parse, the input file is
 * deleted, the settings activities are closed and a PARSE_COMPLETE broadcast is sent.
 */
package com.symbol.osx.proxyframework.settingsparser;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.UserInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.symbol.osx.mxaddonservice.MxAddonServiceManager;
import com.symbol.osx.proxyframework.ISettingsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the proxySettings.xml file named in the received intent, applies
 * the settings it contains to the system, and writes its log messages to
 * the proxySettingsResults.xml file
 */
public class SettingsParserService extends IntentService {

	/**
	 * Input settings file for the parse in progress. It is static, is set by startParse, and is
	 * cleared to null at the end of each parse after the file itself has been deleted.
	 */
	private static File xmlProxySettings = null;
	/**
	 * Results file written beside the input. It is null when the file could not be opened, and
	 * once a parse has finished.
	 */
	private static File xmlProxySettingsResults  = null;
	/**
	 * Stream over the input file. It is handed to the pull parser and closed in startParse's
	 * finally block.
	 */
	private static FileInputStream xmlInputStream = null;
	/**
	 * Append stream to the results file. DEBUG_LOG writes every message here while it is non-null,
	 * so setting it to null is what stops messages from reaching the results file.
	 */
	private static FileOutputStream xmlOutputStream = null;
	/**
	 * Binder proxy to the settings service. It is static and is published under sServiceMutex by
	 * the connection callback. onHandleIntent blocks until it is non-null, and the parse code then
	 * calls it without further null checks.
	 */
	private static ISettingsService mService = null;
	/**
	 * Gates VERBOSE, DEBUG and INFO output to logcat in DEBUG_LOG, while WARNING and ERROR are
	 * logged regardless. It has no effect on what is written to the results file.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Monitor shared by waitServices and onServiceConnected. The worker thread waits on it until
	 * the connection callback stores mService and calls notifyAll.
	 */
	private static Object sServiceMutex = new Object();
	/**
	 * Tag given to the partial wake lock created in onCreate.
	 */
	private static String WAKE_LOCK_NAME = "SettingsParserLock"; 
	
	/**
	 * Fetched again for each system setting so that the value can be written once for every user
	 * on the device.
	 */
	UserManager mUserManager  = null;
	
	/**
	 * Severity passed to DEBUG_LOG. Each value maps to one Log method, and only WARNING and ERROR
	 * bypass the DEBUG flag.
	 */
	private enum DebugLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }
	/**
	 * Validates true/false text by upper-casing the trimmed text and calling valueOf. 'True' or
	 * 'false' pass, while 'yes', '1' or an empty string throw IllegalArgumentException, which each
	 * caller handles itself.
	 */
	private enum StringBoolean { FALSE, TRUE }
	/**
	 * Operation names accepted as the text of a key whose type is proxysetting. The text is
	 * upper-cased before valueOf, so 'setTime' selects SETTIME and an unknown name skips that key.
	 */
	private enum KeyNames { SCREENBRIGHTNESS, 
		                    WINDOWANIMATIONSCALE, 
		                    TRANSITIONANIMATIONSCALE, 
		                    ANIMATORDURATIONSCALE, 
		                    SETWIRELESSLOCATIONPROVIDER, 
		                    SETSATELLITELOCATIONPROVIDER,
		                    CLEARSCREENLOCK,
		                    SCREENLOCKPASSWORD,
		                    SETACTIVEADMIN,
		                    REMOVEACTIVEADMIN,
		                    CLEARSHORTCUTKEY,
		                    SETSHORTCUTKEY,
		                    FORCEAPPSTOP,
		                    CLEARAPPDATA,
		                    MOVEAPPSDCARD,
		                    MOUNTSDCARD,
		                    UNMOUNTSDCARD,
		                    ERASESDCARD,
		                    SETCURRENTLOCALE,
		                    SETTIME,
		                    SETTIMEZONE,		                    
                            WIFIPROXYSETTINGS
		                   }
	/**
	 * Values accepted for the single attribute of a <key> tag. They are matched case-insensitively
	 * through toUpperCase, so type="globalsetting" selects GLOBALSETTING.
	 */
	private enum KeyTypes { SECURESETTING, SYSTEMSETTING, PROXYSETTING, INTENT, GLOBALSETTING }
	
	/**
	 * Add-on service used only for the three browser secure settings. It is fetched by name in
	 * onCreate and null-checked before each use.
	 */
	private MxAddonServiceManager mxAddon = null;
	/**
	 * Held from onCreate to onDestroy so that the CPU keeps running while queued intents are
	 * parsed.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Result of bindService. unbindServices calls unbindService only when this is true.
	 */
	private boolean mBound = false;

	/**
	 * The string names the IntentService worker thread on which onHandleIntent runs.
	 */
	public SettingsParserService() {		
		super("SettingsParserService");
	}

	/**
	 * Sets up everything the parse relies on before the first intent is handled: foreground state,
	 * a partial wake lock, the add-on service and the binding to the settings service. The binding
	 * completes asynchronously, which is why onHandleIntent waits on it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		startForeground(0, null);
		
        // A partial wake lock keeps the CPU awake even if the screen turns off. It is created only
        // when the power service is available, and onDestroy releases it only if it exists.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
            mWakeLock.acquire(); // wake lock released in onDestroy()
        }
		
		// Looked up by its registered service name. It may be null, and the secure-setting branch
		// handles that by skipping the browser calls.
		mxAddon = (MxAddonServiceManager)getSystemService("mxaddonservice");
		
		// connect to the settings service, used to apply settings and to close the settings activities when parse is done
		bindServices();		
	}

	/**
	 * Drops the binding and clears the static mService first, then releases the wake lock and ends
	 * foreground state. The closing log line goes only to logcat, and only when DEBUG is set,
	 * because the results stream is already null by this point.
	 */
	@Override
	public void onDestroy() {
		unbindServices();		
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		stopForeground(false);
		super.onDestroy();
		DEBUG_LOG(DebugLevel.INFO, "onDestroy ");
	}
	
	/**
	 * Blocks the worker thread until onServiceConnected has stored a non-null mService. The while
	 * loop re-checks the condition after every wake-up. An interrupt is swallowed so the wait
	 * simply resumes, and there is no timeout.
	 */
	void waitServices() {
		synchronized (sServiceMutex) {
			while (mService == null) {
				try {
					sServiceMutex.wait();
				} catch (InterruptedException ignore) {									
				}
			}
		}
	}
	
	/**
	 * Binds with an intent whose action is the ISettingsService interface name, and only when no
	 * proxy is held yet, because mService is static. BIND_AUTO_CREATE starts the settings service
	 * if needed, and the proxy arrives later through mServiceConnection.
	 */
	private void bindServices() {					
		if (mService == null) 
			mBound = bindService (new Intent(ISettingsService.class.getName()), mServiceConnection, Context.BIND_AUTO_CREATE);		
	}
	
	/**
	 * Clearing mService after unbinding means that a later instance of this service binds afresh
	 * in bindServices instead of reusing the old proxy.
	 */
	private void unbindServices() {
		if (mBound) {			
			unbindService (mServiceConnection);			
			mService = null;
		}
	}
	
	/**
	 * Bridges the asynchronous bind to the waiting worker thread. The connection callback runs on
	 * the main thread, converts the binder into an ISettingsService proxy and wakes waitServices.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (sServiceMutex) {
				mService = ISettingsService.Stub.asInterface(service);				
				// Called inside the synchronized block, as Object.notifyAll requires holding the
				// monitor. notifyAll releases every thread parked in waitServices.
				sServiceMutex.notifyAll();
			}			
		}

		// Drops the proxy, so the next call to waitServices blocks until onServiceConnected
		// supplies a new one.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;			
		}
	};
	
	/**
	 * Tells listeners that a parse run has ended, with the boolean extra as its status. startParse
	 * passes true once the input file existed and was writable, whatever happened to individual
	 * keys.
	 */
	private void broadcastParseComplete(boolean status) {
		DEBUG_LOG(DebugLevel.DEBUG, "broadcastParseComplete: sending intent [" + status + "]");
		Intent intent = new Intent("com.symbol.osx.proxyframework.settingsparser.PARSE_COMPLETE");
		intent.putExtra("com.symbol.osx.proxyframework.settingsparser.STATUS", status);
		sendBroadcast(intent);		
	}

	/**
	 * IntentService calls this on its worker thread, one intent at a time. The settings-service
	 * wait comes first, so even an intent that is rejected below blocks until the binding is up.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		DEBUG_LOG(DebugLevel.VERBOSE, "onHandleIntent: Received " + intent);
				
		waitServices(); // wait on the settings service connection
		
		final String action = intent.getAction();
        // Only START_PARSING is handled. A null action, a missing extras bundle or a missing
        // FILEPATH string is logged as an error and the intent is dropped without any broadcast.
        if (action == null) { 
            DEBUG_LOG(DebugLevel.ERROR, "Did not get action from intent");
            return;                
        } 
        else if ("com.symbol.osx.proxyframework.settingsparser.START_PARSING".equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                DEBUG_LOG(DebugLevel.ERROR, "Did not get bundle from intent");
                return;
            }    
            final String filePath = bundle.getString("com.symbol.osx.proxyframework.settingsparser.FILEPATH");
            if (filePath == null) {
                DEBUG_LOG(DebugLevel.ERROR, "Did not get path of file to parse from intent");
                return;
            }            
            // The path names the settings XML, and its directory also receives the results file.
            startParse(filePath);
        }
        else {
            DEBUG_LOG(DebugLevel.ERROR, "ERROR: unknown intent action: " + action);
            return;
        }
    }
		
	/**
	 * Runs one parse from start to finish: checks the input file, opens a fresh results file
	 * beside it, parses, then cleans up. If the file is missing or not writable, nothing further
	 * happens, not even a broadcast. Once both checks pass, the finally block closes the streams,
	 * closes the settings activities, deletes the input and broadcasts completion.
	 */
	private void startParse(final String xmlFileName){
		final String xmlResultsFileName;
		
		//
		// Check for existence of the xml settings file
		//
		xmlProxySettings = new File(xmlFileName);
		if (xmlProxySettings.exists())
		{
			//
			// Is it writeable?
			//
			if (xmlProxySettings.canWrite())
			{
				// The results file goes in the input's directory. For
				// "/data/cfg/proxySettings.xml", lastIndexOf('/') is 9, the folder is "/data/cfg"
				// and the results path becomes "/data/cfg/proxySettingsResults.xml". The path must
				// contain a '/', since substring(0, -1) would throw.
				final int lastSeparator = xmlFileName.lastIndexOf('/');
				final String folderName = xmlFileName.substring(0, lastSeparator);

				xmlResultsFileName = folderName.concat("/" + "proxySettingsResults.xml");
				xmlProxySettingsResults = new File(xmlResultsFileName);			

				//
				// Open a stream for writing errors to the result file
				//
				try {
					// Results from an earlier run are deleted first, so the append-mode stream
					// below starts from an empty file.
					if (xmlProxySettingsResults.exists()){
						xmlProxySettingsResults.delete();
					}
					xmlOutputStream = new FileOutputStream(xmlProxySettingsResults, true);
					
					// Mode 0666 grants read and write to owner, group and others, so processes
					// other than this one can read the results.
					FileUtils.setPermissions(xmlProxySettingsResults.getAbsolutePath(), 0666, -1, -1);
					// This header line is the first entry in every results file that opens, and
					// DEBUG_LOG messages follow it one per line.
					String fileString = "<ProxySettingsXML>proxySettings.xml is successfully verified</ProxySettingsXML>";
					xmlOutputStream.write(fileString.getBytes());
					xmlOutputStream.write("\n".getBytes());
				}
				catch (IOException exception){
					DEBUG_LOG(DebugLevel.ERROR, "onHandleIntent: Unable to open File OutputStream :" + exception.toString());
					// On failure the results file is abandoned. If the stream was created before
					// the error, it is closed here so its file descriptor is released.
					xmlProxySettingsResults = null;
					if (xmlOutputStream != null) {
						try {
							xmlOutputStream.close();
						}
						catch (IOException ignore) {
						}
					}
					xmlOutputStream = null;	// closed above; later messages go to the log only
				}

				try {
					// FileInputStream either returns an open stream or throws
					// FileNotFoundException. The catch below logs that exception, and control then
					// goes straight to cleanup.
					xmlInputStream = new FileInputStream(xmlProxySettings);
					if (xmlInputStream != null) { 
						processXMLSettingsStream(xmlInputStream);
					}
					else {
						DEBUG_LOG(DebugLevel.ERROR, "onHandleIntent: Unable to open File InputStream");
					}
				}
				catch(FileNotFoundException notFound) {
					// A file removed between the exists check and this open lands here. The
					// cleanup below still runs and still broadcasts true.
					DEBUG_LOG(DebugLevel.ERROR, "onHandleIntent: File Not Found Exception");
				}
				finally {
					// Both streams are closed here whatever the parser did, including an early
					// return from processXMLSettingsStream. Once xmlOutputStream is null,
					// DEBUG_LOG stops writing to the results file, so later messages reach logcat
					// only.
					if (xmlInputStream != null) {
						try {
							xmlInputStream.close();
						}
						catch (IOException exception){
							DEBUG_LOG(DebugLevel.ERROR, "onHandleIntent: xmlInputStream close IO Exception");
						}
					} //endif xmlInputStream
					if (xmlOutputStream != null) {
						try {
							xmlOutputStream.close();
						}
						catch (IOException exception){
							DEBUG_LOG(DebugLevel.ERROR, "onHandleIntent: xmlOutputStream close IO Exception");
						}										
						finally {
							xmlOutputStream = null;
						}
					} //endif xmlOutputStream

					try
					{
						// close the settings activities now that parsing is done
						mService.closeSettingsActivities();
					}
					catch(RemoteException exception){
						DEBUG_LOG(DebugLevel.ERROR, "onHandleIntent: Remote Exception");
					}
					
					// The input file is deleted after every parse that got this far, even one
					// stopped early by a malformed key, so a repeated intent for the same path
					// finds no file and does nothing. The static file references are then cleared
					// for the next intent.
					xmlProxySettings.delete();
					xmlProxySettings = null;
					xmlProxySettingsResults = null;
					broadcastParseComplete(true);
				} //endfinally
			} //endif File.canWrite
			else
			{
				// These rejections are logged at VERBOSE, which with DEBUG false reaches neither
				// logcat nor a results file. The caller therefore gets no broadcast and no visible
				// error.
				DEBUG_LOG(DebugLevel.VERBOSE, "onHandleIntent: ProxySettings.xml not writeable");
			}
		} //endif File.exists
		else
		{
			DEBUG_LOG(DebugLevel.VERBOSE, "ERROR: file [" + xmlFileName + "] doesn't exist");
		}
	}
	
	/**
	 * Walks the pull-parser events and applies each <key> element in document order. Each key is
	 * expected as <key type="T">NAME<value>V</value></key>, and a few operations take a second
	 * <value>. The handler for each type pulls its own events with parser.next() and checks each
	 * expected tag in turn. A structural or remote error usually returns from the whole method,
	 * leaving later keys unapplied, while an unrecognised type, name or boolean usually skips only
	 * that key.
	 */
	private void processXMLSettingsStream (FileInputStream inputStream) {
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();		
			// With namespace awareness on, getName returns the local name, so the comparisons with
			// "key" and "value" ignore any prefix.
			factory.setNamespaceAware(true);			
			final XmlPullParser parser = factory.newPullParser();			
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();			
			// Outer scan. Every event is visited, and only a START_TAG named key enters the
			// handling below; other elements, such as a root wrapper, are passed over.
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				if(eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("key")){
						// Inner loop for one key, whose body normally runs once. After a handler
						// finishes, the next() at the end of the loop usually lands on whitespace
						// text or another non-start event. Such an event has an attribute count of
						// -1, so the count check breaks out. The loop also ends directly when the
						// event reached is the </key> tag.
						while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
							int attCount = parser.getAttributeCount();
							DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Key Attribute count: " + attCount);
							// Exactly one attribute is required, and only its value is read; its
							// name is not checked. So type="systemsetting" and
							// kind="systemsetting" are handled alike.
							if ( attCount == 1 ) {
								String keyText = parser.getAttributeValue(0);
								keyText = keyText.trim();
								DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Key Attribute: " + keyText);
								KeyTypes keyTypeID = null;
								try {
									// toUpperCase makes the type case-insensitive, so
									// "SecureSetting" becomes SECURESETTING.
									keyTypeID = KeyTypes.valueOf(keyText.toUpperCase());
								}
								catch(IllegalArgumentException e) {
									DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: KeyType unresolved (Illegal Argument Exception)");
									// Advance past StartTag and attributes, to EndTag
									while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
										eventType = parser.next();
									} // end advance to end key tag
									break; //Advance to the next Key Tag and key result
								} // end Illegal Argument Exception
								
								//Switch based on Key Type value
								switch(keyTypeID) {
								
								/* ****************************************************************** */    
								/* ****************************************************************** */
									
								case GLOBALSETTING:
									//
									// Handle Global Settings elements (e.g.<key type = "globalsetting">)
									//
									String globalSettingsKey = null;
									// The key text is a Settings.Global name, and the <value> text
									// is stored as a string through this app's content resolver,
									// without the settings service. The expected events are read
									// in order: TEXT name, <value>, TEXT value, </value>. Any
									// mismatch logs an error and ends all parsing.
									String globalSettingsValue = null;
									
									//
									// <Key Tag> value looks good, get <key> text value containing the Global Setting variable name
									//
									if((eventType = parser.next()) == XmlPullParser.TEXT) {
										// Trimming removes layout whitespace, which the parser
										// reports as part of the same TEXT event as the name.
										globalSettingsKey = parser.getText().trim();
										
										
										//
										// handle the <value> tag
										//
										if ( (eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ) {
											//
											// get the <value> text which corresponds to what the Global Setting is going to be
											//
											if ( (eventType = parser.next()) == XmlPullParser.TEXT ){
												globalSettingsValue = parser.getText().trim();
												
												//
												// Try to set the Global variable & validate that the operation succeeded
												//
												Boolean succ =
														Settings.Global.putString(getContentResolver(), globalSettingsKey, globalSettingsValue);
												
												//
												// Special handling for popular settings; AirPlane Mode
												//
												if (globalSettingsKey.equals("airplane_mode_on")){
													
													// For airplane_mode_on, the stored value is followed
													// by ACTION_AIRPLANE_MODE_CHANGED with a boolean
													// state extra. Any value other than "0" counts as
													// enabled, so "1" and "2" both give state true, and
													// "0" gives false.
													boolean isEnabled = !(globalSettingsValue.equals("0"));
													
													// 
													// Post an intent to reload
													// 
								                    final Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
								                    // FLAG_RECEIVER_REPLACE_PENDING lets this broadcast
								                    // replace a matching one still waiting for delivery,
								                    // so rapid changes collapse into the latest state.
								                    intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
								                    intent.putExtra("state", isEnabled);
								                    sendBroadcast(intent);
												}
												
												
												// succ is boxed from putString's boolean result and
												// is only logged. A false result does not stop the
												// parse.
												DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Global Setting [" + globalSettingsKey + "]" + " to value [" + globalSettingsValue + "]" + " result = " +  succ.toString());
												
												
												//
												// Handle the <value> close tag
												//
												if ((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
													// valid Global Setting Value <value> tag syntax.
												}
												else {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Global Setting unable to parse expected <value> END_TAG");
													return;
												}
											}
											else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Global Setting unable to parse expected <value> tag TEXT");
												return;											
											}
										}
										else {
											DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Global Setting unable to parse expected <value> START_TAG");
											return;										
										} // end <value> handler
									}
									else {
										DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Global Setting unable to parse expected <key> tag TEXT");
										return;
									} // end handle of <key> tag
									break;
									
								// Secure settings follow the same four-event pattern as global
								// ones, but the write goes through the settings service's
								// securePutString. Three browser keys are also pushed to the
								// add-on service, and the browser package is then force-stopped.
								case SECURESETTING:
									//
									// Handle Secure Settings elements (e.g.<key type = "securesetting">)
									//
									String secureSettingsKey = null;
									String secureSettingsValue = null;
									
									//
									// <Key Tag> value looks good, get <key> text value containing the Secure Setting variable name
									//
									if((eventType = parser.next()) == XmlPullParser.TEXT) {
										secureSettingsKey = parser.getText().trim();
										
										
										//
										// handle the <value> tag
										//
										if ( (eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ) {
											//
											// get the <value> text which corresponds to what the Secure Setting is going to be
											//
											if ( (eventType = parser.next()) == XmlPullParser.TEXT ){
												secureSettingsValue = parser.getText().trim();
												
												//
												// Try to set the Secure variable & validate that the operation succeeded
												//
												try {
													
													// A RemoteException from any service call in this
													// block, or a NumberFormatException from the browser
													// boolean parsing, ends the whole parse. In the
													// second case the secure value itself has already
													// been written, because securePutString runs before
													// the parsing.
													Boolean succ = mService.securePutString(secureSettingsKey, secureSettingsValue);
													
													//
													// Special handling for the browser settings
													//    -- HomePage
													//    -- SaveFormData
													//    -- RememberPasswords
													//
													if (secureSettingsKey.equals("browser_home_page"))
													{
														// When the add-on service is missing, the browser
														// setters are skipped, but the secure value is still
														// written and the browser is still force-stopped
														// below.
														if (mxAddon != null) {
															if (!mxAddon.setHomePage(secureSettingsValue))
															DEBUG_LOG(DebugLevel.VERBOSE, "Error Setting HomePage " + secureSettingsValue);
														}
													}
													else if (secureSettingsKey.equals("browser_save_form_data")) // a boolean value
													{
														if (mxAddon != null) {

														    // Only the integer 1 enables the option. "1" gives
														    // true, "0" or "2" give false, and text such as
														    // "true" throws NumberFormatException, which the
														    // catch below turns into an end of parsing.
														    boolean isFormDataEnabled = (1 == Integer.parseInt(secureSettingsValue));       										
												        	if (!mxAddon.setSaveFormData(isFormDataEnabled))
												        		DEBUG_LOG(DebugLevel.VERBOSE, "Error Setting Save form data: " + secureSettingsValue);												        	
														}
													}
													else if (secureSettingsKey.equals("browser_remember_passwords")) // a boolean value
													{
														if (mxAddon != null) {
													        // Uses the same integer rule as save-form-data, so
													        // exactly 1 means enabled.
													        boolean isPasswordsEnabled = (1 == Integer.parseInt(secureSettingsValue));
												        	if (!mxAddon.setRememberPasswords(isPasswordsEnabled))
												        		DEBUG_LOG(DebugLevel.VERBOSE, "Error Setting Remember passwords: " + secureSettingsValue);												        															        
														}
													}
													
													// The browser is force-stopped after any of the
													// three browser keys, whether or not the add-on call
													// succeeded, so it starts again with the new values.
													if ((secureSettingsKey.equals("browser_remember_passwords")) ||
														(secureSettingsKey.equals("browser_save_form_data")) ||
														(secureSettingsKey.equals("browser_home_page"))) {
														mService.forceStopPackage("com.android.browser"); // restart browser to see change											        	
													}										
																																					
													DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Secure Setting [" + secureSettingsKey + "]" + " to value [" + secureSettingsValue + "]" + " result = " +  succ.toString());
												}
												catch(RemoteException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Secure Setting Remote Exception");
													return;
												}
												catch(NumberFormatException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Secure Setting Number Format Exception");
													return;
												}
												
												//
												// Handle the <value> close tag
												//
												if ((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
													// valid Secure Setting Value <value> tag syntax.
												}
												else {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Secure Setting unable to parse expected <value> END_TAG");
													return;
												}
											}
											else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Secure Setting unable to parse expected <value> tag TEXT");
												return;											
											}
										}
										else {
											DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Secure Setting unable to parse expected <value> START_TAG");
											return;										
										} // end <value> handler
									}
									else {
										DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Secure Setting unable to parse expected <key> tag TEXT");
										return;
									} // end handle of <key> tag
									break;	
								// Uses the same four-event pattern as the other setting types, but
								// the value is written once for each user returned by the user
								// manager rather than once overall.
								case SYSTEMSETTING:
									//
									// Handle System Settings elements (e.g.<key type = "systemsetting">)
									//
									String systemSettingsKey = null;
									String systemSettingsValue = null;
									
									//
									// <Key Tag> value looks good, get <key> text value containing the System Setting variable name
									//
									if((eventType = parser.next()) == XmlPullParser.TEXT) {
										systemSettingsKey = parser.getText().trim();
										
										
										//
										// handle the <value> tag
										//
										if ( (eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ) {
											//
											// get the <value> text which corresponds to what the System Setting is going to be
											//
											if ( (eventType = parser.next()) == XmlPullParser.TEXT ){
												systemSettingsValue = parser.getText().trim();
												
												//
												// Try to set the System variable & validate that the operation succeeded
												//
	
												// Must call Settings.System.putStringForUser once for each present user
												
												Boolean succ = false;
												// When the user manager or its user list is null,
												// nothing is written and succ stays false, which is
												// what gets logged.
												mUserManager  = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
												if (mUserManager != null) {
										
													mUserManager.getUserCount();
													List<UserInfo> users = mUserManager.getUsers();
													if (users != null) 
														for (UserInfo userInfo : users) {
															// succ is overwritten on each pass, so the logged
															// result is that of the last user in the list. With
															// two users, a failure for the first and success for
															// the second logs true.
															succ = Settings.System.putStringForUser(getContentResolver(),
																	   systemSettingsKey, systemSettingsValue, userInfo.id);
														}
												} // end if not null UserManager Service
												
												DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: System Setting [" + systemSettingsKey + "]" + " to value [" + systemSettingsValue + "]" + " result = " +  succ.toString());
												
												//
												// Handle the <value> close tag
												//
												if ((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
													// valid System Setting Value <value> tag syntax.
												}
												else {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Systen Setting unable to parse expected <value> END_TAG");
													return;
												}
											}
											else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: System Setting unable to parse expected <value> tag TEXT");
												return;											
											}
										}
										else {
											DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: System Setting unable to parse expected <value> START_TAG");
											return;										
										} // end <value> handler
									}
									else {
										DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: System Setting unable to parse expected <key> tag TEXT");
										return;
									} // end handle of <key> tag
									break;						
									
		/* ****************************************************************** */    
		/* ****************************************************************** */
								case PROXYSETTING:							

									// The text after <key> names a KeyNames operation, and each
									// operation reads its own <value> elements. A non-text event
									// here skips the operation switch entirely and leaves the type
									// switch with no error message.
									eventType = parser.next(); 
									if (eventType == XmlPullParser.TEXT) {
										final String keyNameText = parser.getText().trim();
										KeyNames keyNameID;
										DEBUG_LOG(DebugLevel.VERBOSE, "Key Text: " + keyNameText.toUpperCase());
										try {
											// Upper-casing makes names case-insensitive, so
											// "screenBrightness" selects SCREENBRIGHTNESS.
											keyNameID = KeyNames.valueOf(keyNameText.toUpperCase());
										}
										catch(IllegalArgumentException e) {
											DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Unknown KeyName [" + keyNameText + "] Illegal Argument");
											// An unknown name is skipped by pulling events up to
											// the </key> of this element. The break below then
											// leaves the type switch rather than the whole parse.
											while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
												eventType = parser.next();
											}
											break; //Advance to the next Key Tag and key result
										}
										//Switch based on KeyNames value
										switch(keyNameID){

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case FORCEAPPSTOP:                        
											//<Key Tag> value looks good, get TEXT package value containing application Stop name               
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												//<packager> tag syntax is good.
											}                                
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Force App Stop unable to parse expected <value> START_TAG");
												return;
											}
											// The single <value> holds a package name, which is
											// passed trimmed to forceAppStop. No result is read
											// from the call, so only a RemoteException, which ends
											// the parse, reports a failure.
											if((eventType = parser.next()) == XmlPullParser.TEXT){
												final String pkgText = parser.getText().trim();
												//Start the force stop of the application package @ Process package
												try{
													mService.forceAppStop(pkgText);
													DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Force App Stop on: " + pkgText);
												}
												catch(RemoteException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Force App Stop Remote Exception");
													return;
												}
												//<package> CloseTag Validate required.
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
													//<package> closeTag Tag syntax is good.
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Force App Stop unable to parse expected <value> END_TAG");
													return;
												}
											}
											else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Force App Stop unable to parse expected <value> tag TEXT");
												return;
											}                    
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case CLEARAPPDATA:
											//<Key Tag> value looks good, get TEXT package value containing application data               
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												//<packager> tag syntax is good.
											}                                
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear App Data unable to parse expected <value> START_TAG");
												return;
											}
											// Has the same single-package shape as force stop, but
											// the service returns a Boolean that is logged. A
											// false result does not stop the parse.
											if((eventType = parser.next()) == XmlPullParser.TEXT){
												final String pkgText = parser.getText().trim();
												//Clear the data of the application package
												try{
													final Boolean success = mService.clearAppData(pkgText);
													DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Clear App Data: " + pkgText + " = " + success.toString());
												}
												catch(RemoteException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear App Data Remote Exception");
													return;
												}
												//<package> CloseTag Validate required.
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
													//<package> closeTag Tag syntax is good.
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear App Data unable to parse expected <value> END_TAG");
													return;
												}
											}
											else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear App Data unable to parse expected <value> tag TEXT");
												return;
											}                                              
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case MOVEAPPSDCARD:
											//<Key Tag> value looks good, get TEXT package value containing application name
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												//<packager> tag syntax is good.
											}                                
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card unable to parse expected 1st <value> START_TAG");
												return;
											}
											// Takes two <value> elements in order: the package
											// name, then true or false. All four tags are checked
											// in sequence, and the move request is made only after
											// the boolean has been validated.
											if((eventType = parser.next()) == XmlPullParser.TEXT){
												final String packageText = parser.getText().trim();
												//<packager> CloseTag Validate required.
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card unable to parse expected 1st <value> END_TAG");
													return;
												}
												if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value")){
													//<value> Start Tag valid Tag;
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card unable to parse expected 2nd <value> START_TAG");
													return;
												}
												if((eventType = parser.next()) == XmlPullParser.TEXT){
													final String moveText = parser.getText().trim();
													StringBoolean moveEnum;
													try{
														// An invalid boolean such as "yes" is logged and the
														// rest of the key is skipped up to </key>. The break
														// leaves the operation switch, so parsing continues
														// with later keys.
														moveEnum = StringBoolean.valueOf(moveText.toUpperCase());
													}
													catch(IllegalArgumentException e) {
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card Illegal Argument");
														while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
															eventType = parser.next();
														}
														break; //Advance to the next Key Tag and key result
													}
													switch(moveEnum){
													case FALSE:
													case TRUE:
														// Boolean.parseBoolean ignores case, so "TRUE",
														// "True" and "true" all give true, and "False" gives
														// false.
														final boolean stateBoolean  = Boolean.parseBoolean(moveText);
														final Boolean success;
														try{
															success = mService.changeAppSDCardState(packageText, stateBoolean);
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Move App to SD Card: " + packageText + ": " + moveText + " = " + success.toString());
														}
														catch(RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App to SD Card Remote Exception");
															return;
														}
														if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){}
														else{
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card unable to parse expected 2nd <value> END_TAG");
															return;
														}
														//<key> EndTag
														if((eventType = parser.next()) == XmlPullParser.END_TAG && !parser.getName().equals("value")){
														}
														else{
														}
														// Before this break, the event after the second
														// </value> is consumed as the closing </key>. Both
														// branches of that test are empty, so the type of
														// that event does not matter.
														break;
													default:   
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Move App to SD Card detected invalid StringBoolean input: " + moveText);
														return;                                 
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card unable to parse expected 2nd <value> tag TEXT");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Move App SD Card unable to parse expected 1st <value> tag TEXT");
												return;                                    	
											}
											break;
											
		/* ****************************************************************** */    
		/* ****************************************************************** */
										case MOUNTSDCARD:
											//<Key Tag> value looks good, get TEXT value for mounting SD Card
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Mount SD Card unable to parse expected <value> START_TAG");
												return;
											}
											// A boolean <value> decides whether mountSDCard is
											// called. True mounts and false only logs, and in both
											// cases the </value> tag is still checked.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String mountText = parser.getText().trim();
												StringBoolean mountEnum;
												try{
													mountEnum = StringBoolean.valueOf(mountText.toUpperCase());
												}
												catch(IllegalArgumentException e) {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Mount SD Card Illegal Argument");
													while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
														eventType = parser.next();
													}
													break; //Advance to the next Key Tag and key result
												}
												switch(mountEnum){
												case FALSE:
												case TRUE: //Boolean Valid - see if input turned true!
													final boolean conditionCheck = Boolean.parseBoolean(mountText);
													if(conditionCheck){
														try{
															final Boolean success =mService.mountSDCard();
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Mount SD Card: " + mountText + " = " + success.toString());
														}
														catch (RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remote Exception");
															return;
														}
													}
													else{
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Mount SD Card control state is false - no calling action !!");
													}
													if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
														//</value> EndTag - Valid Tag	
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Mount SD Card unable to parse expected <value> END_TAG");
														return;
													}
													break;
												default:
													DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Mount SD Card detected invalid StringBoolean input: " + mountText);
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Mount SD Card unable to parse expected <value> tag TEXT");
												return;                                    	
											}                    
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case UNMOUNTSDCARD:
											//<Key Tag> value looks good, get TEXT value for unmounting SD Card
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Unmount SD Card unable to parse expected <value> START_TAG");
												return;
											}
											// Same shape as mounting: only true calls
											// unMountSDCard, and false is a logged no-op. The
											// Boolean result is logged without affecting the
											// parse.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String unMountText = parser.getText().trim();
												StringBoolean unMountEnum;
												try{                                                 
													unMountEnum = StringBoolean.valueOf(unMountText.toUpperCase());
												}
												catch(IllegalArgumentException e) {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Unmount SD Card Illegal Argument");
													while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
														eventType = parser.next();
													}
													break; //Advance to the next Key Tag and key result
												}
												switch(unMountEnum){
												case FALSE:
												case TRUE: //Boolean Valid - see if input turned true!
													final boolean condCheck = Boolean.parseBoolean(unMountText);
													if(condCheck){
														try{
															final Boolean success =mService.unMountSDCard();
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Unmount SD Card: " + unMountText + " = " + success.toString());
														}
														catch (RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remote Exception");
															return;
														}
													}
													else{
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Unmount SD Card control state is false - no calling action !!");
													}
													if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
														//</value> EndTag - Valid Tag	
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Unmount SD Card unable to parse expected <value> END_TAG");
														return;
													}
													break;
												default:    
													DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Unmount SD Card detected invalid StringBoolean input: " + unMountText);
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Unmount SD Card unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case ERASESDCARD:
											//<Key Tag> value looks good, get TEXT value for erasing SD Card
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Erase SD Card unable to parse expected <value> START_TAG");
												return;
											}
											// Same boolean shape: true calls eraseSDCard and false
											// does nothing but log. A false result from the
											// service is only logged and does not stop parsing.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String eraseText = parser.getText().trim();
												StringBoolean eraseEnum;
												try{                                                 
													eraseEnum = StringBoolean.valueOf(eraseText.toUpperCase());
												}
												catch(IllegalArgumentException e) {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Erase SD Card Illegal Argument");
													while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
														eventType = parser.next();
													}
													break; //Advance to the next Key Tag and key result
												}
												switch(eraseEnum){
												case FALSE:
												case TRUE: //Boolean Valid - see if input turned true!
													final boolean cond = Boolean.parseBoolean(eraseText);
													if(cond){
														try{
															final Boolean success =mService.eraseSDCard();
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Erase SD Card: " + eraseText + " = " + success.toString());
														}
														catch (RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remote Exception");
															return;
														}
													}
													else{
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Erase SD Card control state is false - no calling action !!");
													}
													if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
														//</value> EndTag - Valid Tag	
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Erase SD Card unable to parse expected <value> END_TAG");
														return;
													}
													break;
												default:    
													DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Erase SD Card detected invalid StringBoolean input: " + eraseText);
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Erase SD Card unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETCURRENTLOCALE:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Current Locale unable to parse expected <value> START_TAG");
												return;
											}
											// The trimmed <value> text is passed unchanged to
											// setCurrentLocale. It is not validated here, so
											// interpreting it is left to the settings service.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String localeText = parser.getText().trim();
												try {
													final Boolean success = mService.setCurrentLocale(localeText);
													DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Set Current Locale to: " + localeText + " = " + success.toString());
												}
												catch (RemoteException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remote Exception");
													return;																					
												}
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
													//</value> EndTag - Valid Tag	
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Current Locale unable to parse expected <value> END_TAG");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Current Locale unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETTIME:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time unable to parse expected <value> START_TAG");
												return;
											}
											// The <value> must be a base-10 long greater than
											// zero, which the log treats as milliseconds. "1500"
											// calls setTime(1500), while "0", "-5" or "12.5" end
											// the parse with an error before any call.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String timeText = parser.getText().trim();
												try{
													final Long timeMillis = Long.parseLong(timeText);
													// signum is 1 only for positive values, so zero is
													// rejected along with negatives.
													if(Long.signum(timeMillis) != 1){
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time using invalid number range");
														return;
													}
													try {
														mService.setTime(timeMillis);
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Set Time to: " + timeText + " mSecs");
													}
													catch(RemoteException exception){
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time Remote Exception");
														return;
													}
												}
												catch(NumberFormatException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time Number Format Exception ");
													return;
												}											
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
													//</value> EndTag - Valid Tag	
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time unable to parse expected <value> END_TAG");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETTIMEZONE:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time Zone unable to parse expected <value> START_TAG");
												return;
											}
											// The trimmed zone text goes straight to setTimeZone
											// with no local validation. Only a RemoteException
											// ends the parse.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String timeZoneText = parser.getText().trim();
												try {
													mService.setTimeZone(timeZoneText);
													DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Set Time Zone to: " + timeZoneText);
												}
												catch(RemoteException exception){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time Zone Remote Exception ");
													return;
												}
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
													//</value> EndTag - Valid Tag	
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time Zone unable to parse expected <value> END_TAG");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Time Zone unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case WINDOWANIMATIONSCALE:
										case TRANSITIONANIMATIONSCALE:
										case ANIMATORDURATIONSCALE:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// The three animation keys share this handler. The
												// current scales are fetched from the service, one
												// slot is replaced and the whole array is written
												// back, so the other two scales keep their values. A
												// value that is not a float skips to </key> and then
												// ends the parse.
												if ((eventType = parser.next()) == XmlPullParser.TEXT){
													final String animationText = parser.getText().trim();
													final float animationScale;
													try{
														// Float.parseFloat accepts forms such as "0.5", "1"
														// and "2e0", and no range is enforced here.
														animationScale = Float.parseFloat(animationText);
													}
													catch(NumberFormatException exception){
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Float Format Exception");
														while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
															eventType = parser.next();
														}
														return;
													}
													try{
														// The array is read fresh for each key, so
														// consecutive animation keys each build on the
														// previous key's change.
														final float[] animationScales = mService.getAnimationScales();
														// Slot 0 takes the window scale, slot 1 the
														// transition scale and slot 2 the animator duration
														// scale. For TRANSITIONANIMATIONSCALE with value
														// 0.5, slot 1 becomes 0.5 and slots 0 and 2 are
														// written back unchanged.
														switch(keyNameID){
														case WINDOWANIMATIONSCALE:
															animationScales[0] = animationScale;
															break;
														case TRANSITIONANIMATIONSCALE:
															animationScales[1] = animationScale;
															break;
														default: //ANIMATORDURATIONSCALE:
															animationScales[2] = animationScale;
															break;
														}
														mService.setAnimationScales(animationScales);	
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: " + keyNameID + " set to : " + animationScale);
													}
													catch (RemoteException exception){
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: No Animation Remote Exception");
														return;
													}
													if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
														//</value> EndTag - Valid Tag	
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Animation unable to parse expected <value> END_TAG");
														return;
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Animation unable to parse expected <value> tag TEXT");
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Animation unable to parse expected <value> START_TAG");
												return;
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETACTIVEADMIN:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// Two <value> elements give a package and a class
												// name relative to it, and the component class is
												// formed by joining them with a dot. For example,
												// "com.example.admin" plus "AdminReceiver" gives
												// "com.example.admin.AdminReceiver".
												if((eventType = parser.next()) == XmlPullParser.TEXT){
													final String ownerPkg = parser.getText().trim();
													if ((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
														//Valid 1st <value> endTag
													}
													else {
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Active Admin unable to parse expected 1st <value> END_TAG");
														return;                                    	
													}
													if ((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
														//Valid 2nd <value> Start Tag
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Active Admin unable to parse expected 2nd <value> START_TAG");
														return;
													}	
													if ((eventType = parser.next()) == XmlPullParser.TEXT){
														final String ownerClz = parser.getText().trim();
														// The second value must therefore be the simple
														// class name, because a fully qualified one would
														// repeat the package in the class.
														final ComponentName theComponent = new ComponentName(ownerPkg, ownerPkg + "." + ownerClz);
														try{
															mService.setActiveAdmin(theComponent);
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Set Active Admin set to: " + ownerPkg + "." + ownerClz);
														}
														catch (RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remote Exception");
															return;                                    	
														}
														if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
															//Valid 2nd <value> EndTag
														}
														else {
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Active Admin unable to parse expected 2nd <value> END_TAG");
															return;                                    	
														}
														//<key> EndTag - Close Tag Valid
														if((eventType = parser.next()) == XmlPullParser.END_TAG && !parser.getName().equals("value")){
														}
														else{
														}
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Active Admin unable to parse expected 2nd <value> tag TEXT");
														return;                                    	
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Active Admin unable to parse expected 1st <value> tag TEXT");
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Active Admin unable to parse expected 1st <value> START_TAG");
												return;
											}   
											break;	

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case REMOVEACTIVEADMIN:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// Mirrors set-active-admin: the same two values
												// build the same package-plus-class component, which
												// is passed to removeActiveAdmin.
												if((eventType = parser.next()) == XmlPullParser.TEXT){
													final String ownerPkg = parser.getText().trim();
													if ((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
														//Valid 1st <value> endTag
													}
													else {
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remove Active Admin unable to parse expected 1st <value> END_TAG");
														return;                                    	
													}
													if ((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
														//Valid 2nd <value> Start Tag
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remove Active Admin unable to parse expected 2nd <value> START_TAG");
														return;
													}	
													if ((eventType = parser.next()) == XmlPullParser.TEXT){
														final String ownerClz = parser.getText().trim();
														final ComponentName theComponent = new ComponentName(ownerPkg, ownerPkg + "." + ownerClz);
														try{
															mService.removeActiveAdmin(theComponent);
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Removed Active Admin is: " + ownerPkg + "." + ownerClz);
														}
														catch (RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Removed Active Admin Remote Exception");
															return;
														}
														if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
															//Valid 2nd <value> EndTag
														}
														else {
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remove Active Admin unable to parse expected 2nd <value> END_TAG");
															return;                                    	
														}
														//<key> EndTag - Close Tag Valid
														if((eventType = parser.next()) == XmlPullParser.END_TAG && !parser.getName().equals("value")){
														}
														else{
														}
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remove Active Admin unable to parse expected 2nd <value> tag TEXT");
														return;                                    	
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remove Active Admin unable to parse expected 1st <value> tag TEXT");
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Remove Active Admin unable to parse expected 1st <value> START_TAG");
												return;
											}   
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case CLEARSHORTCUTKEY:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Shortcut Key unable to parse expected <value> START_TAG");
												return;
											}
											// Only the first character of the trimmed text is
											// used, so "abc" clears the shortcut for 'a'. That
											// character must be a letter or digit, otherwise the
											// parse ends.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String charText = parser.getText().trim();
												final char charToClear = charText.charAt(0);
												if(Character.isLetterOrDigit(charToClear)){
													try{
														mService.clearShortcut(charToClear);
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Clear Shortcut Key: " + charToClear);
													}
													catch(RemoteException exception){
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Shortcut Key Remote Exception");
														return;
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Shortcut Key Invalid Input");
													return;
												}
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
													//</value> EndTag - Valid Tag	
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Shortcut Key unable to parse expected <value> END_TAG");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Shortcut Key unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETSHORTCUTKEY:
											//<Key Tag> value should be an VALUE start Tag, get TEXT char value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// The first <value> supplies the shortcut character,
												// checked as in the clear case before any further
												// tags are read. The second <value> supplies a fully
												// qualified activity class name.
												if((eventType = parser.next()) == XmlPullParser.TEXT){
													final String charText = parser.getText().trim();
													final char charToSet = charText.charAt(0);
													if(Character.isLetterOrDigit(charToSet)){
														if ((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
															//Valid 1st <value> endTag
														}
														else {
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key unable to parse expected 1st <value> END_TAG");
															return;                                    	
														}
														if ((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
															//Valid 2nd <value> Start Tag
														}
														else{
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key unable to parse expected 2nd <value> START_TAG");
															return;
														}	
														if ((eventType = parser.next()) == XmlPullParser.TEXT){
															final String clzName = parser.getText().trim();
															// The package is everything before the last dot, and
															// the full name is kept as the class.
															// "com.example.app.MainActivity" gives package
															// "com.example.app". A name with no dot is logged
															// and no shortcut is set, but parsing continues.
															final int index = clzName.lastIndexOf('.');
															if(index != -1){
																final String pkgName = clzName.substring(0, index);
																// The shortcut is an ACTION_MAIN intent addressed
																// explicitly to that component.
																final Intent intent = new Intent(Intent.ACTION_MAIN);
																intent.setComponent(new ComponentName(pkgName, clzName));
																try{
																	mService.updateShortcut(charToSet, intent);
																	DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Set Shortcut Key: " + charToSet + ": " + intent);
																}
																catch(RemoteException exception){
																	DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key Remote Exception");
																	return;
																}
															}
															else{
																	DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Set Shortcut Key [" + charToSet + "] Unable to parse intent [" + clzName + "]");
															}
															if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
																//Valid 2nd <value> EndTag
															}
															else {
																DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key unable to parse expected 2nd <value> END_TAG");
																return;                                    	
															}
															//<key> EndTag - Close Tag Valid
															if((eventType = parser.next()) == XmlPullParser.END_TAG && !parser.getName().equals("value")){
															}
															else{
															}
														}
														else{
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key unable to parse expected 2nd <value> tag TEXT");
															return;                                    	
														}
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key Invalid Character Input");
														return;
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key unable to parse expected 1st <value> tag TEXT");
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Set Shortcut Key unable to parse expected 1st <value> START_TAG");
												return;
											}   
											break;


		/* ****************************************************************** */    
		/* ****************************************************************** */
										case WIFIPROXYSETTINGS:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: WIFIPROXYSETTINGS unable to parse expected <value> START_TAG");
												return;
											}
											// The whole trimmed <value> text is handed to
											// setWifiProxySettings, whose format the settings
											// service defines. The returned boolean only selects
											// which message is logged.
											if ((eventType = parser.next()) == XmlPullParser.TEXT){
												final String wifiProxySettingsText = parser.getText().trim();
												try {
													if (mService.setWifiProxySettings(wifiProxySettingsText))
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Success. WIFIPROXYSETTINGS: " + wifiProxySettingsText);
													else
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Failed.  WIFIPROXYSETTINGS: " + wifiProxySettingsText);

												}
												catch (RemoteException ex){
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: WIFIPROXYSETTINGS not processed due to exception : " + ex.toString());
													// Unlike most handlers, a RemoteException here does
													// not end the parse. The break leaves the operation
													// switch, skipping the </value> check, and parsing
													// moves on to later keys.
													break;																					
												}
												if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
													//</value> EndTag - Valid Tag	
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: WIFIPROXYSETTINGS unable to parse expected <value> END_TAG");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: WIFIPROXYSETTINGS unable to parse expected <value> tag TEXT");
												return;                                    	
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETSATELLITELOCATIONPROVIDER:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// A boolean <value> enables or disables the GPS
												// location provider through the settings service.
												// Unlike the SD card operations, both true and false
												// lead to a call.
												if ((eventType = parser.next()) == XmlPullParser.TEXT){
													final String satelliteLocation = parser.getText().trim();
													StringBoolean keySatelliteEnum;
													try {
														keySatelliteEnum = StringBoolean.valueOf(satelliteLocation.toUpperCase());
													}
													catch(IllegalArgumentException e) {
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Satellite Location Illegal Argument");
														while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
															eventType = parser.next();
														}
														break; //Advance to the next Key Tag and key result
													}
													switch(keySatelliteEnum){
													case FALSE:
													case TRUE:
														final boolean conditionSatelliteLocation = Boolean.parseBoolean(satelliteLocation);
														try {
															mService.setLocationProviderEnabled(LocationManager.GPS_PROVIDER, conditionSatelliteLocation);
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Satellite Location Provider set to: " + satelliteLocation);
														}
														catch (RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Satellite Location Remote Exception");
															return;                                    	
														}
														if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value")){
															//</value> EndTag - Valid Tag	
														}
														else{
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Satellite Location Provider unable to parse expected <value> END_TAG");
															return;                                    	
														}
														break;
													default:
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Satellite Location detected invalid Text input: " + satelliteLocation);
														return;                                    	
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Satellite Location Provider unable to parse expected <value> tag TEXT");
													return;                                    	
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Satellite Location Provider unable to parse expected <value> START_TAG");
												return;
											}                             
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SETWIRELESSLOCATIONPROVIDER:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// Same shape as the satellite case, applied to the
												// network location provider.
												if ((eventType = parser.next()) == XmlPullParser.TEXT){
													final String wirelessText = parser.getText().trim();
													StringBoolean keyWirelessEnum;
													try {
														keyWirelessEnum = StringBoolean.valueOf(wirelessText.toUpperCase());
													}
													catch(IllegalArgumentException e) {
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Wireless Location Illegal Argument");
														while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
															eventType = parser.next();
														}
														break; //Advance to the next Key Tag and key result
													}
													switch(keyWirelessEnum){
													case FALSE:
													case TRUE:
														final boolean wirelessBoolean = Boolean.parseBoolean(wirelessText);
														try {
															mService.setLocationProviderEnabled(LocationManager.NETWORK_PROVIDER, wirelessBoolean);
															DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Wireless Location Provider set to: " + wirelessText);
														}
														catch (RemoteException exception) {
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Wireless Location Remote Exception");
															return;
														}
														//<value> CloseTag Validate required.
														if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
															//<value> closeTag Tag syntax is good.
														}
														else{
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Wireless Location Provider unable to parse expected <value> END_TAG");
															return;
														}
														break;
													default:
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Wireless Location detected invalid Text input: " + wirelessText);
														return;
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Wireless Location Provider unable to parse expected <value> tag TEXT");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Wireless Location Provider unable to parse expected <value> START_TAG");
												return;
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case CLEARSCREENLOCK:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// Only true calls clearLock, and false just logs.
												// After the boolean switch, the </value> tag is
												// checked in both cases.
												if ((eventType = parser.next()) == XmlPullParser.TEXT){
													final String clearScreenLock = parser.getText().trim();
													StringBoolean clearLockEnum;
													try{
														clearLockEnum = StringBoolean.valueOf(clearScreenLock.toUpperCase());
													}
													catch(IllegalArgumentException exception) {
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Screen Lock Illegal Argument");
														while ( eventType != XmlPullParser.END_TAG || !parser.getName().equals("key") ){
															eventType = parser.next();
														}
														break; //Advance to the next Key Tag and key result
													}
													switch(clearLockEnum){
													case FALSE:
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Clear Screen Lock control state is false - no calling action !!");
														break;
													case TRUE:
														try{
															mService.clearLock();
														}
														catch(RemoteException exception){
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Lock Password not processed due to exception : " + exception.toString());
															// This break leaves only the boolean switch, so a
															// RemoteException from clearLock is logged and
															// parsing continues with the </value> check.
															break;
														}
														DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Clear Screen Lock set to: " + clearScreenLock);
														break;
													default:
														DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Clean Screen Lock detected invalid Text input: " + clearScreenLock);
														return;
													}
													//<value> CloseTag Validate required.
													if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
														//<value> closeTag Tag syntax is good.
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Screen Lock unable to parse expected <value> END_TAG");
														return;
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Screen Lock unable to parse expected <value> tag TEXT");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Clear Screen Lock unable to parse expected <value> START_TAG");
												return;
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */
										case SCREENLOCKPASSWORD:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// The text is trimmed, so leading and trailing
												// spaces are dropped from the password. A
												// RemoteException is logged, and the break leaves
												// the operation switch without the </value> check,
												// so parsing continues.
												if ((eventType = parser.next()) == XmlPullParser.TEXT){
													final String password = parser.getText().trim();			
													try{
														mService.saveLockPassword(password);
													}
													catch(RemoteException exception){
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Lock Password not processed due to exception : " + exception.toString());
														break;
													}
													// the password itself is not logged
													DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Screen Lock Password set");
													//<value> CloseTag Validate required.
													if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
														//<value> closeTag Tag syntax is good.
													}
													else{
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Lock Password unable to parse expected <value> END_TAG");
														return;
													}
												}
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Lock Password unable to parse expected <value> tag TEXT");
													return;
												}
											}
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Lock Password unable to parse expected <value> START_TAG");
												return;
											}
											break;

		/* ****************************************************************** */    
		/* ****************************************************************** */                    
										case SCREENBRIGHTNESS:
											//<Key Tag> value looks good, get TEXT value
											if((eventType = parser.next()) == XmlPullParser.START_TAG && parser.getName().equals("value") ){
												// The value must be an integer from 0 to 99
												// inclusive. "50" is applied, while "100", "-1" or
												// "abc" end the parse with an error before any call.
												if ((eventType = parser.next()) == XmlPullParser.TEXT){
													final String brightnessText = parser.getText().trim();
													try {
														final int brightnessValue = Integer.parseInt(brightnessText);
														if (brightnessValue >= 0 && brightnessValue < 100) {
															try{
																mService.setBacklightBrightness(brightnessValue);
																DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Screen Brightness set to: " + brightnessValue);
															}
															catch(RemoteException exception){
																DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Brightness Remote Exception");
																return;
															}
															//<value> CloseTag Validate required.
															if((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getName().equals("value") ){
																//<value> closeTag Tag syntax is good.
															}
															else{
																DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Brightness unable to parse expected <value> END_TAG");
																return;
															}
														}   
														else{
															DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Brightness Range Error: " + brightnessValue);
															return;
														}
													}
													catch(NumberFormatException exception) {
														DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Brightness Integer Format Exception");
														return;
													}
												}// endif eventType == TEXT
												else{
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Brightness unable to parse expected <value> tag TEXT");
													return;
												}
											} //endif eventType == START for <value> tag
											else{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Screen Brightness unable to parse expected <value> START_TAG");
												return;
											}
											break;



		/* ****************************************************************** */                                        
		/* ****************************************************************** */

										default:
											DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Unknown <key> name: " + keyNameText);
											return;
										}
									}
									break;

		/* ****************************************************************** */
		/* ****************************************************************** */
								case INTENT:
									// Builds an Intent from child elements and fires it. The text
									// right after <key> names the method. Each child start tag up
									// to </key> then adds a flags, action, component or extra
									// setting to the intent; other events and unknown tags are
									// skipped.
									Intent intentInstance = new Intent();
									String startMethod = "";
									
									/* we expect the next event to be the text naming the method used to fire the intent */
									
									eventType = parser.next(); 
									// Without a method name, startMethod stays empty and the
									// intent is still built, but no known method matches when it
									// is fired, so only an error is logged.
									if (eventType == XmlPullParser.TEXT) {
										startMethod = parser.getText().trim();
									} else {
										DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: ERROR, Intent, key tag, expecting an XML Text event");
									}
									
									/* the rest of the tags are now for configuring the intent to be fired */
									/* each tag should have one of the following tags: flags, action, component, extra */
									
									eventType = parser.next();
									// Loops until the </key> that closes this element, and each
									// pass ends with next(). A child handler may itself consume
									// one TEXT event, so the end tags of children arrive as
									// non-start events and are passed over.
									while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals("key")))
									{
										if (eventType != XmlPullParser.START_TAG)
										{
											// do nothing
										}
										else if (parser.getName().equals("flags")) {
											
											// here we must have an integer flags value
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												try {
													// The text is not trimmed, so whitespace around the
													// number makes parseInt fail and those flags are
													// skipped with an error. addFlags ORs values in, so
													// two flags elements holding 3 and 4 give 7.
													int flags = Integer.parseInt(parser.getText());
													DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Set Intent flags=" + flags);
													intentInstance.addFlags(flags);
												} catch (NumberFormatException nfe) {
													DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: ERROR, Intent, invalid format for flags tag, " + nfe.getMessage());
												}
											} else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: ERROR, Intent, expecting XML Text event for tag flags");
											}
										}
										else if (parser.getName().equals("action")) {
											
											// the action is entered as literal text between the action start and end tags
											
											String action = null;
											
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												// The action text is taken as is, without trimming,
												// so any surrounding whitespace becomes part of the
												// action string.
												action = parser.getText();
											} else {
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: ERROR, Intent, expecting XML Text event for tag action");
											}
											
											if (action != null) {
												DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Set Intent action=" + action);
												intentInstance.setAction(action);
											}
										}
										else if (parser.getName().equals("component")) {
											String pkg = null;
											String clazz = null;
											
											// Both the package and class attributes are needed to
											// set a component. If either is missing, the component
											// is left unset and the intent stays implicit.
											int attr_count = parser.getAttributeCount();
											for (int attribute_idx = 0; attribute_idx < attr_count; attribute_idx ++) {
												String attrName = parser.getAttributeName(attribute_idx);
												attrName.trim();
												
												if (attrName.equals("package")) {
													pkg = parser.getAttributeValue(attribute_idx);
												} else if (attrName.equals("class")) {
													clazz = parser.getAttributeValue(attribute_idx);
												}
											}
											
											if (pkg != null && clazz != null) {
												DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Set Intent component, package=" + pkg + ", class=" + clazz);
												intentInstance.setComponent(new ComponentName(pkg, clazz));
											}
											
										}
										else if (parser.getName().equals("extra"))
										{
											String extraName = null;
											String extraValue = null;
											
											// the extra name must be in the attribute list
											
											int attr_count = parser.getAttributeCount();
											// Only the name attribute is read. The extra's value
											// is the element's text, stored as a String extra, so
											// numbers are passed as text.
											for (int attribute_idx = 0; attribute_idx < attr_count; attribute_idx ++) {
												String attrName = parser.getAttributeName(attribute_idx);
												
												if (attrName.equals("name")) {
													extraName = parser.getAttributeValue(attribute_idx);
												}
											}
											
											eventType = parser.next();
											if (eventType == XmlPullParser.TEXT) {
												extraValue = parser.getText();
											} else
											{
												DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: ERROR, Intent, expecting XML Text event for tag extra");
											}
											
											// An extra is added only when both its name and its
											// text are present. An empty <extra name="x"/> logs an
											// error and is skipped.
											if (extraName != null && extraValue != null) {
												DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Set Intent extra, name=" + extraName + ", value=" + extraValue);
												intentInstance.putExtra(extraName,  extraValue);
											}
										}
										eventType = parser.next();
									}
									
									// once we have now pulled all the tags to configure the intent, we will fire it according to the method specified
									try {
										DEBUG_LOG(DebugLevel.DEBUG, "ProcessXMLSettings: Send Intent using method=" + startMethod);

										// The method name picks one of four calls on the
										// application context. Matching is exact and
										// case-sensitive, so "sendbroadcast" is rejected. Any
										// exception from the call is caught and logged, so a
										// failed launch does not end the parse.
										if (startMethod.equals("sendBroadcast")) {
											getApplicationContext().sendBroadcast(intentInstance);
										} else if (startMethod.equals("startActivity")) {
											getApplicationContext().startActivity(intentInstance);
										} else if (startMethod.equals("startService")) {
											getApplicationContext().startService(intentInstance);
										} else if (startMethod.equals("stopService")) {
											getApplicationContext().stopService(intentInstance);										
										} else {
											DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Do not know how to fire XML Intent with supplied method=" + startMethod);
										}
									} catch (Exception ex) {
										DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: ERROR, Intent, Exception while trying to fire intent with supplied method=" + startMethod + ", " + ex.getMessage());
									}
									
									break; //INTENT

		/* ****************************************************************** */    
		/* ****************************************************************** */					
								default:
									DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Unknown <key> type: " + keyText);
									return;
								}	
							}
							else {
								// Reached for any event without exactly one attribute, including
								// the non-start events that follow a handled key, whose count is
								// -1. The break leaves the inner loop and the outer scan resumes.
								DEBUG_LOG(DebugLevel.VERBOSE, "ProcessXMLSettings: Invalid Key Attribute Count");
								break;
							}
							// Advances past the event left by the key handler before the inner
							// loop re-tests for </key>.
							eventType = parser.next();							
						}
					}
				}
				// Outer scan step; every path out of the inner loop also arrives here.
				eventType = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			// Malformed XML or a read failure ends the parse here. Keys already applied stay
			// applied, and startParse still performs its cleanup and broadcast.
			DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: Pull Parser Exception");
		} catch (IOException e) {
			DEBUG_LOG(DebugLevel.ERROR, "ProcessXMLSettings: IO Exception");
		}			
	}
	
	/**
	 * Sends every message two ways. It goes to logcat under one tag, gated by DEBUG for the three
	 * lower levels. Independently of level and DEBUG, it is also written to the results file while
	 * xmlOutputStream is open. A write failure only prints a stack trace and does not interrupt
	 * the parse.
	 */
	private void DEBUG_LOG(DebugLevel level, final String msg){
		switch (level){
		case VERBOSE:
			if (DEBUG) Log.v("SettingsParserService", msg);			
			break;
		case DEBUG:
			if (DEBUG) Log.d("SettingsParserService", msg);			
			break;
		case INFO:			
			if (DEBUG) Log.i("SettingsParserService", msg);
			break;
		case WARNING:
			Log.w("SettingsParserService", msg);			
			break;
		case ERROR:
			Log.e("SettingsParserService", msg);
			break;
		default:
			Log.w("SettingsParserService", "DEBUG_LOG: Unknown Debug Level: " + level);
			break;
		}
		if (xmlOutputStream != null)
		{
			try {
				// getBytes uses the platform default charset. Each message is followed by a
				// newline so that the results file reads one message per line.
				xmlOutputStream.write(msg.getBytes() );
				xmlOutputStream.write("\n".getBytes());
				
			} catch (IOException e) {			
				e.printStackTrace();
			}

		}
	}	
}
