package com.zalnetra.control.firewall.base.dpi.sip;

import com.zalnetra.control.firewall.base.dpi.RFC2234;

import java.net.Inet4Address;
import java.nio.ByteBuffer;

public final class SIPInspector
{

  private boolean isSIP;

  int sipStart;

  int sipEnd;

  int messageHeadersStart;

  int  messageHeadersEnd;

  private final byte tmp[] = new byte[4096];

  private static byte IP4_BYTES[] = "198.18.0.0".getBytes();
  
  /**
   * Analyse a payload whether it is SIP data.
   * On success the start and the end of the SIP message headers are recorded.
   * @param data - byte[]
   * @param sipStart - int 
   * @param sipEnd - int
   */
  public void process( byte data[] ,
                       int sipStart ,
                       int sipEnd )
  {
    this.isSIP = false;
    this.sipStart = sipStart;
    int requestStart,crlfPos;
    this.messageHeadersStart = -1;
    for ( int i=sipStart; i<sipEnd; i++ )
    {
      if ( ! isToken(data[i]) )
      {
        // request-line = Method SP Request-URI SP SIP-Version CRLF
        if ( data[i] != 32 )
          return; // there must be SP after Method so it is not SIP
        if ( i <= sipStart )
          return; // at least one char is needed for method

        // Method SP Request-URI SP SIP-Version CRLF
        requestStart = i+1;
        for ( i++; i<sipEnd; i++ )
          if ( ! isRequestURI(data[i]) )
          {
            // Method SP Request-URI SP SIP-Version CRLF
            if ( data[i] != 32 )
              return;
            if ( i <= requestStart )
              return; // at least one char is needed for Request-URI
            i++;

            // must be like "SIP/2.0"
            if ( i+8>=sipEnd )
              return;
            if ( data[i++] != '\u0053' ||
                 data[i++] != '\u0049' ||
                 data[i++] != '\u0050' ||
                 data[i++] != '/' )
              return;

            crlfPos = i;
            for ( ; i<sipEnd; i++ )
              if ( ! RFC2234.isDIGIT(data[i]))
              {
                if ( data[i] != '.' )
                  return; // separator between major and minor number must be "."
                if ( i <= crlfPos )
                  return; // at least one digit is needed for major number

                crlfPos = i+1;
                for ( i++; i<sipEnd; i++ )
                  if ( ! RFC2234.isDIGIT(data[i]))
                  {
                    if ( data[i] != 13 )
                      return;
                    if ( i <= crlfPos )
                      return; //  at least one digit is needed for minor number
                    // CRLF
                    crlfPos = i+1;
                    if ( crlfPos >= sipEnd)
                      return;

                    if ( data[crlfPos] != 10  )
                      return;
                    messageHeadersStart = crlfPos+1;
                    for (i=messageHeadersStart+1; i<sipEnd; i++)
                    {
                      if ( data[i-1] == 13 && data[i] == 10 )
                      {
                         messageHeadersEnd = i-1;
                         isSIP = true;
                         this.sipEnd = sipEnd;
                         return; // DONE // ANALYSED // APPROVED
                      }
                      // should be a Session/Message header
                      // for sake of simplicity, the line starts with a token
                      if ( ! isToken(data[i-1]) )
                        return;
                      // then must have : possible surrounded by some whitespace
                      while ( i<sipEnd)
                      {
                        if ( data[i] == ':' )
                          break;
                        else if ( RFC2234.isWSP(data[i]) )
                        {
                          for (  i++; i<sipEnd; i++)
                            if ( ! RFC2234.isWSP(data[i]) )
                              break;
                         if ( i>=sipEnd)
                           return;
                         if ( data[i] != ':' )
                           return;
                         break; // break from space loop
                        }
                        i++;
                      }
                      // skip the header value up to CRLF;
                      // header continuation is allowed as
                      // "CRLF 1*WSP"
                      for ( i++; i<sipEnd; i++ )
                      {
                        if ( data[i] == 13 )
                        {
                          crlfPos = i+1;
                          if ( crlfPos >=sipEnd)
                            return;
                          if ( data[crlfPos] != 10 )
                            continue;
                          i = crlfPos+1;
                          if ( i+1==sipEnd)
                            return;
                          if ( i>=sipEnd || ! RFC2234.isWSP(data[i]) )
                            break;
                          i++;
                        }
                      }
                    }
                    return;
                  }
                return;
              }
            return;
          }
        return;
      }
    }
  }

