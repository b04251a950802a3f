/*
 * Declares two static native methods; their code must be bound from a loaded native library before
 * either is called.
 */
package com.symbol.cec.android.tools;

public class DtmfCode {
    public static native boolean init();
    public static native int encode(int sampleRate, byte[] symbols, int numOfSymb, byte[] buffer, int length, byte[] decodingInf);
}
