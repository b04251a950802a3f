/*
 * Converts SIP header names between the spellings found in messages and enumerators. toEnumerator
 * accepts full names in any case, with '-' or '_', and also accepts the single-letter compact
 * forms. The instance toString produces the canonical mixed-case spelling. The static toString
 * chains the two, so it normalises any name it recognises and passes other names through
 * unchanged.
 */
package com.symbol.sip.enumerators;

public enum SipHeaders
{
	ACCEPT,
	ACCEPT_CONTACT,
	ACCEPT_ENCODING,
	ACCEPT_LANGUAGE,
	ACCEPT_RESOURCE_PRIORITY,
	ALERT_INFO,
	ALLOW,
	ALLOW_EVENTS,
	ANSWER_MODE,
	AUTHENTICATION_INFO,
	AUTHORIZATION,
	CALL_ID,
	CALL_INFO,
	CONTACT,
	CONTENT_DISPOSITION,
	CONTENT_ENCODING,
	CONTENT_LANGUAGE,
	CONTENT_LENGTH,
	CONTENT_TYPE,
	CSEQ,
	DATE,
	ERROR_INFO,
	EVENT,
	EXPIRES,
	FROM,
	HISTORY_INFO,
	IDENTITY,
	IDENTITY_INFO,
	IN_REPLY_TO,
	JOIN,
	MAX_BREADTH,
	MAX_FORWARDS,
	MIME_VERSION,
	MIN_EXPIRES,
	MIN_SE,
	ORGANIZATION,
	P_ACCESS_NETWORK_INFO,
	P_ANSWER_STATE,
	P_ASSERTED_IDENTITY,
	P_ASSOCIATED_URI,
	P_CALLED_PARTY_ID,
	P_CHARGING_FUNCTION_ADDRESSES,
	P_CHARGING_VECTOR,
	P_DCS_BILLING_INFO,
	P_DCS_LAES,
	P_DCS_OSPS,
	P_DCS_REDIRECT,
	P_DCS_TRACE_PARTY_ID,
	P_EARLY_MEDIA,
	P_MEDIA_AUTHORIZATION,
	P_PREFERRED_IDENTITY,
	P_PROFILE_KEY,
	P_REFUSED_URI_LIST,
	P_SERVED_USER,
	P_USER_DATABASE,
	P_VISITED_NETWORK_ID,
	PATH,
	PERMISSION_MISSING,
	PRIORITY,
	PRIVACY,
	PRIV_ANSWER_MODE,
	PROXY_AUTHENTICATE,
	PROXY_AUTHORIZATION,
	PROXY_REQUIRE,
	RACK,
	REASON,
	RECORD_ROUTE,
	REFER_SUB,
	REFER_TO,
	REFERRED_BY,
	REJECT_CONTACT,
	REPLACES,
	REPLY_TO,
	REQUEST_DISPOSITION,
	REQUIRE,
	RESOURCE_PRIORITY,
	RETRY_AFTER,
	ROUTE,
	RSEQ,
	SECURITY_CLIENT,
	SECURITY_SERVER,
	SECURITY_VERIFY,
	SERVER,
	SERVICE_ROUTE,
	SESSION_EXPIRES,
	SIP_ETAG,
	SIP_IF_MATCH,
	SUBJECT,
	SUBSCRIPTION_STATE,
	SUPPORTED,
	TARGET_DIALOG,
	TIMESTAMP,
	TO,
	TRIGGER_CONSENT,
	UNSUPPORTED,
	USER_AGENT,
	VIA,
	WARNING,
	WWW_AUTHENTICATE,
	MESSAGES_WAITING,
	MESSAGE_ACCOUNT,
	USER_POLICY_PROFILE,
	VOICE_MESSAGE;
	
