/*
 * Loads the application's XML settings file into one shared DOM and two static caches, validates
 * them, and writes corrections and edits back to disk. getInstance seeds application defaults, and
 * loadConfiguration then locates or rebuilds the file and calls readConfigurations. That method
 * fills applicationConfig and profileList through validateParam, repairs bad values in the DOM,
 * saves the repaired file, and checks key assignments for clashes. The save methods change only
 * the DOM, so writeConfig must follow them before anything reaches disk. writeConfig and
 * updateNewFile share fileWriteLock so that only one of them writes the file at a time.
 */
package com.symbol.channels;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;

import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.channels.TEConfiguration.ProfileConfigs;
import com.symbol.channels.TEConfiguration.ValidationType;
import com.symbol.pttexpress.R;
import com.symbol.service.SystemService;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.XmlUti;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Most state is static, so static helpers such as getChannelList and backupConfiguration work on
 * the same DOM and paths as the single instance.
 */
public class TEConfigurationManager {
	static final String filePath = "ptt_settings.xml";
	static final String oldFilePath = "te_settings.xml";
	static final String appConfigDirectory = "ptt/";
	static final String deviceSettingsDirectory = "/system/etc/";
	static final String entConfigDirectory = "/enterprise/device/settings/";
	/**
	 * Empty until loadConfiguration sets it. getConfigDirectory returns it with a trailing
	 * separator, so file names are appended to it directly.
	 */
	static String configDirectory = "";
	/**
	 * Starts as a bare name and becomes a full path only after loadConfiguration. writeConfig,
	 * writeRAWXml, deleteConfiguration and backupConfiguration all use it, so they need a prior
	 * load.
	 */
	static String configFilePath = "ptt_settings.xml";
	static String configOldFilePath = "te_settings.xml";
	
	/**
	 * Set by the text-to-speech init callback. Because the field is static, it stays true for the
	 * rest of the process.
	 */
	static boolean isSpeechInitialized = false;
	
	/**
	 * loadConfiguration never sets this to null, so after a failed parse it can still hold the
	 * document from an earlier load.
	 */
	static Document root = null;
	public static HashMap<ApplicationConfigs, String> applicationConfig = new HashMap<TEConfiguration.ApplicationConfigs, String>();
	/**
	 * Keyed by the numeric profile id parsed from the profile's id attribute. The keys are not
	 * list positions.
	 */
	public static SparseArray<HashMap<ProfileConfigs, String>> profileList = new SparseArray<HashMap<ProfileConfigs, String>>();
	static TEConfigurationManager instance = null;
	
	final static String XPATH_SETTINGS = "//setting";
	/**
	 * translate lowercases the enable attribute, so "TRUE", "True" and "true" all select a
	 * profile. Any other value, or a missing attribute, leaves the profile out.
	 */
	final static String XPATH_PROFILES = "//profile[translate(@enable,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')='true']";
	final static String XPATH_APPLICATION_SETTINGS = "/ptt_settings/setting";
	final static String XPATH_CHANNEL_LIST = "//channel_list";
	
	String[] deviceModels = { "MC67" };
	
	/**
	 * Invalid values found during one readConfigurations pass. Key -1 holds the application
	 * settings, and any other key is a profile id. Each map goes from setting name to the rejected
	 * value.
	 */
	private SparseArray<HashMap<String, String>> errorParams = new SparseArray<HashMap<String,String>>();
	/**
	 * Held while the configuration file is written or replaced, by both writeConfig and
	 * updateNewFile.
	 */
	Object fileWriteLock = new Object();
    
	/**
	 * Creating the instance seeds applicationConfig with defaults, so lookups work even before any
	 * file is read.
	 */
	private TEConfigurationManager() {
		initApplicationConfig();
	}
	
	/**
	 * put overwrites existing entries, so calling this again resets every known setting to its
	 * default without removing extra keys.
	 */
	private void initApplicationConfig(){
		for (ApplicationConfigs appConfig : ApplicationConfigs.values()) {
			applicationConfig.put(appConfig, appConfig.defaultValue);
        }
	}
	
	/**
	 * The instance is created on the first call and reused after that. There is no locking around
	 * the null check.
	 */
	public static TEConfigurationManager getInstance() {
		if (instance == null) {
			instance = new TEConfigurationManager();
		}
		return instance;
	}

	/*
	 * method returns true if config file exists on the device and can be read.
	 * Retries up to 10 times if the file cannot be read
	 */
	static boolean checkConfigFileExists(String filePath) {
		Log.te.dbg2(Log.Module.CMG.name(),"Checking file exists on device for : " + filePath);
		File f=new File(filePath);
		int retryTimes =10;
		// A missing file returns false at once without waiting. Only an existing but unreadable
		// file enters the retry loop.
		if(f.exists()){
			do{
				if(f.canRead() == true){
					android.util.Log.d(Log.Module.CMG.name(),"checkConfigFileExists:canRead success ");
					return true;
				}else{
					try {
						Thread.sleep(5000);
						Log.te.dbg2(Log.Module.CMG.name(),"Retrying to read file. Retry number"+retryTimes);
						android.util.Log.d(Log.Module.CMG.name(),"Retrying to read file. Retry number"+retryTimes);
					} catch (Throwable t) {
						Log.te.dbg2(Log.Module.CMG.name(),android.util.Log.getStackTraceString(t));
					}
				}
			}while( --retryTimes != 0 );
		}
		return false;
	}

