/*
 * Watches a settings folder for proxySettings.xml, checks its detached signature against CA
 * certificates fetched from a bound certificate-installer service, and on success asks the parsing
 * service to handle the file. An ALARM_KICK intent reaches onStartCommand, and runAlarmKick then
 * starts one XmlMonitor once the folder exists and can be read. The monitor's FileObserver events
 * go to eventHandler, which blocks in waitServices until onServiceConnected has set
 * mCertInstaller, then runs authenticateCertificateXMLFile. generateXML appends status elements to
 * proxySettingsResults.xml, which is deleted at the start of each check. onCreate must run first
 * because it sets the folder and file paths everything else reads.
 */
package com.symbol.osx.proxyframework.settingsparser;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.symbol.osx.proxyframework.ICertInstallerService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class AlarmKickService extends Service {
    private static boolean DEBUG = false;
    /**
     * Used only when building the file path passed to the parsing service.
     */
    private static final String PATH_SEPARATOR  = System.getProperty("file.separator");
    /**
     * Set in onCreate from the device model and read by runAlarmKick and XmlMonitor; it ends with
     * a separator, so file names are appended by plain concat.
     */
    private static String mDefaultXmlFolder      = null;
    /**
     * Lock and condition shared by onServiceConnected, which notifies, and waitServices, which
     * waits.
     */
    private static Object sServiceMutex = new Object();
    /**
     * Deleted before each verification, then appended to by generateXML, so it holds only the
     * messages of the latest check.
     */
    private static File xmlProxySettingsResults = null;
    /**
     * Cleared by readCertFile when a file can't be read; eventHandler reads it to pick its failure
     * message and then sets it back to true.
     */
    private static boolean fileFound = true;

    private XmlMonitor mXmlMonitor = null;
    private boolean validCertificate = false;
    /**
     * Reset by authenticateCertificateXMLFile before each read and set by readCertFile on failure,
     * so the caller stops before using a null array.
     */
    boolean fileNotFound = false;
    /**
     * Keystore type passed to every certificate-installer call.
     */
    String KEY_STORE_TYPE = "KeyStore";
    private ICertInstallerService mCertInstaller = null;
    private boolean mCertInstallerBound = false;
    private String dataFile = null;
    private String signatureFile = null;
    private boolean isValidCertificate=false;
    
    private ServiceConnection mCertInstallerConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		synchronized (sServiceMutex) {
    			// Publishing the interface under the mutex and notifying wakes any event thread
    			// blocked in waitServices.
    			mCertInstaller = ICertInstallerService.Stub.asInterface(service);
    			sServiceMutex.notifyAll();
    		}
    	}
    	
    	public void onServiceDisconnected(ComponentName className)
    	{
    		// Once this is cleared, later events block in waitServices again until the service
    		// reconnects.
    		mCertInstaller = null;
    	}
    };

    /*-----------------------------------------*
     * L i f e c y c l e                       *
     *-----------------------------------------*/
    private String findDeviceName(){
		
		// Runs getprop and keeps only the first line of its output.
		String response = "";
		String getPropCommand = "/system/bin/getprop ro.product.model";
		try {
			Process p = Runtime.getRuntime().exec(getPropCommand);
			BufferedReader bis = new BufferedReader(new InputStreamReader(p.getInputStream()));
			response = bis.readLine();
			Log.i("AlarmKickService", "Got getprop response:" + response);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AlarmKickService", "Got Error response:" + response);
		}
		// Every model other than the development one collapses to the product value, so callers
		// only ever see two results.
		if (!response.trim().equals("Blaze")) {
			Log.i("AlarmKickService", "Got Product device:" + response);
			response = "Nimbus";
		}
		else {
			Log.i("AlarmKickService", "Got Development device:" + response);
		}
		
		return response;
		
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The development model watches one folder and every other model watches the other.
        if(findDeviceName().equalsIgnoreCase("Blaze")){
    		mDefaultXmlFolder = "/data/enterprise/mdm/";
    	}else{
    		mDefaultXmlFolder = "/enterprise/device/settings/mdm/autoimport/";
    	}
        
        xmlProxySettingsResults = new File(mDefaultXmlFolder.concat("proxySettingsResults.xml"));
    	dataFile = mDefaultXmlFolder.concat("proxySettings.xml");
        signatureFile = mDefaultXmlFolder.concat("signatureSettings.pem");
        // The bind runs asynchronously, so an early file event may still wait for the connection
        // in waitServices.
        bindCertificateService();
        DEBUG_LOG("onCreate ");
    }

    @Override
    public void onDestroy() {
    	unbindService();
        stopXmlMonitor();
        super.onDestroy();
        DEBUG_LOG("onDestroy ");
    }

    /*-----------------------------------------*
     * S t a r t   a   C o m m a n d          *
     *-----------------------------------------*/
    @Override
    public IBinder onBind(Intent intent) {
        return null; // None bindable
    }

    /*-- Intent Receiver (Dispatcher) Logic --*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DEBUG_LOG("onStartCommand: Received " + intent + " flags = " + flags + " and startID = " + startId);
        // With START_NOT_STICKY, a killed service is not recreated until the next alarm delivers
        // another kick.
        int rc = START_NOT_STICKY;
        String action = intent.getAction();	
        if( action == null ) {
            Log.e("AlarmKickService", "ERORR: Did not get action from intent: " + intent);
        } else if( "com.symbol.osx.proxyframework.settingsparser.ALARM_KICK".equals(action) ) {
            runAlarmKick();
        } else {
            Log.e("AlarmKickService", "ERROR: unknown intent action: "+ action);
        }

        return( rc );
    }

    /*-----------------------------------------*
     * C o m m o n   L o g i c   F l o w      *
     *-----------------------------------------*/
    private synchronized void runAlarmKick() {
        DEBUG_LOG("runAlarmKick() monitor is " + ( ( mXmlMonitor == null ) ? "not " : "" ) + "running");
        // When a folder check fails, no monitor is stored, so the next alarm kick tries again.
        if( mXmlMonitor == null ) {
            File rootDir = new File( mDefaultXmlFolder );
            if( rootDir.exists() == false ) {
                Log.w("AlarmKickService", "WARNING: Not able to start file monitor: [" + mDefaultXmlFolder + "] does not exist");
            } else if( rootDir.isDirectory() == false ) {
                Log.w("AlarmKickService", "WARNING: Not able to start file monitor: [" + mDefaultXmlFolder + "] is not a directory");
            } else if( rootDir.canRead() == false ) {
                Log.w("AlarmKickService", "WARNING: Not able to start file monitor: [" + mDefaultXmlFolder + "] is not a readable directory");
            } else {
                // Start Monitoring
                startXmlMonitor();
            }
        }
    }
    
    private synchronized void startXmlMonitor() {
        DEBUG_LOG("startXmlMonitor ");
        if( mXmlMonitor == null ) {
            mXmlMonitor = new XmlMonitor();
        }
        // Calling startWatching again on an existing monitor is harmless to this flow, because the
        // monitor is only created once.
        mXmlMonitor.startWatching();
    }

    private synchronized void stopXmlMonitor() {
        DEBUG_LOG("stopXmlMonitor ");
        if( mXmlMonitor != null ) {
            mXmlMonitor.stopWatching();
            mXmlMonitor = null;
        }
    }

    /*-----------------------------------------*
     * C o m m o n   L o g i c   F l o w      *
     *-----------------------------------------*/
    void waitServices( ) {
        synchronized (sServiceMutex) {
            while (mCertInstaller == null) {
                try {
                    sServiceMutex.wait();
                } catch (InterruptedException e) {
                
                }
            }
        }
    }
    
    private boolean bindCertificateService(){
    	boolean bResult = true; 
        try {
			Intent intentCertInstall = new Intent("com.symbol.osx.proxyframework.ICertInstallerService");
			intentCertInstall.setPackage("com.symbol.osx.proxyframework");
	    	// mCertInstallerBound records whether unbindService must release the connection in
	    	// onDestroy.
	    	mCertInstallerBound = bindService(intentCertInstall, mCertInstallerConnection, Context.BIND_AUTO_CREATE);
	    	bResult &= mCertInstallerBound;
	    	if(bResult) DEBUG_LOG("Binded with certificate service");
		    else DEBUG_LOG("Binding failed");	
	    } catch (SecurityException e) {
		    e.printStackTrace();
	    }
        return bResult;
    }
    
    private void unbindService() {
    	if(mCertInstallerBound)
    	{
    		unbindService(mCertInstallerConnection);		
    	}	
    }
    
    /**
     * Creates the results file if needed, sets mode 644 through a shell chmod, and appends one
     * element per call. For example, ("CertXMLSecurity", "Algorithm not found") adds
     * <CertXMLSecurity>Algorithm not found</CertXMLSecurity>. No document start is written, so the
     * file is a sequence of top-level elements.
     */
    private void generateXML(String tagAction, String result) {
		//Storing OutputStream object to variable named fileos
		{
			try {
				if(!xmlProxySettingsResults.exists())
				{
					xmlProxySettingsResults.createNewFile();
				}
				/** File Permission **/
				try {
					Runtime.getRuntime().exec("chmod 644 " + xmlProxySettingsResults);
				} catch (IOException e) {
					Log.d("CertXMLSecurity","Unable to change the " + xmlProxySettingsResults + " file permission");
				}
			} catch (IOException e) {
				Log.e("IOException","exception in createNewFile() method");
			}
			/** Assigning the physical location of the file and activating it for writing purpose **/
			FileOutputStream fileos = null;        
			try {
				// Append mode lets the messages of one check accumulate; eventHandler deletes the
				// file first so an earlier check's messages are not kept.
				fileos = new FileOutputStream(xmlProxySettingsResults,true);
			} catch (FileNotFoundException e) {
				Log.e("FileNotFoundException","can't create FileOutputStream");
			}
			//create XmlSerializer instance
			XmlSerializer serializer = Xml.newSerializer();
			try {
				//assigning XML file properties and its formating
				serializer.setOutput(fileos, "UTF-8");
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				//Starting Tag, Adding Text, Closing Tag into XML file
				serializer.startTag(null, tagAction);
				serializer.text(result);
				serializer.endTag(null, tagAction);

				//Closing OutputStream, completed xml file
				serializer.flush();        
				fileos.flush();
				fileos.close();

			} catch (Exception e) {
				Log.e("AlarmKickService", "error occurred while creating xml file");
			}
		}
    }

    private void DEBUG_LOG(String msg) {
        if( DEBUG ) {
            Log.v("AlarmKickService", msg);
        }
    }

    /*-----------------------------------------*
     * I n n e r   C l a s s e s              *
     *-----------------------------------------*/
    private class XmlMonitor {
        FileObserver mMonitor = null;

        XmlMonitor() {
        	
            DEBUG_LOG("Monitoring file path ["+mDefaultXmlFolder+"]");
            mMonitor = new FileObserver( mDefaultXmlFolder ) {
                public void onEvent( int evt, String path ) {
                    eventHandler( evt, path );
                }
            };
        }

        public void startWatching() {
            DEBUG_LOG("XmlMonitor starting watch ");
            mMonitor.startWatching();
        }

        public void stopWatching() {
            DEBUG_LOG("XmlMonitor stopping watch ");
            mMonitor.stopWatching();
        }
        
        /**
         * Reads the whole file into an array sized to its length with a single read call. On a
         * missing file or any exception it writes a results entry, sets both flags and returns
         * null.
         */
        private synchronized byte[] readCertFile(String fileName) {
			try {
				byte[] data;
				File file = new File(fileName);
				
				if (file.exists()) {
					data = new byte[(int) file.length()];
					FileInputStream fis = new FileInputStream(file);
					fis.read(data);
					fis.close();
					return data;
				} else {
					fileFound = false;
					generateXML("CertXMLSecurity","readCertFile(): File " + fileName + " Not Found");				
					DEBUG_LOG("readCertFile(): File " + fileName + " Not Found");
					fileNotFound = true;
				}
			} catch (Exception e) {
				fileFound = false;
				generateXML("CertXMLSecurity","readCertFile(): File Is Corrupted");				
				DEBUG_LOG("readCertFile(): File Is Corrupted");
				fileNotFound = true;
			} 
			return null;
		}

		/**
		 * Reads the signature file first and then the data file, stopping at the first one that
		 * can't be read. It unlocks the keystore through the service and walks the CA aliases,
		 * verifying the data against the signature with each certificate in turn. The first
		 * success returns true. With aliases A, B and C, an InvalidKeyException on A moves on to
		 * B; a false verify on B continues to C; a true result on C returns true.
		 */
		private boolean authenticateCertificateXMLFile() {
			try {
				//Read Signed Signature
				fileNotFound = false;
				byte[] sig_raw = readCertFile(signatureFile);
				
				if (!fileNotFound) {	
					//Read Signed data
					fileNotFound = false;
					byte[] data_raw = readCertFile(dataFile);
					if (!fileNotFound) {
						mCertInstaller.unlockAndroidKeyStore(getString(R.string.key_store_password));
						List<String> aliasList_mdm = mCertInstaller.getCACertificateList(KEY_STORE_TYPE);
						for(int aliasIndex=0;aliasIndex<aliasList_mdm.size();aliasIndex++){
							Log.e("AlarmKickService", "Alias Name :" + aliasList_mdm.get(aliasIndex));
							byte[] cert_raw = mCertInstaller.getCACertificateInfo(aliasList_mdm.get(aliasIndex) ,KEY_STORE_TYPE);
							CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
							X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert_raw));
							try {
								// The algorithm is the one that signed the certificate itself, so
								// the file's signature must use that same algorithm for
								// verification to succeed.
								Signature signature = Signature.getInstance(cert.getSigAlgName());
								signature.initVerify(cert);
								signature.update(data_raw);
								// The .pem content is passed to verify as raw bytes, without any
								// decoding.
								validCertificate = signature.verify(sig_raw);
							} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
								// A certificate that can't check the signature is passed over for
								// the next one; only the last one's failure is reported.
								if (aliasIndex + 1 < aliasList_mdm.size())
									continue;
								// Rethrown only for the last alias, where it lands in the matching
								// catch below, which records a message.
								throw e;
							}
							// A false result throws nothing, so when no certificate verifies, or
							// the alias list is empty, the method returns false and writes no
							// message of its own.
							if(validCertificate)
								return true;
						}
					}
				}
			}
			catch (RemoteException e) {}
			catch (CertificateException e) {
				generateXML("CertXMLSecurity","Unable to get Certificate Instance");				
				DEBUG_LOG("Unable to get Certificate Instance");
			} catch (NoSuchAlgorithmException e) {
				generateXML("CertXMLSecurity","Algorithm not found");				
				DEBUG_LOG("Algorithm not found");
			} catch (InvalidKeyException e) {
				generateXML("CertXMLSecurity","Invalid Public Key is used to verify the Signature");				
				DEBUG_LOG("Invalid Public Key is used to verify the Signature");
			} catch (SignatureException e) {
				generateXML("CertXMLSecurity","Unable to get the Signature Instance");				
				DEBUG_LOG("Unable to get the Signature Instance");
			}
			return false;
		}
        /**
         * Synchronized on the monitor so events are handled one at a time. Only ATTRIB events on
         * proxySettings.xml start a check; a metadata change such as a chmod or touch triggers
         * one, and every other event is ignored.
         */
        private synchronized void eventHandler( int evt, String path ) {
            // Synchronize with evaluation/connection attempts
            
            waitServices();
            switch( evt ) {
            case FileObserver.ATTRIB:
                DEBUG_LOG("XmlMonitor CLOSE_WRITE on ["+path+"]");
                if( isRecognizedFile(path) ) {
                	// Cleared so the results file reflects only this check.
                	if (xmlProxySettingsResults.exists()) {
						xmlProxySettingsResults.delete();
					}	
                	isValidCertificate = authenticateCertificateXMLFile();
                	if(isValidCertificate) {
                		generateXML("CertXMLSecurity","proxySettings.xml is successfully verified");
                		
                		Intent intent  = new Intent( "com.symbol.osx.proxyframework.settingsparser.START_PARSING" );
                		intent.setPackage("com.symbol.osx.proxyframework.settingsparser");
                		// The folder already ends with a separator, so the path holds two
                		// separators in a row, which the filesystem reads as one.
                		intent.putExtra("com.symbol.osx.proxyframework.settingsparser.FILEPATH", mDefaultXmlFolder+PATH_SEPARATOR+path);
                		DEBUG_LOG("AlarmKickService starting PARSE action ");
                		startService( intent );
                	} else {
                		// True means both files were read but nothing verified; false means
                		// readCertFile already recorded the read failure, and the flag is reset
                		// here for the next event.
                		if(fileFound) {
                			generateXML("CertXMLSecurity","Un-authorized proxySettings.xml, please install certificate using MDM service");
                			DEBUG_LOG("Un-authorized proxySettings.xml, hence not processing ");
                		} else {
                			fileFound = true;
                			generateXML("CertXMLSecurity","Un-authorized proxySettings.xml");
                		}                      					
                	}
                }
            
            // The ATTRIB case also falls through to here, where nothing happens.
            default:{
               break;
            		}
            }
        }

        /**
         * FileObserver reports paths relative to the watched folder, so only an exact,
         * case-sensitive name match counts.
         */
        private boolean isRecognizedFile( String shortPath ) {
            return "proxySettings.xml".equals( shortPath );
        }
    }
}