	/**
	 * Upper-cases the name and replaces '-' with '_' before valueOf, so "call-id" gives CALL_ID.
	 * Compact letters are tried only when that lookup fails. A null name, or one that matches
	 * neither, gives null. The name is not trimmed, so " Via" also gives null.
	 */
	public static SipHeaders toEnumerator(String headerName)
	{
		SipHeaders result = null;

		if (headerName != null)
		{
			try
			{
				result = SipHeaders.valueOf(headerName.toUpperCase().replace('-', '_'));
			}
			catch (IllegalArgumentException e)
			{
				// Compact header forms
				if (headerName.equalsIgnoreCase("A"))
					result = ACCEPT_CONTACT;
				
				else if (headerName.equalsIgnoreCase("U"))
					result = ALLOW_EVENTS;
				
				else if (headerName.equalsIgnoreCase("I"))
					result = CALL_ID;
				
				else if (headerName.equalsIgnoreCase("M"))
					result = CONTACT;
				
				else if (headerName.equalsIgnoreCase("E"))
					result = CONTENT_ENCODING;
				
				else if (headerName.equalsIgnoreCase("L"))
					result = CONTENT_LENGTH;
				
				else if (headerName.equalsIgnoreCase("C"))
					result = CONTENT_TYPE;
				
				else if (headerName.equalsIgnoreCase("O"))
					result = EVENT;
				
				else if (headerName.equalsIgnoreCase("F"))
					result = FROM;
				
				else if (headerName.equalsIgnoreCase("Y"))
					result = IDENTITY;
				
				else if (headerName.equalsIgnoreCase("N"))
					result = IDENTITY_INFO;
				
				else if (headerName.equalsIgnoreCase("R"))
					result = REFER_TO;
				
				else if (headerName.equalsIgnoreCase("B"))
					result = REFERRED_BY;
				
				else if (headerName.equalsIgnoreCase("J"))
					result = REJECT_CONTACT;
				
				else if (headerName.equalsIgnoreCase("D"))
					result = REQUEST_DISPOSITION;
				
				else if (headerName.equalsIgnoreCase("S"))
					result = SUBJECT;
				
				else if (headerName.equalsIgnoreCase("K"))
					result = SUPPORTED;
				
				else if (headerName.equalsIgnoreCase("T"))
					result = TO;
				
				else if (headerName.equalsIgnoreCase("V"))
					result = VIA;
			}
		}
		
		return result;
	}
	
	/**
	 * Normalises a header name: "l" and "content-length" both give "Content-Length", while an
	 * unknown name such as "X-Foo" is returned as passed.
	 */
	public static String toString(String headerName)
	{
		SipHeaders headerId = SipHeaders.toEnumerator(headerName);
		
		return headerId != null ?  headerId.toString() : headerName;
	}
	
	@Override
	public String toString()
	{
		// These names keep upper-case letters that the default rule would lower, so they are
		// spelled out here. For example, the default rule would turn CALL_ID into "Call-Id".
		switch (this)
		{
			case CALL_ID:
				return "Call-ID";
				
			case CSEQ:
				return "CSeq";
				
			case MIME_VERSION:
				return "MIME-Version";
				
			case MIN_SE:
				return "Min-SE";
				
			case RACK:
				return "RAck";
				
			case RSEQ:
				return "RSeq";
				
			case SIP_ETAG:
				return "SIP-ETag";
				
			case WWW_AUTHENTICATE:
				return "WWW-Authenticate";
				
			case P_ASSOCIATED_URI:
				return "P-Associated-URI";
			
			case P_CALLED_PARTY_ID:
				return "P-Called-Party-ID";
				
			case P_DCS_BILLING_INFO:
				return "P-DCS-Billing-Info";
				
			case P_DCS_LAES:
				return "P-DCS-LAES";
				
			case P_DCS_OSPS:
				return "P-DCS-OSPS";
				
			case P_DCS_REDIRECT:
				return "P-DCS-Redirect";
				
			case P_DCS_TRACE_PARTY_ID:
				return "P-DCS-Trace-Party-ID";
				
			case P_VISITED_NETWORK_ID:
				return "P-Visited-Network-ID";
				
			case SIP_IF_MATCH:
				return "SIP-If-Match";
				
			default:
				// Capitalize each underscore-separated token and join with dashes
				String[] tokens = super.toString().toLowerCase().split("_");
				// For P_ASSERTED_IDENTITY the tokens "p", "asserted" and "identity" build
				// "P-Asserted-Identity-". Every constant name has only non-empty tokens, so
				// substring(0, 1) always finds a letter.
				StringBuffer result = new StringBuffer();
				
				for (int i = 0; i < tokens.length; i++)
				{
					result.append(tokens[i].substring(0, 1).toUpperCase() + tokens[i].substring(1) + "-");
				}
				
				// Drops the dash added after the last token. A name with no underscore, such as
				// VIA, yields one token and becomes "Via".
				return result.toString().substring(0, result.length() - 1);
		}
	}
}
