/*
 * Holds a byte array as a value. The static factories build instances from UTF-8 text or from a
 * copied slice of an array, and toByteArray hands out a fresh copy. equals and hashCode compare
 * contents rather than identity. The hash is computed on first use and cached in a volatile field,
 * with 0 meaning it has not been computed yet.
 */
package com.google.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class b
{
  private final byte[] bytes;
  public static final b EMPTY = new b(new byte[0]);
  /**
   * Zero is the "not yet computed" marker read by hashCode.
   */
  private volatile int hash = 0;
  
  protected b(byte[] data) {
    // The array is stored without copying. The public copyFrom overloads copy first, so later
    // changes to the caller's array don't reach the instance.
    this.bytes = data;
  }

  private byte byteAt(int index)
  {
    return this.bytes[index];
  }
    
    

    public static b copyFromUtf8(String text)  {
      try {
        return new b(text.getBytes("UTF-8")); } catch (UnsupportedEncodingException e) {
      }
      // The throw is reached only if the catch ran, because the try returns otherwise.
      throw new RuntimeException("UTF-8 not supported?"); 
    }
  
    
    
    
    
    
    private static b copyFrom(String text, String charsetName) throws UnsupportedEncodingException{return new b(text.getBytes(charsetName)); 
   }
  
  public static b copyFrom(byte[] bytes) { return copyFrom(bytes, 0, bytes.length); 
   }
  
  /**
   * The bounds are checked by System.arraycopy, which throws on a bad offset or size. For example,
   * copyFrom({1,2,3,4}, 1, 2) yields {2,3}.
   */
  public static b copyFrom(byte[] bytes, int offset, int size)
  {
    byte[] copy = new byte[size];
    System.arraycopy(bytes, offset, copy, 0, size);
    return new b(copy);
  }

  private void copyTo(byte[] target, int offset) {
    System.arraycopy(this.bytes, 0, target, offset, this.bytes.length);
  }

  private void copyTo(byte[] target, int sourceOffset, int targetOffset, int size) {
    System.arraycopy(this.bytes, sourceOffset, target, targetOffset, size);
  }
    
    
  private String toString(String charsetName) throws UnsupportedEncodingException { return new String(this.bytes, charsetName); }
  
  private static String latin1ToUtf8(String text) {
    try {
      // Each char is turned back into one byte, and the result is re-decoded as UTF-8. For
      // example, "Ã©" becomes bytes C3 A9 and then "é".
      return new String(text.getBytes("ISO-8859-1"), "UTF-8"); } catch (UnsupportedEncodingException e) {
    }
    throw new IllegalStateException("Standard character set not supported."); 
  }

  private static b copyFromLatin1(String text) {
    try {
      byte[] bytes = text.getBytes("ISO-8859-1");
      return copyFrom(bytes, 0, bytes.length);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Standard character set not supported."); 
    }
  }
   
  private boolean isEmpty() { return this.bytes.length == 0; 
  }
  
    
    
    
  private String toStringUtf8() {
    try {
      return new String(this.bytes, "UTF-8"); } catch (UnsupportedEncodingException e) {
    }
    throw new RuntimeException("UTF-8 not supported?"); 
  }
  
  private InputStream newInput() {
    return new ByteArrayInputStream(this.bytes);
  }

  public final int size() { return this.bytes.length; }

  public final byte[] toByteArray()
  {
    int size = this.bytes.length;
    byte[] result = new byte[size];
    System.arraycopy(this.bytes, 0, result, 0, size);
    return result;
  }
  
  public final c c() {
    return c.a(this.bytes, 0, this.bytes.length);
  }

  @Override
  public final boolean equals(Object object) {
    // An identity match returns at once, and differing lengths return false before any byte is
    // compared.
    if (object == this) return true;
    if (!(object instanceof b)) return false;
    b other = (b)object;
    int size = this.bytes.length;
    if (size != other.bytes.length) return false;

    byte[] thisBytes = this.bytes; byte[] otherBytes = other.bytes;

    for (int i = 0; i < size; ++i)
      if (thisBytes[i] != otherBytes[i]) return false;
    return true;
  }

  @Override
  public final int hashCode()
  {
    int h = this.hash;
    if (h == 0) {
        byte[] thisBytes = this.bytes;
        int size = this.bytes.length;

        // The hash is seeded with the length, and each signed byte is folded in by 31. For {1,2}:
        // start at 2, then 2*31+1=63, then 63*31+2=1955.
        h = size;
        for (int i = 0; i < size; ++i) {
        h = h * 31 + thisBytes[i];
        }
        // A real result of 0, as for an empty array, is stored as 1. Without this, the 0 marker
        // would force a new computation on every call.
        if (h == 0) {
            h = 1;
        }
      
      // Threads that race here all compute the same value, so whichever write lands last leaves
      // the same cached hash.
      this.hash = h;
    }
    return h;
  }
}
