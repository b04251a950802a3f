/*
 * Names SDP line types by level, each ending in the type letter that SdpHeader prints.
 */
package com.symbol.wsm.android.sdp.stack;

public enum SdpHeaders {
		SESSION_V, SESSION_O, SESSION_S, SESSION_I, SESSION_U, SESSION_E, SESSION_P, SESSION_C, SESSION_B, SESSION_Z, SESSION_K, SESSION_A, TIME_T, TIME_R, MEDIA_M, MEDIA_I, MEDIA_C, MEDIA_B, MEDIA_K, MEDIA_A;
}