	/**
	 * Returns false when the file cannot be parsed, created or copied, or when reading it throws,
	 * and in those cases it usually moves the file aside. Any TEConfigurationException from
	 * readConfigurations ends up in the outer catch.
	 */
	public synchronized boolean loadConfiguration() {
		boolean returnValue = true;		
		// Both caches are emptied first, so a failed load leaves application defaults and an empty
		// profile list rather than stale values.
		applicationConfig.clear();
		// The defaults stand for any setting that the file leaves out.
		initApplicationConfig();
		profileList.clear();
		try {
			// Load the existing configuration file. Otherwise migrate the old
			// te_settings.xml, copy the device file from "/system/etc/" or
			// write the default configuration from the raw resources.
			configDirectory = getConfigDirectory();
			// The configuration path is resolved on every load, so a newly created enterprise
			// directory takes effect on the next call.
			configFilePath = configDirectory + filePath;
			String configFile = "";
			if ((checkConfigFileExists(configFilePath))) {
				// Parsing is tried up to ten times with 100 ms pauses, for a file that is still
				// being written. The loop breaks on the first success, and returnValue stays false
				// only if all ten attempts fail.
				int retryTimes = 10;
				// retry reading the configuration xml up to retryTimes with a pause of 100 ms
				do {
					try {
						configFile = configFilePath;
						root = XmlUti.xmlFileToDocument(configFile);
						returnValue = true;
						Log.te.dbg2(Log.Module.CMG.name(),"loadConfiguration:xmlFileToDocument Success");
						android.util.Log.d(Log.Module.CMG.name(),"loadConfiguration:xmlFileToDocument Success");
						break;
					} catch (Throwable t) {
						Log.te.dbg2(Log.Module.CMG.name(),android.util.Log.getStackTraceString(t));
						returnValue = false;
						try {
							Thread.sleep(100);
							Log.te.dbg2(Log.Module.CMG.name(),"Retrying to read file. Retry number:" + retryTimes);
							android.util.Log.d(Log.Module.CMG.name(),"Retrying to read file. Retry number:" + retryTimes);
						} catch (Throwable th) {
							Log.te.dbg2(Log.Module.CMG.name(),android.util.Log.getStackTraceString(th));
						}
						retryTimes--;
					}
				} while (retryTimes != 0);
				// The returnValue check is needed because root may still hold an older document
				// when every parse attempt failed.
				if ((root != null) && returnValue) {
					Log.te.dbg2(Log.Module.CMG.name(),"loadConfiguration:Reading new configuration after loading");
					readConfigurations();
				} else {
					returnValue = false;
					// Back up the unreadable file
					backupConfiguration();
				}
			} else if ((configFile = checkOldConfigExists()) != null) {
				// Migration path. An empty target file is created and filled from the 1.1 raw
				// template, and the old file's document is handed to WPhone's profile.
				File f = new File(configFilePath);
				try {
					f.createNewFile();
					chmod(f, 0666);
				} catch (Exception e) {
					e.printStackTrace();
					Log.te.pe(e);
					return false;
				}
				writeRAWXml(R.raw.ptt_settings_1_1);
				root = XmlUti.xmlFileToDocument(configFilePath);
				if (root != null) {
					readConfigurations();
				}
				// The old file is parsed only after the template has been loaded, so
				// settingsToProfile works against the new caches and DOM.
				Document oldRoot = (Document) XmlUti.xmlFileToDocument(configFile);
				if (oldRoot != null) {
					WPhone.getProfile().settingsToProfile(oldRoot);
				}
				// The migrated DOM is saved, then parsed and read again so the caches match what
				// is now on disk.
				writeConfig();
				root = (Document) XmlUti.xmlFileToDocument(configFilePath);
				if (root != null) {
					readConfigurations();
				}
			} else if (deviceConfigSettings()) {
				// The device-supplied file is copied into the configuration directory and read
				// from there, so edits never touch /system/etc.
				File f = new File(deviceSettingsDirectory + filePath);
				createDirIfNotExists(configDirectory);
				File nf = new File(configFilePath);
				try {
					copy(f, nf);
				} catch (Exception e) {
					Log.te.pe(e);
					return false;
				}
				chmod(nf, 0666);
				root = (Document) XmlUti.xmlFileToDocument(configFilePath);
				if (root != null) {
					writeDeviceSettings();
					readConfigurations();
				}
			} else {
				// With no file anywhere, the 1.2 raw template becomes the configuration.
				createDirIfNotExists(configDirectory);
				File f = new File(configFilePath);
				f.createNewFile();
				chmod(f, 0666);
				writeRAWXml(R.raw.ptt_settings_1_2);
				root = (Document) XmlUti.xmlFileToDocument(configFilePath);
				if (root != null) {
					writeDeviceSettings();
					readConfigurations();
				}
			}
		} catch (Exception e) {
			Log.te.err(e.getMessage());
			e.printStackTrace();
			Log.te.pe(e);
			// Any failure, including a validation exception, moves the file to the _error_xml.xml
			// backup. The next load then finds no file and rebuilds it through one of the branches
			// above.
			returnValue = false;
			backupConfiguration();
		}
		return returnValue;
	}
	
