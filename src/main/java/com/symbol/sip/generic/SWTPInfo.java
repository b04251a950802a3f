/*
 * Holds fixed SWTP header, data and packet lengths; SWTP_PACKET_LENGTH_0 equals
 * SWTP_HEADER_LENGTH_0 plus SWTP_DATA_LENGTH (8 + 200 = 208).
 */
package com.symbol.sip.generic;

/**
 * SWTP packet, header and data length constants.
 */
public class SWTPInfo {

    public static final int SWTP_HEADER_LENGTH = 12;
    public static final int SWTP_DATA_LENGTH = 200;
    public static final int SWTP_PACKET_LENGTH = 413;
    
    public static final int SWTP_HEADER_LENGTH_0 = 8;
    public static final int SWTP_PACKET_LENGTH_0 = 208;
}