  public boolean isSIP()
  {
    return this.isSIP;
  }

  /**
   * {@code translateSIP()} 
   * replace the 198.18.0.0 address in the SIP message headers by the given address.
   * it may happen the size of the SIP decrease / increase.
   * It may happen that the buffer object changes by creating new buffer.
   * @param buffer - ByteBuffer
   * @param srcIP - address written in place of 198.18.0.0
   * @return - ByteBuffer may be a new one adapted to the new SIP data size
   */
  public ByteBuffer translateSIP( ByteBuffer buffer ,
                                  Inet4Address srcIP )
  {
    if ( messageHeadersStart < 0 || messageHeadersEnd <= messageHeadersStart )
      return buffer;
    if ( srcIP == null )
      return buffer;

    byte host[] = srcIP.getHostAddress().getBytes();

    int headersLength = messageHeadersEnd - messageHeadersStart;
    int maxNewLength = headersLength
                     + (headersLength / IP4_BYTES.length) * Math.max(0, host.length - IP4_BYTES.length);
    byte out[] = maxNewLength <= tmp.length ? tmp : new byte[maxNewLength];

    int tmpNewEnd = 0;
    byte bytes[] = buffer.array();
    for ( int i=messageHeadersStart; i < messageHeadersEnd; i++ )
    {
      if ( matchStart(bytes,i,messageHeadersEnd,IP4_BYTES) )
      {
        System.arraycopy(host,0,out,tmpNewEnd,host.length);
        // the loop itself advances past the last matched byte
        i += IP4_BYTES.length - 1;
        tmpNewEnd += host.length;
        continue;
      }
      out[tmpNewEnd] = bytes[i];
      tmpNewEnd++;
    }
    int newSipLimitEnd = buffer.limit() - (messageHeadersEnd-messageHeadersStart)+tmpNewEnd;
    if ( newSipLimitEnd <= bytes.length )
    {

      System.arraycopy(bytes , messageHeadersEnd ,
                               bytes ,
                               messageHeadersStart+tmpNewEnd ,
                               buffer.limit() - messageHeadersEnd);

      buffer.limit(newSipLimitEnd);
    }
    else
    {
      // allocate new buffer
      byte newBytes[] = new byte[newSipLimitEnd];
      System.arraycopy(bytes,0,newBytes,0,messageHeadersStart);
      System.arraycopy(bytes,messageHeadersEnd,
                       newBytes,messageHeadersStart+tmpNewEnd,
                       buffer.limit()-messageHeadersEnd);
      buffer = ByteBuffer.wrap(newBytes);
      bytes = newBytes;
    }
    System.arraycopy(out,0,bytes,messageHeadersStart,tmpNewEnd);
    return buffer;
  }

  private static boolean matchStart( byte bytes[] ,
                                     int pos ,
                                     int end ,
                                     byte match[] )
  {
    if (  bytes[pos] != match[0] )
      return false;
    for ( int i=1; i<match.length; i++ )
    {
      pos++;
      if ( pos>= end )
       return false;
      if ( bytes[pos] != match[i] )
        return false;
    }
    return true;
  }

  static boolean isRequestURI( int i)
  {
    return  ( i >= 0x23 && i <= 0x39 )
          || ( i >= 0x3f && i <= 0x5a )
          || ( i >= 0x5f && i <= 0x7a )
          || i == 0x21
          || i == 0x3a
          || i == 0x3b
          || i == 0x3d
          || i == 0x5b
          || i == 0x5d
          || i == 0x7e;
  }

  static boolean isToken(int i)
  {   
    return (i >= 0x30 && i <= 0x39)
      || (i >= 0x41 && i <= 0x5A)
      || (i >= 0x5F && i <= 0x7A)
      || i == 0x21
      || i == 0x25
      || i == 0x27
      || (i >= 0x2A && i <= 0x2E && i!=0x2c)
      || i == 0x7E;
  }

}
