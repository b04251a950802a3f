/*
 * Holds a phone's SIP and push-to-talk settings and loads the push-to-talk ones from an XML
 * settings document. Each instance keeps a sorted map from setting names to the configuration
 * constants, or plain values, that they stand for. The actual setting strings live in two static
 * maps taken from TEConfigurationManager: one map for application-wide settings and a SparseArray
 * of per-profile maps. The typed getters read those static maps, choosing the profile map by
 * TEChannelManager's current profile ID and falling back to each constant's defaultValue.
 * settingsToProfile walks every setting element, validates its value against fixed ranges or word
 * lists, stores and persists it, then reinitialises logging and dumps the result.
 */
package com.symbol.wsm.android.phone;

import android.util.Log;
import android.util.SparseArray;

import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.channels.TEConfiguration.ProfileConfigs;
import com.symbol.channels.TEConfigurationManager;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.tools.XmlUti;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PhoneProfile
{
    // Hard keys
    static final int def_hard_keys      = 2;
    static final int min_hard_keys      = 0;
    static final int max_hard_keys      = 2;

    // Channel
    static final int def_channel        = 1;
    /**
     * Channel numbers run 1..32; settingsToProfile passes def_channel both as the extra allowed
     * value and as the fallback, so any other value outside the range becomes 1.
     */
    static final int min_channel        = 1;
    static final int max_channel        = 32;

    // TalkTimeout
    static final int alt_TalkTimeOut    = 0;
    /**
     * alt_TalkTimeOut lies outside 10000..90000 yet validate_te_setting lets it through, so "0" is
     * kept for both talk timeouts while "5000" becomes "60000".
     */
    static final int def_TalkTimeOut    = 60000;
    static final int min_TalkTimeOut    = 10000;
    static final int max_TalkTimeOut    = 90000;

    // IP broadcast group
    static final String min_BaseIp      = "239.0.0.0";
    static final String max_BaseIp      = "239.255.255.255";
    static final String def_BaseIp      = "239.192.2.2";

    /**
     * Port bounds shared by te_PvtLocalPort (fallback 4080) and te_IP_PORT_BASE (fallback 5000);
     * both fallbacks lie inside 1024..49151.
     */
    static final int min_Port           = 1024;
    static final int max_Port           = 49151;

    // End session
    static final int min_EndSession     = 1000;
    /**
     * The default equals the maximum, so te_END_SESSION and te_PvtHangTimerDuration both fall back
     * to the top of 1000..10000.
     */
    static final int def_EndSession     = 10000;
    static final int max_EndSession     = 10000;

    // Private call local port
    static final int def_PvtLocalPort   = 4080;

    // IP port base
    static final int def_BasePort       = 5000;
    
    // Jitter buffer size
    static final int min_gc_jitterSize  = 2;
    /**
     * Group-call jitter buffer size must be 2..4; out-of-range or non-numeric input becomes 3.
     */
    static final int def_gc_jitterSize  = 3;
    static final int max_gc_jitterSize  = 4;

    /**
     * Maps each setting name to the ApplicationConfigs or ProfileConfigs constant that holds its
     * value, or to a plain value for displayName and te_channel; the setting strings themselves
     * sit in the static maps below. TreeMap keeps getKeys in sorted name order.
     */
    public TreeMap<String,Object> params = new TreeMap<String,Object>();
    /**
     * Static, so it is shared by all instances; it stays -1 until a te_channel setting or
     * setDefaultChannelID sets it, and it is never written into either setting map.
     */
    static int defaultChannelID = -1;
    /**
     * One-key timer delay bounds; validation passes the default 600 as the extra allowed value
     * too, which changes nothing because 600 already lies in 400..1000.
     */
    static final int min_one_key_timer_delay    = 400;
    static final int def_one_key_timer_delay    = 600;
    static final int max_one_key_timer_delay    = 1000;
    /**
     * Private-call jitter size follows the same 2..4 range and fallback 3 as the group-call size.
     */
    static final int min_pc_jitterSize  = 2;
    static final int def_pc_jitterSize  = 3;
    static final int max_pc_jitterSize  = 4;

    /**
     * Fills params with the SIP keys and then the push-to-talk keys; it writes nothing to the
     * static setting maps.
     */
    public PhoneProfile() {
      initDefault();
    }

    /**
     * Copies only the name-to-constant map and skips initDefault; the new TreeMap means later put
     * or remove calls on one profile leave the other's keys alone, while the values both profiles
     * read stay in the shared static maps.
     */
    public PhoneProfile(PhoneProfile p) {
      this.params = new TreeMap<String,Object>(p.params);
    }

    /**
     * pCopy.params holds only the defaults set by the constructor. The loop writes the value of
     * each profile setting through setParam(ProfileConfigs, String), which stores it in the shared
     * map of the current profile rather than in pCopy. Application settings and plain values are
     * shared or fixed, so they are left as they are.
     */
    public static PhoneProfile getCopyOf(PhoneProfile p) {
      PhoneProfile pCopy = new PhoneProfile();
      for (String key:p.params.keySet()) {
        Object param = p.params.get(key);
        // Only entries whose value is a ProfileConfigs constant take part; for a profile built by
        // the default constructor those are disablePrivateCall, callKeyConfiguration,
        // oneKeyTimerDelay, gcKey and pcKey. Because getStr reads the same current-profile map
        // that setParam writes, a stored value is written back unchanged, while a missing one is
        // filled in with the constant's defaultValue, or an empty string when that default is
        // null.
        if (param instanceof ProfileConfigs)
          pCopy.setParam((ProfileConfigs)param, p.getStr((ProfileConfigs)param));
      }
      return pCopy;
    }

    /**
     * Two profiles match when they hold the same keys and each pair of values has the same
     * toString text ignoring case, with null matching only null. Example: entries te_channel=1 (an
     * Integer) and te_channel="1" (a String) match, since both print as "1".
     */
    public boolean equals(PhoneProfile p) {
      if (p==null) return false;
      Iterator<String> keys = params.keySet().iterator();
      while (keys.hasNext()) {
        String key = keys.next();
        Object oThis = params.get(key);
        Object oOther = p.params.get(key);
        if ( (oThis==null && oOther!=null) ||
             (oThis!=null && oOther==null) ||
             (oThis!=null && oOther!=null && !oThis.toString().equalsIgnoreCase(oOther.toString())) ) {
          return false;
        }
      }
      // The loop only walks this profile's keys, so without this size check a profile holding
      // those keys plus extra ones would compare equal.
      return (params.size()==p.params.size());
    }

    /**
     * Puts back the same SIP entries as initDefault except sip_expires, which it leaves as it is;
     * push-to-talk entries are untouched and displayName is reset to "user".
     */
    public void setSIPProfile(){
      this.params.put(SIP_REMHOST,ApplicationConfigs.sip_remhost);
      this.params.put(SIP_REMPORT,ApplicationConfigs.sip_remport);
      this.params.put(SIP_LOCALHOST,ApplicationConfigs.sip_lochost);
      this.params.put(SIP_LOCALPORT,ApplicationConfigs.sip_locport);
      this.params.put(SIP_TRANSPORT,ApplicationConfigs.sip_transport);
      this.params.put(SIP_REALM,ApplicationConfigs.sip_realm);
      this.params.put(SIP_USERID,ApplicationConfigs.sip_userid);
      this.params.put("displayName", "user");
      this.params.put(SIP_RTP_PORT1,ApplicationConfigs.sip_rtp_port1);
      this.params.put(SIP_RTP_PORT2,ApplicationConfigs.sip_rtp_port2);
    }
    
    /**
     * Seeds params with the SIP entries, including sip_expires, then the push-to-talk entries;
     * sip_userpass and pttHeadsetKey have name constants but get no entry here.
     */
    private void initDefault() {
      // SIP parameters
      this.params.put(SIP_EXPIRES,ApplicationConfigs.sip_expires);
      this.params.put(SIP_REMHOST,ApplicationConfigs.sip_remhost);
      this.params.put(SIP_REMPORT,ApplicationConfigs.sip_remport);
      this.params.put(SIP_LOCALHOST,ApplicationConfigs.sip_lochost);
      this.params.put(SIP_LOCALPORT,ApplicationConfigs.sip_locport);
      this.params.put(SIP_TRANSPORT,ApplicationConfigs.sip_transport);
      this.params.put(SIP_REALM,ApplicationConfigs.sip_realm);
      this.params.put(SIP_USERID,ApplicationConfigs.sip_userid);
      this.params.put("displayName", "user");
      this.params.put(SIP_RTP_PORT1,ApplicationConfigs.sip_rtp_port1);
      this.params.put(SIP_RTP_PORT2,ApplicationConfigs.sip_rtp_port2);

      initTEDefaults();
    }
    
    
    /**
     * Each TE_* name maps to the constant whose value settingsToProfile validates and stores, so
     * the XML tag name and the params key agree. Application-wide and per-profile constants are
     * mixed here, and the type of the constant decides which getter overload and which static map
     * apply.
     */
    void initTEDefaults(){
      this.params.put(TE_ENABLE, ApplicationConfigs.enable);
      this.params.put(TE_DISABLE_PTT_CLIENT, ApplicationConfigs.disablePTTClient);
      this.params.put(TE_DISABLE_PVT_CALL, ProfileConfigs.disablePrivateCall);
      this.params.put(TE_KEY_CONFIGURATION, ProfileConfigs.callKeyConfiguration);
      this.params.put(TE_ONE_KEY_TIMER_DELAY, ProfileConfigs.oneKeyTimerDelay);
      // te_channel alone maps to a plain Integer rather than a constant; its parsed value goes to
      // defaultChannelID instead of a setting map, so getCopyOf skips it.
      this.params.put(TE_CHANNEL,1);
      this.params.put(TE_IPGROUP,ApplicationConfigs.ipBroadcastGroup);
      this.params.put(TE_BASE_PORT,ApplicationConfigs.ipBasePort);
      this.params.put(TE_PVT_LOCAL_PORT,ApplicationConfigs.sipLocalPort);
      this.params.put(TE_END_SESSION,ApplicationConfigs.gcHangTimer);
      this.params.put(TE_PVT_HANG_TIMER,ApplicationConfigs.pcHangTimer);
      
      this.params.put(TE_TALK_TIMEOUT,ApplicationConfigs.gcFloorHoldTimer);
      this.params.put(TE_PVT_TALK_TIMEOUT,ApplicationConfigs.pcFloorHoldTimer);
      
      this.params.put(TE_LOG_LEVEL,ApplicationConfigs.logLevel);
      this.params.put(TE_GROUPCALL_KEY,ProfileConfigs.gcKey);
      this.params.put(TE_PVTCALL_KEY,ProfileConfigs.pcKey);
      this.params.put(TE_IGNOREKEY_LOCKMODE, ApplicationConfigs.ignoreKeysInLockMode);
      
      this.params.put(TE_GC_JITTER_SIZE, ApplicationConfigs.gcJitterSize);
      this.params.put(TE_PC_JITTER_SIZE, ApplicationConfigs.pcJitterSize);
    }

    /**
     * If the shared map has not been set up, a new one is created; that new map is then held only
     * by this class's static field, not by TEConfigurationManager.
     */
    public void setParam(ApplicationConfigs param, String val) {
      if (applicationMap == null)
        applicationMap = new HashMap<ApplicationConfigs, String>();
      applicationMap.put(param, val);
    }

    /**
     * Returns the stored string, or the constant's defaultValue when none is stored; a null param
     * gives null.
     */
    public String getParam(ApplicationConfigs param) {
      if (param==null) return null;
      String val = applicationMap.get(param);
      return val==null ? param.defaultValue : val;
    }

    /**
     * Unlike getParam it never returns null: a missing value whose default is also null gives an
     * empty string.
     */
    public String getStr(ApplicationConfigs param) {
      String s = getParam(param);
      return s==null ? "" : s;
    }

    /**
     * Missing values and non-numeric text both land in the catch, because parseInt rejects null
     * with NumberFormatException; the result is then 0, so "abc" or an unset setting without a
     * default gives 0 plus one log line.
     */
    public int getInt(ApplicationConfigs param) {
      int n;
      try {
        n = Integer.parseInt(getParam(param));
      } catch (Exception e) {
        Log.e("PTT", "Application: param="+param.name()+" cannot convert to int: "+e.toString());
        n = 0;
      }
      return n;
    }

    /**
     * Boolean.parseBoolean does not throw: null or any text other than "true" in any letter case
     * gives false, so "yes" or "1" read as false without a log entry.
     */
    public boolean getBoolean(ApplicationConfigs param) {
      boolean b;
      try {
        b = Boolean.parseBoolean(getParam(param));
      } catch (Exception e) {
        Log.e("PTT", "Application: param="+param.name()+" cannot convert to boolean: "+e.toString());
        b = false;
      }
      return b;
    }

    /**
     * Writes into the map of the profile that TEChannelManager reports as current; that map must
     * already exist in profileList, because this method does not create one.
     */
    public void setParam(ProfileConfigs param, String val) {
      int currentProfileID = TEChannelManager.getCurrentProfileID();
      HashMap<ProfileConfigs,String> map = profileList.get(currentProfileID);
      map.put(param, val);
    }

    /**
     * Unlike the setter, a missing map for the current profile is tolerated and the constant's
     * defaultValue is returned. settingsToProfile writes profile settings into the index-0 map of
     * profileList, so those values show up here only while that map belongs to the current
     * profile.
     */
    public String getParam(ProfileConfigs param) {
      if (param==null) return null;
      String val = null;
      int currentProfileID = TEChannelManager.getCurrentProfileID();
      HashMap<ProfileConfigs,String> map = profileList.get(currentProfileID);
      if (map!=null) val = map.get(param);
      return val==null ? param.defaultValue : val;
    }

    public String getStr(ProfileConfigs param) {
      String s = getParam(param);
      return s==null ? "" : s;
    }

    public int getInt(ProfileConfigs param) {
      int n;
      try {
        n = Integer.parseInt(getParam(param));
      } catch (Exception e) {
        Log.e("PTT", "Profile: param="+param.name()+" cannot convert to int: "+e.toString());
        n = 0;
      }
      return n;
    }

    public boolean getBoolean(ProfileConfigs param) {
      boolean b;
      try {
        b = Boolean.parseBoolean(getParam(param));
      } catch (Exception e) {
        Log.e("PTT", "Profile: param="+param.name()+" cannot convert to boolean: "+e.toString());
        b = false;
      }
      return b;
    }

    /**
     * Names resolve only against ProfileConfigs, so application-wide settings cannot be set by
     * name; the int overload below first turns the number into decimal text, e.g. 600 becomes
     * "600".
     */
    public void setParam(String name, String val) {
      ProfileConfigs param = ProfileConfigs.get(name);
      setParam(param, val);
    }

    public void setParam(String name, int n) {
      setParam(name, String.valueOf(n));
    }

    /**
     * A name unknown to ProfileConfigs gives null instead of any default.
     */
    public String getParam(String name) {
      ProfileConfigs param = ProfileConfigs.get(name);
      return param==null ? null : getParam(param);
    }

    /**
     * Unlike the typed getStr overloads this one passes null through, for an unknown name or for a
     * constant whose default is null.
     */
    public String getStr(String name) {
      return getParam(name);
    }

    /**
     * Unknown names reach parseInt as null and so return 0, the same as non-numeric text.
     */
    public int getInt(String name) {
      int n;
      try {
        n = Integer.parseInt(getParam(name));
      } catch (Exception e) {
        Log.e("PTT", "Profile: param="+name+" cannot convert to int: "+e.toString());
        n = 0;
      }
      return n;
    }

    public boolean getBoolean(String name) {
      boolean b;
      try {
        b = Boolean.parseBoolean(getParam(name));
      } catch (Exception e) {
        Log.e("PTT", "Profile: param="+name+" cannot convert to boolean: "+e.toString());
        b = false;
      }
      return b;
    }

    /**
     * Returns the live, sorted key view of params: removing a key through it removes that entry
     * from this profile, and later puts appear in it.
     */
    public Set<String> getKeys() {
      return params.keySet();
    }

    /**
     * Accepts true or false in any letter case and returns the input unchanged, so "TRUE" stays
     * "TRUE"; anything else becomes "false". The next two validators and validate_LockMode follow
     * the same rule.
     */
    String validate_te_enable(String val) {
      if(!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")){
        Log.e("PTT", "Error validating te_enable: Using default value");
        val="false"; 
      }
      return val;
    }

    String validate_disablePTTClient(String val) {      
      if(!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")){
        Log.e("PTT", "Error validating disablePTTClient: Using default value");
        val="false";
      }
      return val;
    }

    String validate_disablePrivateCall(String val) {
      if(!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")){
        Log.e("PTT", "Error validating disablePrivateCall: Using default value");
        val="false";
      }
      return val;
    }

    /**
     * Returns val as given when it parses to an int within min..max or equal to alt, otherwise the
     * decimal text of def. Because the original text is returned, "0010000" for a talk timeout
     * stays "0010000" since it parses to 10000. With min 10000, max 90000, alt 0 and def 60000:
     * "0" is kept, "95000" becomes "60000", and "abc" fails to parse and also becomes "60000".
     */
    String validate_te_setting(String val, int min, int max, int alt, int def) {
      try{
        int iVal= Integer.parseInt(val);
        if(iVal < min || iVal > max){
          if(iVal != alt){
            Log.e("PTT", "Error validating setting: Using default value");
            val=String.valueOf(def); 
          }
        }
      }
      catch(NumberFormatException e){
        Log.e("PTT", e.toString());
        Log.e("PTT", "Error validating setting: Using default value");
        val=String.valueOf(def); 
      }
      
      return val;
    }

    String validate_te_ipgroup(String val) {
      // Valid Range 239.0.0.0 -> 239.255.255.255

      try 
      {
        long ipLo = ipToLong(InetAddress.getByName(min_BaseIp));
        long ipHi = ipToLong(InetAddress.getByName(max_BaseIp));
        long ipToTest = ipToLong(InetAddress.getByName(val));
        if(ipToTest < ipLo || ipToTest > ipHi){
          Log.e("PTT", "Error validating IP_ADDRESS_BASE: Using default value");
          val=def_BaseIp;
        }
      } 
      catch (UnknownHostException e) {
        Log.e("PTT", e.getMessage());
        Log.e("PTT", "Error validating IP_ADDRESS_BASE: Using default value");
        val=def_BaseIp;
      }
      
      return val;
    }

    public static long ipToLong(InetAddress ip) 

    {
      // Folds the address bytes in network order, most significant first.
      byte[] octets = ip.getAddress();
      long result = 0;
      
      for (byte octet : octets) {
        result <<= 8;
        //do not sign extend
        result |= octet & 0xff; 
      }
      
      return result;  
    }

    /**
     * Keeps the level word as given when it is None, Error, Warning, Info or Debug in any letter
     * case; anything else becomes "None". The stored word later feeds WPhone.logLevelString2Int at
     * the end of settingsToProfile.
     */
    String validate_log_level(String val) {
      if(!val.equalsIgnoreCase("None") 
          && !val.equalsIgnoreCase("Error") 
          && !val.equalsIgnoreCase("Warning") 
          && !val.equalsIgnoreCase("Info") 
          && !val.equalsIgnoreCase("Debug")){
        Log.e("PTT", "Error validating log_level: Using default value");
        val="None";
      }
      return val;
    }

    /**
     * Returns the key name as given when it is L1, L2, R1 or R2 in any letter case, so "r1" stays
     * "r1", otherwise the caller's default; callers then append "-Single" or "-Double" to the
     * result.
     */
    String validate_callKey(String val, String def) {
      if(!val.equalsIgnoreCase("L1") 
          && !val.equalsIgnoreCase("L2") 
          && !val.equalsIgnoreCase("R1") 
          && !val.equalsIgnoreCase("R2")){
        Log.e("PTT", "Error validating callKey: Using default value");
      }
      else
        def= val;
      
      return def;
    }

    String validate_LockMode(String val){
      if(!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")){
        Log.e("PTT", "Error validating ignoreKeysInLockMode: Using default value");
        val="false";
      }
      return val;
    }

    public int getDefaultChannelID(){
      return defaultChannelID;
    }
    
    public synchronized void setDefaultChannelID(int d){
      defaultChannelID=d;
    }
    
    /**
     * Keys for the SIP entries in params; sip_userpass is the only one that initDefault never
     * adds.
     */
    public static final String SIP_EXPIRES     = "sip_expires";
    public static final String SIP_REMHOST     = "sip_remhost";
    public static final String SIP_REALM       = "sip_realm";
    public static final String SIP_REMPORT     = "sip_remport";
    public static final String SIP_LOCALHOST   = "sip_lochost";
    public static final String SIP_LOCALPORT   = "sip_locport";
    public static final String SIP_TRANSPORT   = "sip_transport";
    public static final String SIP_USERID      = "sip_userid";
    public static final String SIP_USERPASS    = "sip_userpass";
    public static final String SIP_RTP_PORT1   = "sip_rtp_port1";
    public static final String SIP_RTP_PORT2   = "sip_rtp_port2";
    
    /**
     * These names serve both as keys in params and as the XML element names that settingsToProfile
     * looks for; pttHeadsetKey is used only as an element name.
     */
    public static final String TE_ENABLE                  = "te_enable";
    public static final String TE_LOG_LEVEL               = "log_level";
    public static final String TE_DISABLE_PTT_CLIENT      = "disablePTTClient";
    public static final String TE_DISABLE_PVT_CALL        = "disablePrivateCall";
    public static final String TE_KEY_CONFIGURATION       = "keyConfiguration";
    public static final String TE_ONE_KEY_TIMER_DELAY     = "oneKeyTimerDelay";
    public static final String TE_CHANNEL                 = "te_channel";
    public static final String TE_IPGROUP                 = "te_ipgroup";
    public static final String TE_BASE_PORT               = "te_IP_PORT_BASE";
    public static final String TE_PVT_LOCAL_PORT          = "te_PvtLocalPort";
    public static final String TE_PVT_HANG_TIMER          = "te_PvtHangTimerDuration";
    public static final String TE_END_SESSION             = "te_END_SESSION";
    public static final String TE_TALK_TIMEOUT            = "te_TalkTimeOut";
    public static final String TE_PVT_TALK_TIMEOUT        = "te_pvtTalkTimeOut";
    public static final String TE_GROUPCALL_KEY           = "groupCallKey";
    public static final String TE_PVTCALL_KEY             = "privateCallKey";
    public static final String TE_HEADSET_KEY             = "pttHeadsetKey";
    public static final String TE_IGNOREKEY_LOCKMODE      = "ignoreKeysInLockMode";
    public static final String TE_GC_JITTER_SIZE          = "gcJitterSize";
    public static final String TE_PC_JITTER_SIZE          = "pcJitterSize";

    // settings
    static HashMap<ApplicationConfigs, String> applicationMap = TEConfigurationManager.applicationConfig;
    /**
     * Like applicationMap just above, this field holds the map object TEConfigurationManager had
     * when the class loaded, so writes here go into that same object; it holds one map of profile
     * settings per profile ID.
     */
    static SparseArray<HashMap<ProfileConfigs,String>> profileList = TEConfigurationManager.profileList;

    /**
     * Applies push-to-talk settings from every setting element in doc and returns false only when
     * TEConfigurationManager has no instance; a document without setting nodes returns true and
     * changes nothing. Each element is checked against the tags in a fixed order and only the
     * first tag found is applied, so an element holding both te_enable and log_level updates
     * te_enable alone. Each stored value is also saved through the configuration manager, except
     * te_channel, which only sets defaultChannelID.
     */
    public boolean settingsToProfile(Document doc) {
        // Set TE settings
          
        NodeList node_list = XmlUti.xpathResult(doc, "//setting");
        if(node_list == null) 
        {
            com.symbol.wsm.android.tools.Log.te.dbg2(com.symbol.wsm.android.tools.Log.Module.CMG.name(), "XML-Error: Error in finding settings nodes.");
            return true;
        }

        int node_list_length = node_list.getLength();
        String value;
        // Profile settings go to the map at index 0 of the SparseArray, which is the one with the
        // smallest profile ID, not to the current profile's map used by setParam and getParam.
        HashMap<ProfileConfigs,String> profileMap = profileList.valueAt(0);
        // The manager is fetched before the loop, so a missing instance ends the method before any
        // setting is changed.
        TEConfigurationManager configurationManager = TEConfigurationManager.getInstance(); 
        if(configurationManager == null) 
          return false;
          
        for(int i=0; i < node_list_length; i++) {
            Node node = node_list.item(i);
            Element nd = ((Element)node);
            // getElementsByTagName searches all descendants of the setting element and item(0)
            // takes the first match; an element with no text child counts as absent and the search
            // moves on to the next tag.
            Element eleTE_ENABLE = (Element)nd.getElementsByTagName(TE_ENABLE).item(0);
            if((eleTE_ENABLE != null) && (eleTE_ENABLE.getFirstChild() != null)){  
              value = eleTE_ENABLE.getFirstChild().getNodeValue().trim();
              value=validate_te_enable(value);
              applicationMap.put(ApplicationConfigs.enable,value);
              configurationManager.saveApplicationConfiguration(ApplicationConfigs.enable.name(), applicationMap.get(ApplicationConfigs.enable));
            }
            else
            {
              Element eleTE_disablePTTClient = (Element)nd.getElementsByTagName(TE_DISABLE_PTT_CLIENT).item(0);
              if((eleTE_disablePTTClient != null) && (eleTE_disablePTTClient.getFirstChild() != null))
              {
                value = eleTE_disablePTTClient.getFirstChild().getNodeValue().trim();
                value = validate_disablePTTClient(value);
                applicationMap.put(ApplicationConfigs.disablePTTClient,value);
                configurationManager.saveApplicationConfiguration(ApplicationConfigs.disablePTTClient.name(), applicationMap.get(ApplicationConfigs.disablePTTClient));
              }
              else
              {
                Element eleTE_DISABLE_PVT_CALL = (Element)nd.getElementsByTagName(TE_DISABLE_PVT_CALL).item(0);
                if((eleTE_DISABLE_PVT_CALL != null) && (eleTE_DISABLE_PVT_CALL.getFirstChild() != null))
                {
                  value = eleTE_DISABLE_PVT_CALL.getFirstChild().getNodeValue().trim();
                  value = validate_disablePrivateCall(value);
                  // disablePrivateCall is a profile setting, so it goes to profileMap rather than
                  // applicationMap.
                  profileMap.put(ProfileConfigs.disablePrivateCall,value);
                  configurationManager.saveProfileConfiguration(ProfileConfigs.disablePrivateCall.name(), profileMap.get(ProfileConfigs.disablePrivateCall));
                }
                else
                {
                  Element eleTE_KEY_CONFIGURATION = (Element)nd.getElementsByTagName(TE_KEY_CONFIGURATION).item(0);
                  if((eleTE_KEY_CONFIGURATION != null) && (eleTE_KEY_CONFIGURATION.getFirstChild() != null))
                  {
                    value = eleTE_KEY_CONFIGURATION.getFirstChild().getNodeValue().trim();
                    // Any number other than 0, negative ones included, is stored as "1", e.g. "2"
                    // gives "1"; text that is not a number throws NumberFormatException out of
                    // this method, leaving settings from earlier elements already stored and
                    // saved.
                    int noOfKeys = Integer.parseInt(value);
                    if(noOfKeys == 0)
                      profileMap.put(ProfileConfigs.callKeyConfiguration,"0");
                    else
                      profileMap.put(ProfileConfigs.callKeyConfiguration,"1");
                    configurationManager.saveProfileConfiguration(ProfileConfigs.callKeyConfiguration.name(), profileMap.get(ProfileConfigs.callKeyConfiguration));
                  }
                  else
                  {
                    Element eleTE_ONE_KEY_TIMER_DELAY = (Element)nd.getElementsByTagName(TE_ONE_KEY_TIMER_DELAY).item(0);
                    if((eleTE_ONE_KEY_TIMER_DELAY != null) && (eleTE_ONE_KEY_TIMER_DELAY.getFirstChild() != null))
                    {
                      value = eleTE_ONE_KEY_TIMER_DELAY.getFirstChild().getNodeValue().trim();
                      value=validate_te_setting(value, min_one_key_timer_delay, max_one_key_timer_delay, def_one_key_timer_delay, def_one_key_timer_delay);
                      profileMap.put(ProfileConfigs.oneKeyTimerDelay,value);
                      configurationManager.saveProfileConfiguration(ProfileConfigs.oneKeyTimerDelay.name(), profileMap.get(ProfileConfigs.oneKeyTimerDelay));
                    }
                    else
                    {
                      Element eleTE_CHANNEL = (Element)nd.getElementsByTagName(TE_CHANNEL).item(0);
                      if((eleTE_CHANNEL != null) && (eleTE_CHANNEL.getFirstChild() != null)){
                        value = eleTE_CHANNEL.getFirstChild().getNodeValue().trim();
                        value=validate_te_setting(value, min_channel, max_channel, def_channel, def_channel);
                        // validate_te_setting returns either text that already parsed or the
                        // decimal text of 1, so this parse cannot fail; "40" gives channel 1.
                        defaultChannelID=  Integer.parseInt(value);
                      }
                      else
                      {
                        Element eleTE_TALK_TIMEOUT = (Element)nd.getElementsByTagName(TE_TALK_TIMEOUT).item(0);
                        if((eleTE_TALK_TIMEOUT != null) && (eleTE_TALK_TIMEOUT.getFirstChild() != null)){
                          value = eleTE_TALK_TIMEOUT.getFirstChild().getNodeValue().trim();
                          // Both talk timeouts share 10000..90000 with 0 as the extra allowed
                          // value and 60000 as the fallback; the group one goes to
                          // gcFloorHoldTimer and the private one below to pcFloorHoldTimer.
                          value=validate_te_setting(value, min_TalkTimeOut, max_TalkTimeOut, alt_TalkTimeOut, def_TalkTimeOut);
                          applicationMap.put(ApplicationConfigs.gcFloorHoldTimer,value);
                          configurationManager.saveApplicationConfiguration(ApplicationConfigs.gcFloorHoldTimer.name(), applicationMap.get(ApplicationConfigs.gcFloorHoldTimer));
                        }
                        else
                        {
                          Element eleTE_PVT_TALK_TIMEOUT = (Element)nd.getElementsByTagName(TE_PVT_TALK_TIMEOUT).item(0);
                          if((eleTE_PVT_TALK_TIMEOUT != null) && (eleTE_PVT_TALK_TIMEOUT.getFirstChild() != null)){
                            value = eleTE_PVT_TALK_TIMEOUT.getFirstChild().getNodeValue().trim();
                            value=validate_te_setting(value, min_TalkTimeOut, max_TalkTimeOut, alt_TalkTimeOut, def_TalkTimeOut);
                            applicationMap.put(ApplicationConfigs.pcFloorHoldTimer,value);
                            configurationManager.saveApplicationConfiguration(ApplicationConfigs.pcFloorHoldTimer.name(), applicationMap.get(ApplicationConfigs.pcFloorHoldTimer));
                          }
                          else
                          {
                            Element eleTE_END_SESSION = (Element)nd.getElementsByTagName(TE_END_SESSION).item(0);
                            if((eleTE_END_SESSION != null) && (eleTE_END_SESSION.getFirstChild() != null)){
                              value = eleTE_END_SESSION.getFirstChild().getNodeValue().trim();
                              // Group and private hang timers share 1000..10000 with fallback
                              // 10000, e.g. "500" becomes "10000".
                              value=validate_te_setting(value, min_EndSession, max_EndSession, def_EndSession, def_EndSession);
                              applicationMap.put(ApplicationConfigs.gcHangTimer,value);
                              configurationManager.saveApplicationConfiguration(ApplicationConfigs.gcHangTimer.name(), applicationMap.get(ApplicationConfigs.gcHangTimer));
                            }
                            else
                            {
                              Element eleTE_PVT_HANG_TIMER = (Element)nd.getElementsByTagName(TE_PVT_HANG_TIMER).item(0);
                              if((eleTE_PVT_HANG_TIMER != null) && (eleTE_PVT_HANG_TIMER.getFirstChild() != null)){
                                value = eleTE_PVT_HANG_TIMER.getFirstChild().getNodeValue().trim();
                                value=validate_te_setting(value, min_EndSession, max_EndSession, def_EndSession, def_EndSession);
                                applicationMap.put(ApplicationConfigs.pcHangTimer,value);
                                configurationManager.saveApplicationConfiguration(ApplicationConfigs.pcHangTimer.name(), applicationMap.get(ApplicationConfigs.pcHangTimer));
                              }
                              else
                              {
                                Element eleTE_PVT_LOCAL_PORT = (Element)nd.getElementsByTagName(TE_PVT_LOCAL_PORT).item(0);
                                if((eleTE_PVT_LOCAL_PORT != null) && (eleTE_PVT_LOCAL_PORT.getFirstChild() != null)){
                                  value = eleTE_PVT_LOCAL_PORT.getFirstChild().getNodeValue().trim();
                                  // A port below 1024 such as "80" becomes "4080", while "8080" is
                                  // kept.
                                  value=validate_te_setting(value, min_Port, max_Port, def_PvtLocalPort, def_PvtLocalPort);
                                  applicationMap.put(ApplicationConfigs.sipLocalPort,value);
                                  configurationManager.saveApplicationConfiguration(ApplicationConfigs.sipLocalPort.name(), applicationMap.get(ApplicationConfigs.sipLocalPort));
                                }
                                else
                                {
                                  Element eleTE_IPGROUP = (Element)nd.getElementsByTagName(TE_IPGROUP).item(0);
                                  if((eleTE_IPGROUP != null) && (eleTE_IPGROUP.getFirstChild() != null)){
                                    value = eleTE_IPGROUP.getFirstChild().getNodeValue().trim();
                                    value=validate_te_ipgroup(value);
                                    applicationMap.put(ApplicationConfigs.ipBroadcastGroup,value);
                                    configurationManager.saveApplicationConfiguration(ApplicationConfigs.ipBroadcastGroup.name(), applicationMap.get(ApplicationConfigs.ipBroadcastGroup));
                                  }
                                  else
                                  {
                                    Element eleTE_BASE_PORT = (Element)nd.getElementsByTagName(TE_BASE_PORT).item(0);
                                    if((eleTE_BASE_PORT != null) && (eleTE_BASE_PORT.getFirstChild() != null)){
                                      value = eleTE_BASE_PORT.getFirstChild().getNodeValue().trim();
                                      value=validate_te_setting(value, min_Port, max_Port, def_BasePort, def_BasePort);
                                      applicationMap.put(ApplicationConfigs.ipBasePort,value);
                                      configurationManager.saveApplicationConfiguration(ApplicationConfigs.ipBasePort.name(), applicationMap.get(ApplicationConfigs.ipBasePort));
                                    }
                                    else
                                    {
                                      Element eleTE_LOG_LEVEL = (Element)nd.getElementsByTagName(TE_LOG_LEVEL).item(0);
                                      if((eleTE_LOG_LEVEL != null) && (eleTE_LOG_LEVEL.getFirstChild() != null)){
                                        value = eleTE_LOG_LEVEL.getFirstChild().getNodeValue().trim();
                                        // The level stored here is the one applied to WPhone
                                        // logging after the loop, so when several elements carry
                                        // log_level the last one wins.
                                        value=validate_log_level(value);
                                        applicationMap.put(ApplicationConfigs.logLevel,value);
                                        configurationManager.saveApplicationConfiguration(ApplicationConfigs.logLevel.name(), applicationMap.get(ApplicationConfigs.logLevel));
                                      }
                                      else
                                      {
                                        Element eleTE_GROUPCALL_KEY = (Element)nd.getElementsByTagName(TE_GROUPCALL_KEY).item(0);
                                        if((eleTE_GROUPCALL_KEY != null) && (eleTE_GROUPCALL_KEY.getFirstChild() != null)){
                                          value = eleTE_GROUPCALL_KEY.getFirstChild().getNodeValue().trim();
                                          // An invalid key name falls back to L2, giving
                                          // "L2-Single"; a valid one such as "R1" gives
                                          // "R1-Single".
                                          value=validate_callKey(value,"L2");
                                          // The validated key replaces whatever gcKey held.
                                          value = value + "-Single";
                                          profileMap.put(ProfileConfigs.gcKey, value);
                                          configurationManager.saveProfileConfiguration(ProfileConfigs.gcKey.name(), profileMap.get(ProfileConfigs.gcKey));
                                        }
                                        else
                                        {
                                          Element eleTE_PVTCALL_KEY = (Element)nd.getElementsByTagName(TE_PVTCALL_KEY).item(0);
                                          if((eleTE_PVTCALL_KEY != null) && (eleTE_PVTCALL_KEY.getFirstChild() != null)){
                                            value = eleTE_PVTCALL_KEY.getFirstChild().getNodeValue().trim();
                                            // Same rule as the group key, with L1 as the fallback,
                                            // so an invalid name gives "L1-Single".
                                            value=validate_callKey(value,"L1");
                                            value = value + "-Single";
                                            profileMap.put(ProfileConfigs.pcKey, value);
                                            configurationManager.saveProfileConfiguration(ProfileConfigs.pcKey.name(), profileMap.get(ProfileConfigs.pcKey));
                                          }
                                          else
                                          {
                                            String headSetConfigValue = "";
                                            Element eleTE_HEADSET_KEY = (Element)nd.getElementsByTagName(TE_HEADSET_KEY).item(0);
                                            if((eleTE_HEADSET_KEY != null) && (eleTE_HEADSET_KEY.getFirstChild() != null)){
                                              // The headset key is appended to whatever gcKey and
                                              // pcKey hold at this moment, so groupCallKey and
                                              // privateCallKey must come in earlier setting
                                              // elements to be part of the result, and a second
                                              // pttHeadsetKey element appends again. Example:
                                              // gcKey "L2-Single", pcKey "L1-Single" and headset
                                              // "R2" give "L2-Single,R2-Single" and
                                              // "L1-Single,R2-Double".
                                              String gcKey = profileMap.get(ProfileConfigs.gcKey);
                                              String pcKey = profileMap.get(ProfileConfigs.pcKey);
                                              String headSetKey = validate_callKey(eleTE_HEADSET_KEY.getFirstChild().getNodeValue().trim(),"R2");
                                              gcKey = gcKey + "," + headSetKey + "-Single" ;
                                              profileMap.put(ProfileConfigs.gcKey, gcKey);
                                              configurationManager.saveProfileConfiguration(ProfileConfigs.gcKey.name(),gcKey);
                                              pcKey =  pcKey + "," + headSetKey + "-Double" ; 
                                              profileMap.put(ProfileConfigs.pcKey, pcKey);
                                              configurationManager.saveProfileConfiguration(ProfileConfigs.pcKey.name(),pcKey);
                                            }
                                            else
                                            {
                                              // This check runs for every setting element carrying
                                              // none of the tags above, including elements that go
                                              // on to apply lock mode or a jitter size and
                                              // elements with no known tag at all, so it can
                                              // change both keys besides the element's own
                                              // setting. When the two key strings match ignoring
                                              // case, both are replaced by fixed pairs that share
                                              // R2 as the headset key.
                                              if(profileMap.get(ProfileConfigs.gcKey).equalsIgnoreCase(profileMap.get(ProfileConfigs.pcKey)))
                                              {
                                                Log.e("PTT", "Can not use same callKey for Group, Private or Headset, Using default values");
                                                headSetConfigValue = "L2-Single,R2-Single";
                                                profileMap.put(ProfileConfigs.gcKey,headSetConfigValue);
                                                configurationManager.saveProfileConfiguration(ProfileConfigs.gcKey.name(), headSetConfigValue);
                                                headSetConfigValue = "L1-Single,R2-Single";
                                                profileMap.put(ProfileConfigs.pcKey,headSetConfigValue);
                                                configurationManager.saveProfileConfiguration(ProfileConfigs.pcKey.name(), headSetConfigValue);
                                              }
                            
                                              Element eleTE_IGNOREKEY_LOCKMODE = (Element)nd.getElementsByTagName(TE_IGNOREKEY_LOCKMODE).item(0);
                                              if((eleTE_IGNOREKEY_LOCKMODE != null) && (eleTE_IGNOREKEY_LOCKMODE.getFirstChild() != null)){
                                                value = eleTE_IGNOREKEY_LOCKMODE.getFirstChild().getNodeValue().trim();
                                                value=validate_LockMode(value);
                                                applicationMap.put(ApplicationConfigs.ignoreKeysInLockMode,value);
                                                configurationManager.saveApplicationConfiguration(ApplicationConfigs.ignoreKeysInLockMode.name(), applicationMap.get(ApplicationConfigs.ignoreKeysInLockMode));
                                              }
                                              else
                                              {
                                                Element eleTE_GC_JITTER_SIZE = (Element)nd.getElementsByTagName(TE_GC_JITTER_SIZE).item(0);
                                                if((eleTE_GC_JITTER_SIZE != null) && (eleTE_GC_JITTER_SIZE.getFirstChild() != null)){
                                                  value = eleTE_GC_JITTER_SIZE.getFirstChild().getNodeValue().trim();
                                                  // Jitter sizes outside 2..4 become 3, e.g. "6" gives
                                                  // "3"; the private-call size below follows the same
                                                  // rule.
                                                  value=validate_te_setting(value,min_gc_jitterSize, max_gc_jitterSize, def_gc_jitterSize, def_gc_jitterSize);
                                                  applicationMap.put(ApplicationConfigs.gcJitterSize,value);
                                                  configurationManager.saveApplicationConfiguration(ApplicationConfigs.gcJitterSize.name(), applicationMap.get(ApplicationConfigs.gcJitterSize));
                                                }
                                                else
                                                {
                                                  Element eleTE_PC_JITTER_SIZE = (Element)nd.getElementsByTagName(TE_PC_JITTER_SIZE).item(0);
                                                  if((eleTE_PC_JITTER_SIZE != null) && (eleTE_PC_JITTER_SIZE.getFirstChild() != null)){
                                                    value = eleTE_PC_JITTER_SIZE.getFirstChild().getNodeValue().trim();
                                                    value=validate_te_setting(value,min_pc_jitterSize, max_pc_jitterSize, def_pc_jitterSize, def_pc_jitterSize);
                                                    applicationMap.put(ApplicationConfigs.pcJitterSize,value);
                                                    configurationManager.saveApplicationConfiguration(ApplicationConfigs.pcJitterSize.name(), applicationMap.get(ApplicationConfigs.pcJitterSize));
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
          }

        // Set log level
        int logLevel  = WPhone.logLevelString2Int(applicationMap.get(ApplicationConfigs.logLevel));
        // The level word in applicationMap is converted and applied once, after all elements,
        // rather than per log_level element.
        WPhone.initLogging(logLevel);

        com.symbol.wsm.android.tools.Log.te.dbg("settingsToProfile() --- done.");
        // Dumping after the loop makes the log show the values in effect once every setting
        // element has been applied.
        dumpSettingstoLog();
        return true;
    }

    /**
     * Reads every value through the getStr overloads, so unset entries show their defaults and
     * profile entries come from the current profile's map, which need not be the index-0 map that
     * settingsToProfile writes. te_channel is taken from defaultChannelID and shows -1 until a
     * channel has been set.
     */
    public void dumpSettingstoLog() {

        String str = "Settings --- ";
        str += TE_ENABLE + "=" + getStr(ApplicationConfigs.enable) + ", ";
        str += TE_DISABLE_PTT_CLIENT + "=" + getStr(ApplicationConfigs.disablePTTClient) + ", ";
        str += TE_DISABLE_PVT_CALL + "=" + getStr(ProfileConfigs.disablePrivateCall) + ", ";
        str += "callKeyConfiguration=" + getStr(ProfileConfigs.callKeyConfiguration) + ", ";
        str += TE_ONE_KEY_TIMER_DELAY + "=" + getStr(ProfileConfigs.oneKeyTimerDelay) + ", ";
        str += TE_CHANNEL + "=" + defaultChannelID+ ", ";
        str += TE_TALK_TIMEOUT + "=" + getStr(ApplicationConfigs.gcFloorHoldTimer)+ ", ";
        str += TE_PVT_TALK_TIMEOUT + "=" + getStr(ApplicationConfigs.pcFloorHoldTimer)+ ", ";
        str += TE_END_SESSION + "=" + getStr(ApplicationConfigs.gcHangTimer)+ ", ";
        str += TE_PVT_HANG_TIMER + "=" + getStr(ApplicationConfigs.pcHangTimer)+ ", ";
        str += TE_PVT_LOCAL_PORT + "=" + getStr(ApplicationConfigs.sipLocalPort) + ", ";
        str += TE_IPGROUP + "=" + getStr(ApplicationConfigs.ipBroadcastGroup) + ", ";
        str += TE_BASE_PORT + "=" + getStr(ApplicationConfigs.ipBasePort) + ", ";
        str += TE_LOG_LEVEL + "=" + getStr(ApplicationConfigs.logLevel) + ", ";
        str += TE_GROUPCALL_KEY + "=" + getStr(ProfileConfigs.gcKey) + ", ";
        str += TE_PVTCALL_KEY + "=" + getStr(ProfileConfigs.pcKey) + ", ";
        str += TE_IGNOREKEY_LOCKMODE + "=" + getStr(ApplicationConfigs.ignoreKeysInLockMode) + ", ";
        str += TE_GC_JITTER_SIZE + "=" + getStr(ApplicationConfigs.gcJitterSize)+ ", ";
        str += TE_PC_JITTER_SIZE + "=" + getStr(ApplicationConfigs.pcJitterSize);
        com.symbol.wsm.android.tools.Log.te.dbg(str);
    }


}