	/**
	 * Overwrites dst. A null argument returns without doing anything, and an open failure is
	 * logged and rethrown. Both streams are closed in finally, and errors from closing are only
	 * printed.
	 */
	public void copy(File src, File dst) throws IOException {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try{
			if( null == src || null == dst ){
				return;
			}
			try {
				inStream = new FileInputStream(src);
				outStream = new FileOutputStream(dst);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				Log.te.pe(ioex);
				throw ioex;
			}
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// Copies the whole source from offset 0 in a single channel transfer call.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}finally {
			if( null != inStream ){
				try {
					inStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if( null != outStream ){
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void writeDeviceSettings() {
	}

	/**
	 * Prefers /enterprise/device/settings/ptt/ when it exists. Otherwise it uses ptt/ on external
	 * storage and tries to create it with mkdir, which makes one level only. The external path is
	 * returned even if it could not be created.
	 */
	public String getConfigDirectory() {
		String path = "";
		String filePath = entConfigDirectory + appConfigDirectory;
		File file = new File(filePath);
		if (!file.exists()) {
			path = Environment.getExternalStorageDirectory()
					+ File.separator + appConfigDirectory;
			file = new File(path);
			if (file.exists()) {
				Log.te.dbg2(Log.Module.CMG.name(),"");
				return path;
			}
			// Try creating directory if not available
			if (!file.mkdir()) {
				if (!file.exists()) {
					Log.te.dbg2(Log.Module.CMG.name(),"Could not create the configuration directory at " + path);
				} else {
					return path;
				}
			}
		} else {
			path = entConfigDirectory + appConfigDirectory;
		}
		return path;
	}

	private boolean deviceConfigSettings() {
		File file = new File(deviceSettingsDirectory + filePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks for te_settings.xml under the enterprise te/ folder, then under te/ on external
	 * storage. Returns the absolute path of the first one found, or null when neither exists,
	 * which lets loadConfiguration fall through to the next branch.
	 */
	private String checkOldConfigExists() {
		String path = "";
		
		File file = new File(entConfigDirectory + "te/" + configOldFilePath);
		if (file.exists()) {
			path = file.getAbsolutePath();
			return path;
		}
		//Check for old file on the external sd card
		path = Environment.getExternalStorageDirectory()
				+ File.separator + "te" + File.separator + configOldFilePath;
		file = new File(path);
		if( file.exists()){
			return file.getAbsolutePath();
		}
		path = null;
		return path;
	}

	/***
	 * create the directory if it is not exists
	 **/

	private boolean createDirIfNotExists(String filePath) {
		// Returns true when the directory already exists or mkdirs succeeds. The chmod that
		// follows is best effort.
		boolean ret = true;
		File file = new File(filePath);

		if (!file.exists()) {

			if (!file.mkdirs()) {
				Log.te.dbg2(Log.Module.CMG.name()," Error in creating Directory !!!");
				ret = false;
			} else {
				try {
					chmod(file, 0666);
				} catch (Exception e) {
					e.printStackTrace();
					Log.te.pe(e);
				}
			}

		}
		return ret;

	}

	/** change the file permission to equivalent of mode */
	public int chmod(File path, int mode) {

		// The mode is formatted in octal, so 0666 becomes the text "666". The shell process is
		// started but not waited for, so the permission change may finish after this returns. The
		// result is always 0.
		try {
			Runtime rt = Runtime.getRuntime();
			rt.exec(new String[] {
					"/system/bin/sh",
					"-c",
					"chmod " + Integer.toString(mode, 8) + " "
							+ path.getAbsolutePath() });
		} catch (Exception e) {
			Log.te.dbg2(Log.Module.CMG.name(),"Error in settings permission to the file " + e);
			e.printStackTrace();
			Log.te.pe(e);
		}
		Log.te.dbg2(Log.Module.CMG.name(),"--------- Changing permission of the file "+ path.getAbsolutePath() + " to mode "
						+ Integer.toString(mode, 8) + " ------------------");

		return 0;
	}

	/**
	 * The old name is checked as a relative path, so it resolves against the process working
	 * directory. Because checkConfigFileExists is used, an unreadable file there can stall this
	 * call about 50 s.
	 */
	public static String getConfigFileName() {
		if(checkConfigFileExists(configOldFilePath)){
			return configOldFilePath;
		}
		return configFilePath;
	}

	public Document getConfigRoot() {
		return root;
	}

	/**
	 * Application settings are read before profiles. If either throws, the error summary, save and
	 * duplicate check are skipped.
	 */
	public void readConfigurations() throws TEConfigurationException{
		errorParams.clear();
		readApplicationConfiguration();
		readProfileConfiguration();

		int length = errorParams.size();
		if (length > 0) {
			StringBuffer keyValuePair = new StringBuffer();
			for (int i = 0; i < length; i++) {
				int key = errorParams.keyAt(i);
				// Key -1 is the application-level entry put in by readApplicationConfiguration.
				if (key == -1) {
					keyValuePair.append(" Application Settings: ");
				} else {
					keyValuePair.append(" Profile Settings of id ");
					keyValuePair.append(key);
					keyValuePair.append(" : ");
				}
				HashMap<String, String> map =errorParams.valueAt(i);
				for(String mapKey : map.keySet()){
					keyValuePair.append(mapKey);
					keyValuePair.append(":");
					keyValuePair.append(map.get(mapKey));
					keyValuePair.append(",");
				}
			}
			Log.te.dbg2(Log.Module.CMG.name(),keyValuePair.toString());
			if( TEStateMachine.service != null) {
				((SystemService) TEStateMachine.service).showToast("Error in validating following parameteres."+keyValuePair+". Hence replacing Default param values to the configuration");				
			}
			// Validation already wrote default values into the DOM through setData, so saving here
			// puts the repaired values on disk.
			writeConfig();
		}
		// Runs even when no errors were found, because duplicates are only reported and not
		// repaired.
		findDuplicateKeys();
	}
	/*
	 * This function checks the duplicates among all hard keys programmed
	 * and shows warnings for duplicate keys in the profile.
	 */
	private void findDuplicateKeys(){
		// For each cached profile, collects every key string that is currently active and reports
		// any string that appears more than once. Example: gcKey "F1-single" and muteKey
		// "F1-single" give "Profile 1 contains following keys F1-single as duplicates".
		int length = profileList.size();
		int k;
		HashMap<ProfileConfigs, String> map;
		ArrayList<String> list = null;
		String temp;
		StringBuffer tempBuffer;
		StringBuffer toastMessage = new StringBuffer();
		for (int i = 0; i < length; i++) {
			k = profileList.keyAt(i);
			if( k != -1) {
				map = profileList.get(k);
				//			we are checking the existence of duplicate keys
				if(map != null) {
					if( list == null )
						list = new ArrayList<String>();
					list.clear();					
					// Group-call keys count only when callKeyConfiguration contains "1".
					// Private-call keys count only when private calls are also not disabled.
					if( map.get(ProfileConfigs.callKeyConfiguration).contains("1")) {
						temp = map.get(ProfileConfigs.gcKey);
						if(temp != null && temp.length() >0){
							list.addAll(Arrays.asList(temp.split(",")));	
						}
						if(map.get(ProfileConfigs.disablePrivateCall).trim().equalsIgnoreCase("false")) {
							temp = map.get(ProfileConfigs.pcKey);
							if(temp != null && temp.length() >0){
								list.addAll(Arrays.asList(temp.split(",")));
							}
						}
					}
					if(map.get(ProfileConfigs.allowMuteFromKey).trim().equalsIgnoreCase("true"))
						temp = map.get(ProfileConfigs.muteKey);
					else
						temp = "";
					if(temp != null && temp.length() >0){
						list.addAll(Arrays.asList(temp.split(",")));
					}
					if(map.get(ProfileConfigs.allowChannelSwitchFromKey).trim().equalsIgnoreCase("true"))
						temp = map.get(ProfileConfigs.alternativeChannelSwitchKey);
					else
						temp = "";
					if(temp != null && temp.length() >0){
						list.addAll(Arrays.asList(temp.split(",")));
					}
					// The application-wide profile switch key is added to every profile's list, so
					// it can clash with keys in any profile.
					if(applicationConfig.get(ApplicationConfigs.allowProfileSwitchFromKey).trim().equalsIgnoreCase("true"))
						temp = applicationConfig.get(ApplicationConfigs.profileSwitchKey);
					else
						temp = "";
					if(temp != null && temp.length() >0){
						list.addAll(Arrays.asList(temp.split(",")));
					}
					Set<String> tempSet = new HashSet<String>();
					tempBuffer = new StringBuffer();
					//				checking whether there are any duplicate elements in the list.
					if(list != null && !list.isEmpty()) {
						for (String elements : list) {
							// Strings are compared exactly as split on commas, without trimming. A
							// string that occurs three times is reported twice.
							if (!tempSet.add(elements)) {
								tempBuffer.append(elements+" ");
							}
						}
					} else {
						// A profile with no active keys is skipped and adds nothing to the
						// message.
						continue;
					}
					temp = tempBuffer.toString();
					if (temp.length() > 0) {
						toastMessage.append("Profile ");
						toastMessage.append(map.get(ProfileConfigs.profileId));
						toastMessage.append(" contains following keys ");
						toastMessage.append(temp);
						toastMessage.append(" as duplicates\n");
					}
				}
			}
		}
		if (toastMessage.length() > 0 && TEStateMachine.service != null) {
			Log.te.dbg2(Log.Module.CMG.name(),toastMessage.toString());
			((SystemService)TEStateMachine.service).showToast(toastMessage.toString());
		}	
	}
	
	/**
	 * Throws when no enabled profile exists. Each profile's id, name and language attributes must
	 * be present, since a missing one causes an exception that loadConfiguration catches.
	 */
	private void readProfileConfiguration() throws TEConfigurationException {
		HashMap<ProfileConfigs, String> profile;
		HashMap<String, String> errors;
		profileList.clear();
		int length = 0;	
		NodeList profiles = (NodeList) XmlUti.xpathResult(root , XPATH_PROFILES);
		if (profiles != null) {
			length = profiles.getLength();
		}
		if (length <= 0) {
			Log.te.err("XML-Error: Profile List Not proper.", Log.Module.CMG.name());
			throw new TEConfigurationException("XML-Error: Profile List Not proper.");
		}
		String nodeValue;
		NodeList settings;
		// limit the number of profiles to 12
		if( length > 12 ){
			((SystemService)TEStateMachine.service).showToast(" Discarding Profiles more than 12 !!");
			// Only the first 12 enabled profiles in document order are read. The rest stay in the
			// DOM.
			length = 12;
		}
		// read all profiles
		for (int i = 0; i < length; i++) {
			errors  = new HashMap<String, String>();
			profile = new HashMap<TEConfiguration.ProfileConfigs, String>();
			// The defaults stand for any setting that the profile leaves out.
			for (ProfileConfigs profileConfig : ProfileConfigs.values()) {
				profile.put(profileConfig, profileConfig.defaultValue);
			}
			// Each profile starts from the full set of defaults, so settings that are missing or
			// rejected never leave a key unset.
			Node profileNode = profiles.item(i);
			// read profile id and name
			profile.put(ProfileConfigs.profileId, profileNode.getAttributes().getNamedItem("id").getNodeValue());
			nodeValue = profileNode.getAttributes().getNamedItem("name").getNodeValue();
			// Names are cut to 16 characters. For example, "Warehouse North Team" becomes
			// "Warehouse North ".
			if(nodeValue.length() > 16 ){
				Log.te.dbg2(Log.Module.CMG.name()," Ignoring more than 16 characters from the Profile "+nodeValue);
				nodeValue = nodeValue.substring(0, 16);
				((SystemService)TEStateMachine.service).showToast(" Discarding Profiles name more than 16 characters !!");
			}
			profile.put(ProfileConfigs.profileName,nodeValue);
			// read profile default language
			nodeValue = profileNode.getAttributes().getNamedItem("language").getNodeValue();
			// The language is accepted only if text-to-speech reports it as available. Otherwise
			// the attribute in the DOM is reset to the default and the error is recorded.
			if (nodeValue != null && nodeValue.trim().length() > 0 ) {
				if( checkText2SpeechLanguage(nodeValue)){
					profile.put(ProfileConfigs.profileLanguage,nodeValue);
				}else{
					Log.te.err("XML-Error: Invalid language setting for profile : "
									+ profile.get(ProfileConfigs.profileId) + " = " + nodeValue
									+ ". Please rectify the configuration file.",
							Log.Module.CMG.name());
					profileNode.getAttributes().getNamedItem("language").setNodeValue(ProfileConfigs.profileLanguage.defaultValue);
					errors.put("language", nodeValue);
				}
				
			} else {
				Log.te.err("XML-Error: No language setting found for profile : "
						+ profile.get(ProfileConfigs.profileId)
						+ ". Hence replacing the default value.",
						Log.Module.CMG.name());
				profileNode.getAttributes().getNamedItem("language").setNodeValue(ProfileConfigs.profileLanguage.defaultValue);
				errors.put("language", nodeValue);
			}
			
			// read all the settings of the profile. Don't throw any exceptions
			// if found any issue, is just ignores that particular parameter.
			settings = (NodeList) XmlUti.xpathResult(profileNode, "./setting");
			// Only profiles with at least one setting child reach profileList and errorParams. A
			// profile with none is logged and left out, language errors included.
			if( settings == null || settings.getLength() == 0 ){
				Log.te.dbg("XML Settings not found for Profile : "
						+ profile.get(ProfileConfigs.profileId), Log.Module.CMG.name());
			}else{
				Log.te.dbg("XML Settings for Profile : "
						+ profile.get(ProfileConfigs.profileId), Log.Module.CMG.name());
				int len = settings.getLength();
				ProfileConfigs param;
				StringBuffer profSettingsString = new StringBuffer();
				for (int j = 0; j < len; j++) {
					Node setting = settings.item(j);
					if (setting.getAttributes() == null)
						Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Parameter name not found!");
					else {
						Node nameNode;
						nameNode = setting.getAttributes().getNamedItem("name");
						if ( nameNode != null) {
							String name = nameNode.getNodeValue();
							try {
								// Unknown setting names throw from valueOf and are skipped without
								// being recorded as errors.
								param = ProfileConfigs.valueOf(name);
							} catch (Exception e) {
								Log.te.err("XML-Error: Invalid Configuration found param : "
								+ name
								+ ". Please remove this configuration from the configuration file.", Log.Module.CMG.name());

								continue;
							}
							
							String value = getTextNodeValue(setting);
							if(validateParam(name, param.validationType, value, param.objects)){
								profile.put(param,value);
								profSettingsString.append(param);
								profSettingsString.append(" = ");
								profSettingsString.append(value);
								profSettingsString.append(", ");
							}else{
								Log.te.err("XML-Error: Invalid Configuration for param : "+ name + " = " + value 
										+ ". Please rectify the configuration file.", Log.Module.CMG.name());
								// The invalid value is replaced in the DOM with the default plus a
								// newline, which keeps any description child on its own line.
								setData(setting,param.defaultValue+"\n");
								profile.put(param,param.defaultValue);
								errors.put(name, value);
							}
						}
					}
				}
				Log.te.dbg(profSettingsString.toString() ,Log.Module.CMG.name());
				// The id must be a decimal integer, or parseInt throws and the whole load fails.
				int id = Integer.parseInt(profile.get(ProfileConfigs.profileId));
				if(errors.size() > 0 )
					errorParams.put(id, errors);
				profileList.append(id, profile);
			}
		}
	}
	
	/**
	 * Joins the trimmed text of direct text children only, so element children such as description
	 * are ignored. For example, "\n 5\n" followed by a description element gives "5".
	 */
	private String getTextNodeValue(Node node) {
		StringBuilder value = new StringBuilder();
		if (node != null && node.hasChildNodes()) {
			NodeList list = node.getChildNodes();
			int length = list.getLength();
			for (int i = 0; i < length; i++) {
				Node tempNode = list.item(i);
				if (tempNode.getNodeType() == Node.TEXT_NODE) {
					value.append(tempNode.getNodeValue().trim());
				}
			}
		}
		return value.toString();
	}

	public void readApplicationConfiguration() throws TEConfigurationException {
		HashMap<String, String> errors = new HashMap<String, String>();
		
		// logDir and logLevel are read first, without validation, so logging is set up before the
		// other settings are parsed. Both are read again, and validated, in the main loop below.
		Node logDirNode = (Node)XmlUti.xpathResult(root, "/ptt_settings/setting[@name='logDir']", XPathConstants.NODE);
		if( logDirNode != null && logDirNode.getAttributes() != null ){
			Node nameNode;
			ApplicationConfigs param;
			nameNode = logDirNode.getAttributes().getNamedItem("name");
			String paramName;
			if( nameNode != null ){
				paramName  = nameNode.getNodeValue();
				param = ApplicationConfigs.valueOf(paramName);
				String value = getTextNodeValue(logDirNode);
				applicationConfig.put(param,value);
			}
		}
		
		Node logLevelNode = (Node)XmlUti.xpathResult(root, "/ptt_settings/setting[@name='logLevel']", XPathConstants.NODE);
		if( logLevelNode != null && logLevelNode.getAttributes() != null ){
			Node nameNode;
			ApplicationConfigs param;
			nameNode = logLevelNode.getAttributes().getNamedItem("name");
			String paramName;
			if( nameNode != null ){
				paramName  = nameNode.getNodeValue();
				param = ApplicationConfigs.valueOf(paramName);
				String value = getTextNodeValue(logLevelNode);
				// Applies the log level at once, before the value has been validated.
				WPhone.initLogging(WPhone.logLevelString2Int(value));
				applicationConfig.put(param,value);
			}
		}
		
		// Only direct setting children of the ptt_settings root are matched, so profile settings
		// are not picked up here.
		NodeList settings = (NodeList) XmlUti.xpathResult(root , XPATH_APPLICATION_SETTINGS);
		if (settings == null || settings.getLength() == 0) {
			Log.te.err("XML-Error: No Settings found under application.", Log.Module.CMG
					.name());
			throw new TEConfigurationException("No application settings found");
		} else {
			int len = settings.getLength();
			Log.te.dbg("Application Settings: ", Log.Module.CMG.name());
			ApplicationConfigs param;
			StringBuffer appSettingString = new StringBuffer();
			for (int i = 0; i < len; i++) {
				Node setting = settings.item(i);
				Node nameNode;
				String paramName;
				if ( setting.getAttributes() != null  ) {
					nameNode = setting.getAttributes().getNamedItem("name");
					if( nameNode != null ){
						paramName = nameNode.getNodeValue();
						try{
							param = ApplicationConfigs.valueOf(paramName);
						}catch(Exception e){
							Log.te.err("XML-Error: Invalid Configuration found param : "+ paramName
											+ ". Please remove this configuration from the configuration file.", Log.Module.CMG.name());
							continue;
						}
						String value = getTextNodeValue(setting);
						if( param == null ){
							Log.te.err("XML-Error: Invalid Configuration found param : "+ paramName + " = " + value
											+ ". Please remove this configuration from the configuration file.", Log.Module.CMG.name());
						}else {
							// Application settings pass their bundle as the validation decorator,
							// while profile settings pass objects.
							if(validateParam(paramName, param.validationType, value, param.bundle)){
								applicationConfig.put(param,value);
								appSettingString.append(param);
								appSettingString.append(" = ");
								appSettingString.append(value);
								appSettingString.append(", ");
								
							}else{
								Log.te.err("XML-Error: Invalid Configuration for param : "+ paramName + " = " + value 
										+ ". Please rectify the configuration file.", Log.Module.CMG.name());
								setData(setting,param.defaultValue+"\n");
								applicationConfig.put(param,param.defaultValue);
								errors.put(paramName, value);
							}
						}
					}
				}
			}
			Log.te.dbg(appSettingString.toString(),Log.Module.CMG.name());
			if(errors.size() > 0 )
				errorParams.put(-1, errors);
		}
	}
	
	/**
	 * Returns the channels of the enabled profile with this id whose type is not "disabled" in any
	 * letter case. A channel with no type attribute is included, because the missing attribute
	 * compares as an empty string.
	 */
	public static NodeList getChannelList(int profileId){
		NodeList channelList = (NodeList) XmlUti.xpathResult(root ,"//profile[translate(@enable,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')='true']" +
				"[@id='"+profileId+"']/channel_list/channel[translate(@type,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')!='disabled']");
		return channelList;
	}
	
	/**
	 * Counts every enabled profile in the document, including any beyond the twelve that
	 * readProfileConfiguration keeps.
	 */
	public int getNumberOfProfiles(){
		NodeList list = (NodeList) XmlUti.xpathResult(root , XPATH_PROFILES);
		int len = 0;
		if (list != null) {
			len = list.getLength();
		}
		return len;
	}
	
	public int getHomeChannelFromProfile(int profileID) {
		int position = 0;
		// Counts the non-disabled channels before the home channel, which gives its zero-based
		// index in getChannelList. Example: normal, disabled, home gives 1. With no home channel
		// the count is 0.
		Double pos = (Double) XmlUti.xpathResult(root , "count(//profile[translate(@enable,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')='true'][@id='" + profileID
						+ "']/channel_list/channel[translate(@type,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')='home']/preceding-sibling::channel[translate(@type,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')!='disabled'])", XPathConstants.NUMBER);
		if (pos != null)
			position = pos.intValue();
		return position;
	}

	/**
	 * setTextContent removes every child. The description element is captured first and appended
	 * again after the new text.
	 */
	public void setData(Node node, String value ) {
		if (node != null) {
			Log.te.dbg2(Log.Module.CMG.name()," Rewriting param : " + node.getAttributes().getNamedItem("name").getNodeValue() 
					+ " value : " + value + " to XML Configuration !!");
			Node description = (Node) XmlUti.xpathResult(node, "./description", XPathConstants.NODE);
			node.setTextContent(value);
			if (description != null) {
				node.appendChild(description);
			}
		}
	}
	
	/**
	 * Changes only the DOM. Call writeConfig to save. A name that matches no setting is silently
	 * ignored.
	 */
	public void saveApplicationConfiguration(String appSettingName, String value ){
		Log.te.dbg2(Log.Module.CMG.name(), " Saving param: "+appSettingName+ " value : " + value + " to XML Configuration !!");
		Node node = (Node) XmlUti.xpathResult(root,
				"/ptt_settings/setting[@name='"+appSettingName+"']" , XPathConstants.NODE);
		if (node != null) {
			Node description = (Node) XmlUti.xpathResult(node,
					"./description", XPathConstants.NODE);
			node.setTextContent(value);
			if( description != null ){
				node.appendChild(description);
			}
		}
	}
	
	/**
	 * Targets the current profile from TEChannelManager. As with the application version, it only
	 * edits the DOM.
	 */
	public void saveProfileConfiguration(String profileSettingName, String value){
		Log.te.dbg2(Log.Module.CMG.name()," Saving profile "+TEChannelManager.getCurrentProfileID()+"'s param: "+profileSettingName
				+ " value : " + value + " to XML Configuration !!");
		Node node = (Node) XmlUti.xpathResult(root,
				"//profile[translate(@enable,'ABCDEFGHIJKLMNOPQRSTUVWXYZ','abcdefghijklmnopqrstuvwxyz')='true'][@id='"
						+ (TEChannelManager.getCurrentProfileID()) + "']/setting[@name='"+profileSettingName+"']" , XPathConstants.NODE);
		if (node != null) {
			Node description = (Node) XmlUti.xpathResult(node, "./description", XPathConstants.NODE);
			node.setTextContent(value);
			if( description != null ){
				node.appendChild(description);
			}
		}
	}
	
	public void writeConfig(){
		// Disable the file observer so that it will not call the observer
		// again which tries to read the same file which we are writing
		Log.te.dbg2(Log.Module.CMG + "", "Saving the XML Configuration file.");
		// Holding the lock keeps updateNewFile from replacing the file while the document is being
		// written. A failed write is only logged.
		synchronized(fileWriteLock) {
			TEStateMachine.getInstance().stopFileObserver();
			if (!XmlUti.documentToXmlFile(root, configFilePath)) {
				Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Not able to write the configuration properly!!!!");
			}
			// Start the file observer once we are done writing to the file
			TEStateMachine.getInstance().startFileObserver();
		}
	}
	
	private void writeRAWXml(int fileId) {
		InputStream in = null;
		try {
			Activity activity = TEStateMachine.getInstance().getActivity();
			// Activity resources are used only when WPhone.context is null. If neither is
			// available, no stream is opened and nothing is written.
			if(WPhone.context == null && activity != null){
				in =  activity.getResources().openRawResource(fileId);
			}else if(WPhone.context != null ){
				in = WPhone.context.getResources().openRawResource(fileId);
			}
			if( in != null ){
				FileOutputStream out = new FileOutputStream(configFilePath);
				byte[] buff = new byte[1024];
				int read = 0;
				try {
					// Copies in 1 KB chunks until read returns -1 at end of stream, truncating any
					// existing configFilePath.
					while ((read = in.read(buff)) > 0) {
						out.write(buff, 0, read);
					}
				} finally {
					out.close();
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			Log.te.pe(e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.te.pe(e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.te.pe(e);
		}
	}
	
	/**
	 * When asked, the file observer is paused so that deleting the file does not trigger a reload.
	 */
	public static void deleteConfiguration(boolean shouldStopObservers){
		Log.te.dbg2(Log.Module.CMG.name()," Deleting Configuration File !!");
		if(shouldStopObservers)
			TEStateMachine.getInstance().stopFileObserver();
		File f = new File(configFilePath);
		if (f.exists()) {
			android.util.Log.d(Log.Module.CMG.name(), "delete existing Configuration " );
			f.delete();
		}
		if(shouldStopObservers)
			TEStateMachine.getInstance().startFileObserver();
	}
	
	/**
	 * Moves the current file to configFilePath plus "_error_xml.xml", for example
	 * ptt_settings.xml_error_xml.xml, after deleting any earlier backup. Returns whether the
	 * rename succeeded.
	 */
	public static boolean backupConfiguration(){
		boolean isFileDeleted = false;
		Log.te.dbg2(Log.Module.CMG.name()," backing up Configuration File !!");
		android.util.Log.d(Log.Module.CMG.name(),"backing up Configuration File !!");

		try {
			File newFile = new File(configFilePath+"_error_xml.xml");
			
			if (newFile.exists()) {
				if (!newFile.delete()) {
					Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Error in deleting existing backup file !!");
				}
			}
			File f = new File(configFilePath);
			
			isFileDeleted = f.renameTo(newFile);
		} catch (Exception e) {
			Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Error in backing up the existing file.");
		}
		return isFileDeleted;
	}

	/**
	 * Returns true only when the value fits the rule for its type. Values that do not parse, and a
	 * null decorator where one is needed, return false.
	 */
	public boolean validateParam(String name, ValidationType type, String value, Object decorator) {
		switch (type) {
		// The decorator is {lower, upper, disabled}. With {1, 10, 0}, "0" and "5" pass, while "11"
		// and "abc" fail.
		case IntRangeWithDisable:{
			if( decorator == null ){
				return false;
			}
			Object[] object = (Object[]) decorator;
			Integer lowerLimit = (Integer) object[0];
			Integer upperLimit = (Integer) object[1];
			Integer disabledValue = (Integer) object[2];
			Integer data;
			try{
				data = Integer.valueOf(value);
			}catch(NumberFormatException nfx){
				Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Error parsing value"+value +" for "+name);
				return false;
			}
			if ( data.intValue() == disabledValue.intValue() || (data >= lowerLimit &&  data <= upperLimit)) {
				return true;
			}
		break;
		}
		case IntRange:{
			if( decorator == null ){
				return false;
			}
			Object[] object = (Object[]) decorator;
			Integer lowerLimit = (Integer) object[0];
			Integer upperLimit = (Integer) object[1];
			Integer data;
			try{
				data = Integer.valueOf(value);
			}catch(NumberFormatException nfx){
				Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Error parsing value"+value +" for "+name);
				return false;
			}
			if (data >= lowerLimit &&  data <= upperLimit) {
				return true;
			}
		break;
		}
		case Int:
			// Only decimal digits are allowed, so "-1" and an empty value are rejected.
			if (value.matches("[0-9]+")) {
				return true;
			}
		break;
		// Accepts "true" or "false" in any letter case.
		case StringBoolean:
			if (value.toLowerCase(Locale.ENGLISH).matches(
					"(true)|(false)")) {
				return true;
			}
		break;
		case String:
			// Letters and whitespace only. An empty value passes because of the asterisk.
			if (value.toLowerCase(Locale.ENGLISH).matches("[a-z\\s]*")) {
				return true;
			}
		break;
		// Case-insensitive match against each String in the decorator array.
		case StringEnum: {
			if (decorator != null) {
				Object[] values = (Object[]) decorator;
				for (Object singleObj : values) {
					if (value.toLowerCase(Locale.ENGLISH).equalsIgnoreCase((String) singleObj))
						return true;
				}
			}
			return false;
		}
		case StringAlphaNumeric:
			if (value.toLowerCase(Locale.ENGLISH).matches("[a-z0-9\\s]*")) {
				return true;
			}
		break;
		case IPAddress:
			InetAddress addr = null;
			try {
				addr = InetAddress.getByName(value);
			} catch (UnknownHostException e) {
				Log.te.dbg2(Log.Module.CMG.name(),"XML-Error: Error parsing IPAddress value"+value+" for "+name);
			}
			if( addr != null && addr.isMulticastAddress()){
				return true;
			}
		break;
		case StringFileName:
				// Example: "/sdcard/log.txt" passes, with "/sdcard/log" matching the class, "."
				// matching the next character, and "txt" the letters.
				if (value.toLowerCase(Locale.ENGLISH).matches(
						"[\\/a-z0-9\\s]+.[a-zA-Z]{0,3}")) {
					return true;
				}
		break;
		// A blank value means no keys and passes. Otherwise it is comma-separated entries of the
		// form name-single or name-double, so "F1-single, F2-double" passes, while "F1" or
		// "F1-triple" fails.
		case KeyType:{
			if( value.trim().length() == 0) {
				return true;
			}
			String[] keys = value.split(",");
			String[] values;
			if( keys == null){
				return false;
			}
			boolean isValid = true; 
			for ( int i = 0 ; i < keys.length; i++) {
				values = keys[i].trim().split("-");
				if( values == null ){
					return false;
				}
				if( values.length > 1) {
					isValid =  isValid & values[1].toLowerCase(Locale.ENGLISH).matches("(single)|(double)");
				} else {
					return false;
				}
			}
			return isValid;
		}
		default:
		break;
		}
		return false;
	}
	/**
	 * Unlike loadConfiguration, this leaves applicationConfig without defaults until the next load
	 * or initApplicationConfig.
	 */
	public static void clearConfig() {
		applicationConfig.clear();
		profileList.clear();
	}
	
	/**
	 * Created once on the first language check and reused for later profiles.
	 */
	TextToSpeech speech = null;
	Object speechLock = new Object();
	private boolean checkText2SpeechLanguage(String lang) {
		int retryCount = 10;
		if(speech == null ){
			speech = new TextToSpeech(WPhone.context,
					new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(int status) {
							Log.te.dbg2(Log.Module.CMG.name(), "Text to speech onInit " + status);
							synchronized (this) {
								Log.te.dbg2(Log.Module.CMG.name(), "Text to speech onInit "
										+ status);
								isSpeechInitialized = true;
								notifyAll();
							}
						}
					});
			synchronized (this) {
				try {
					// Waits in 300 ms rounds, at most ten, for onInit to set isSpeechInitialized.
					// The language check then runs whether or not initialization finished.
					while ((!isSpeechInitialized) && retryCount > 0) {
						wait(300);
						retryCount--;
					}
					Log.te.dbg2(Log.Module.CMG.name(),
							"Text to speech retry count: " + retryCount);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		// Only an exact LANG_AVAILABLE result counts. Any other code, such as missing data or an
		// unsupported language, makes the language invalid.
		return speech != null ? (speech.isLanguageAvailable(new Locale(lang))==TextToSpeech.LANG_AVAILABLE):false;
	}
	
	/**
	 * A file that fails validation is left where it is. A valid one replaces the configuration
	 * file and is deleted. Nothing here reloads the caches.
	 */
	public void updateNewFile(File f) {
		try {
			if(XmlUti.isValidDocument(f)) {
				synchronized(fileWriteLock) {
					// Copying under fileWriteLock keeps this from overlapping a writeConfig of the
					// same file.
					copy(f,new File(getConfigFileName()));
					f.delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
