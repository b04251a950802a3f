/*
 * Keeps an ordered list of SDP attributes and finds, updates or removes them by SdpAttributes
 * constant, matching each entry's name through SdpAttributes.convert. Every lookup stops at the
 * first match, so later duplicates are never reached.
 */
package com.symbol.wsm.android.sdp.stack;

import java.util.ArrayList;

public class SdpAttributeManager {
	private ArrayList<SdpAttribute> attributes;

	public SdpAttributeManager() { 
		attributes = new ArrayList<SdpAttribute>();
	}
	
	public void addAttribute(SdpAttribute attribute) { attributes.add(attribute); }

	/**
	 * Only changes an attribute that is already present; if none matches, nothing is added.
	 * Matching converts each stored name, which throws for a name that is not an SdpAttributes
	 * constant.
	 */
	public void setAttributeValue(SdpAttributes attributeId, String newValue) {
		// Check if attribute is already present
		for (SdpAttribute attribute : attributes) {
			if (SdpAttributes.convert(attribute.name()) == attributeId) {
				attribute.setValue(newValue);
				break;
			}
		}
	}

	public void deleteAttribute(SdpAttributes attributeId) {
		// Check if attribute is already present
		int i = 0;
		for (SdpAttribute attribute : attributes) {
			if (SdpAttributes.convert(attribute.name()) == attributeId) {
				// Breaking right after the removal keeps the for-each iterator from running on the
				// modified list, which would throw ConcurrentModificationException.
				attributes.remove(i);
				break;
			}
			i++;
		}
	}

	public SdpAttribute attribute(SdpAttributes attributeId) {
		for (SdpAttribute attribute : attributes) {
			if (SdpAttributes.convert(attribute.name()) == attributeId) {
				return attribute;
			}
		}
		return null;
	}

	public boolean hasAttribute(SdpAttributes attributeId) {
		return (attribute(attributeId) != null);
	}
	
	@Override
	public String toString() {
		// Joins entries with CRLF separators and needs at least one attribute, because the final
		// strip assumes a leading CRLF.
		StringBuffer result = new StringBuffer();
		for (SdpAttribute attribute : attributes) {
			result.append("\r\n" + attribute);
		}
		// Get rid of the first \r\n
		return result.toString().substring("\r\n".length());
	}
}
