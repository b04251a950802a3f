package com.symbol.channels;

/*
 * @brief Holds all the possible config parameter that can go into the TE. 
 * <p>
 * This enum is used to validate and provide effective functional use of the configs
 */
public class TEConfiguration {

	
	/**
	 * @brief Validation types enum used by the defaultParams enum to declare an associated configuration type
	 */
	public enum ValidationType
	{
		StringEnum, 		/* One of a list of allowed strings */
		Int, 				/* Any integer */
		IntRange, 			/* 2 integers: min and max */
		IntRangeWithDisable,/* 3 integers: min, max and disabled value */
		String, 			/* Any string */
		StringAlphaNumeric, /* A string with only alphanumeric values, no symbols */
		StringFileName,		/* A string with valid file name characters */
		StringBoolean,		/* Values: true or false */
		IPAddress,			/* e.g. 192.168.1.1 */
		/**
		 * Key values take the form "L1-Double", or a comma-separated list such as
		 * "L2-Single,R2-Single"; an empty string is used for no key.
		 */
		KeyType
	}




	/*
	 * @brief This enum defines all valid application configurations recognized by the some components of the PTT Express solution.
	 * Names are case sensitive
	 */

	public enum ApplicationConfigs
	{	//TE
		enable("false", ValidationType.StringBoolean),
		
		//PTT
		disablePTTClient("false", ValidationType.StringBoolean),
		
		defaultProfileID("1",ValidationType.Int),
		
		//Lock timer
		ignoreKeysInLockMode("false", ValidationType.StringBoolean),
		
		//Call statistics logs
		enableCDR("false", ValidationType.StringBoolean),		
		cdrSize("5000", ValidationType.IntRange,100,25000),
		
		logLevel("None",ValidationType.StringEnum,"None","Debug","Info","Error","Warning"),
		logDir("ptt",ValidationType.StringFileName), 
		audioDir("audio",ValidationType.StringFileName),
		
		muteExitTimer("120000", ValidationType.IntRange, 0, 8640000),

		//Standby Timer 		
		gcFloorHoldTimer("60000", ValidationType.IntRangeWithDisable, 10000, 90000,0),
		/**
		 * 0 lies outside 10000..90000 but is accepted as the disabled value.
		 */
		pcFloorHoldTimer("60000", ValidationType.IntRangeWithDisable, 10000, 90000,0),
		gcHangTimer("10000", ValidationType.IntRange, 1000, 10000),
		pcHangTimer("10000", ValidationType.IntRange, 1000, 10000),
		
		//Coexistance with other voice apps
		fullDuplexClientCoexistence("true",ValidationType.StringBoolean),
		vibrateOnVoiceCall("true",ValidationType.StringBoolean),
		headsetKey("R2", ValidationType.StringAlphaNumeric),
		
		//Profiles		
		profileSwitchKey("L1-Double",ValidationType.KeyType), 
		allowProfileSwitchFromUI("true", ValidationType.StringBoolean),
		allowProfileSwitchFromKey("true", ValidationType.StringBoolean),
		
		//RTP 		
		ipBroadcastGroup("239.192.2.2",ValidationType.IPAddress),
		/**
		 * 1024..49151 is the registered port range, so well-known ports below it are refused.
		 */
		ipBasePort("5000",  ValidationType.IntRange,1024,49151),
		sipLocalPort("4080",  ValidationType.IntRange,1024,49151),
		gcJitterSize("3", ValidationType.IntRange,  2, 4),
		pcJitterSize("3", ValidationType.IntRange,  2, 4),
		gcRetransmit("false", ValidationType.StringBoolean),
		noiseReduction("false", ValidationType.StringBoolean),

		//SIP 

		sip_userid("userid",null),
		/**
		 * A null validation type means these SIP entries carry no validation rules, and several
		 * default to an empty string.
		 */
		sip_userpass("",null),
		sip_transport("UDP",null),
		sip_lochost("",null),
		sip_locport("4080",null),
		sip_remhost("",null),
		sip_remport("4080",null),
		sip_realm("",null),
		sip_expires("",null),
		sip_rtp_port1("50010",null),
		sip_rtp_port2("50010",null),  
		
		
		//QOS
		/**
		 * The value goes into the IP header's traffic class byte, so the allowed values are the
		 * standard DSCP code points shifted left by two: class selectors 0 to 224, assured
		 * forwarding 40 to 152, and expedited forwarding 184. The default 192 is CS6.
		 */
		dscp("192",ValidationType.StringEnum,"0","32","40","48","56","64","72","80","88","96","104",
				"112","120","128","136","144","152","160","184","192","224"),

