package com.google.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class b
{
  private final byte[] b;
  public static final b a = new b(new byte[0]);
  private volatile int c_2 = 0;
  
  protected b(byte[] data) {
    this.b = data;
  }

  private byte a(int index)
  {
    return this.b[index];
  }
    
    

    public static b a(String text)  {
      try {
        return new b(text.getBytes("UTF-8")); } catch (UnsupportedEncodingException e) {
      }
      throw new RuntimeException("UTF-8 not supported?"); 
    }
  
    
    
    
    
    
    private static b a(String text, String charsetName) throws UnsupportedEncodingException{return new b(text.getBytes(charsetName)); 
   }
  
  public static b a(byte[] bytes) { return a(bytes, 0, bytes.length); 
   }
  
  public static b a(byte[] bytes, int offset, int size)
  {
    byte[] copy = new byte[size];
    System.arraycopy(bytes, offset, copy, 0, size);
    return new b(copy);
  }

  private void a(byte[] target, int offset) {
    System.arraycopy(this.b, 0, target, offset, this.b.length);
  }

  private void a(byte[] target, int sourceOffset, int targetOffset, int size) {
    System.arraycopy(this.b, sourceOffset, target, targetOffset, size);
  }
    
    
  private String b(String charsetName) throws UnsupportedEncodingException { return new String(this.b, charsetName); }
  
  private static String c(String text) {
    try {
      return new String(text.getBytes("ISO-8859-1"), "UTF-8"); } catch (UnsupportedEncodingException e) {
    }
    throw new IllegalStateException("Standard character set not supported."); 
  }

  private static b d(String text) {
    try {
      byte[] bytes = text.getBytes("ISO-8859-1");
      return a(bytes, 0, bytes.length);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Standard character set not supported."); 
    }
  }
   
  private boolean d() { return this.b.length == 0; 
  }
  
    
    
    
  private String e() {
    try {
      return new String(this.b, "UTF-8"); } catch (UnsupportedEncodingException e) {
    }
    throw new RuntimeException("UTF-8 not supported?"); 
  }
  
  private InputStream f() {
    return new ByteArrayInputStream(this.b);
  }

  public final int a() { return this.b.length; }

  public final byte[] b()
  {
    int size = this.b.length;
    byte[] result = new byte[size];
    System.arraycopy(this.b, 0, result, 0, size);
    return result;
  }
  
  public final c c() {
    return c.a(this.b, 0, this.b.length);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) return true;
    if (!(object instanceof b)) return false;
    b other = (b)object;
    int size = this.b.length;
    if (size != other.b.length) return false;

    byte[] thisBytes = this.b; byte[] otherBytes = other.b;

    for (int i = 0; i < size; ++i)
      if (thisBytes[i] != otherBytes[i]) return false;
    return true;
  }

  @Override
  public final int hashCode()
  {
    int h = this.c_2;
    if (h == 0) {
        byte[] thisBytes = this.b;
        int size = this.b.length;

        h = size;
        for (int i = 0; i < size; ++i) {
        h = h * 31 + thisBytes[i];
        }
        if (h == 0) {
            h = 1;
        }
      
      this.c_2 = h;
    }
    return h;
  }
}
