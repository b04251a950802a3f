/*
 * Channel call events; because each constant is a singleton, setData overwrites that one shared
 * slot.
 */
package com.symbol.channels;

public enum TEChannelEvent {

	INCOMING_CALL_START(),
	INCOMING_CALL_END()
	;
	
	Object data;
	private TEChannelEvent() {
	}
	
	public void setData(Object o){
		this.data = o;
	}
	
	public Object getData(){
		return this.data;
	}
}