		//Application Version
		version("1.1",null);
		
		/**
		 * Defaults are kept as strings whatever the validation type, so numbers and booleans must
		 * be parsed by the caller.
		 */
		public final String defaultValue;
		final ValidationType validationType;
		/**
		 * Always an Object array, since varargs yields an empty array when no arguments follow the
		 * validation type.
		 */
		final Object bundle;


		/**
		 * The varargs hold the validation arguments for the type: two ints (min, max) for
		 * IntRange, three (min, max, disabled value) for IntRangeWithDisable, and the allowed
		 * strings for StringEnum. For example, cdrSize stores {100, 25000}, and its default of
		 * 5000 lies inside that range.
		 */
		private ApplicationConfigs(String defaultValue, ValidationType validationType, Object... objects)
		{
			this.defaultValue = defaultValue;
			this.validationType = validationType;
			bundle = objects;
		}
		
		

		/**
		 * Matches the constant name exactly and case-sensitively. It returns null for an unknown
		 * name or a null input instead of throwing, unlike valueOf.
		 */
		public static ApplicationConfigs get(String configString)
		{
			for(ApplicationConfigs config : ApplicationConfigs.values())
				if(config.name().equals(configString))
					return config;

			return null;	
		}

	}





	/*
	 * @brief This enum defines all profile config parameters
	 * Follows the same rules as ApplicationConfigs
	 */
	public enum ProfileConfigs
	{
		identifierTone("profile.wav", ValidationType.StringFileName),
		disablePrivateCall("false",ValidationType.StringBoolean),
		scanOnlyHome("true",ValidationType.StringBoolean),
		alternativeChannelSwitchTimer("10000",ValidationType.IntRange,0,8640000),
		enablePriority("true",ValidationType.StringBoolean),
		audioFeedback("Default",ValidationType.StringEnum,"Off","Default"),
		/**
		 * Only 0 or 1 are accepted.
		 */
		callKeyConfiguration("1",ValidationType.IntRange,0,1),
		
		//Keys
		gcKey("L2-Single,R2-Single",ValidationType.KeyType),
		pcKey("L2-Double,R2-Double",ValidationType.KeyType),
		alternativeChannelSwitchKey("L1-Single",ValidationType.KeyType),
		emergencyChannelKey("",ValidationType.KeyType),
		muteKey("",ValidationType.KeyType),

		//UI interaction
		pttClientStatusUILock("false",ValidationType.StringBoolean),
		allowChannelSwitchFromUI("true",ValidationType.StringBoolean),
		allowChannelSwitchFromKey("true",ValidationType.StringBoolean),
		allowMuteFromUI("false",ValidationType.StringBoolean),
		allowMuteFromKey("false",ValidationType.StringBoolean),
		oneKeyTimerDelay("600",ValidationType.IntRange,400,1000),

		//Group list name
		profileName("Default Profile",ValidationType.String),
		profileId("1",ValidationType.Int),
		
		//Profile state
		profileEnable("true",ValidationType.StringBoolean),

		profileLanguage("en",ValidationType.String);

		public final String defaultValue;
		final ValidationType validationType;
		final Object objects;

		/**
		 * Same layout as ApplicationConfigs, with the validation arguments held in the field named
		 * objects.
		 */
		private ProfileConfigs(String defaultValue, ValidationType validationType, Object... objects)
		{
			this.defaultValue = defaultValue;
			this.validationType = validationType;
			this.objects = objects;
		}

		/**
		 * Same exact, case-sensitive lookup, returning null when no constant matches.
		 */
		public static ProfileConfigs get(String configString)
		{
			for(ProfileConfigs config : ProfileConfigs.values())
				if(config.name().equals(configString))
					return config;

			return null;	
		}
	}	
};
