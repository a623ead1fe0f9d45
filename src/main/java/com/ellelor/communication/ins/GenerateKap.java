/*
 * Wraps three native methods from a library loaded once when the class initialises. Two instance
 * methods forward to them unchanged.
 */
package com.ellelor.communication.ins;

public class GenerateKap {

  public static native String decrypt(byte[] data);

  public native byte[] getKey(String d);

  public native double processSampleDataByte(byte[] data, int length);

  public double getDataFromByteArray(byte[] d, int l) {
    return processSampleDataByte(d, l);
  }

  public byte[] getKa(String cs) {
    return getKey(cs);
  }

  static {
   System.loadLibrary("iHealth");
  }

}
