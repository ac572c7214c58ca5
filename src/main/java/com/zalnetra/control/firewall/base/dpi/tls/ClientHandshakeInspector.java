package com.zalnetra.control.firewall.base.dpi.tls;

import com.zalnetra.control.firewall.common.ByteRingBuffer;

/**
 * {@code ClientHandshakeInspector}
 * DPI for TLS Handshake ( TLS Client Hello )
 */
public final class ClientHandshakeInspector
  extends TLSRInspector
{

  private static final int CLIENT_HELLO_VERSION = 3;

  private static final int SESSION_ID = 4;

  private static final int CIPHER_SUITES = 6;

  private static final int CIPHER_SUITE = 7;

  private static final int COMPRESSION_METHODS = 8;

  private static final int COMPRESSION_METHOD = 9;

  private static final int EXTENSIONS_LENGTH = 10;

  private static final int EXTENSION_TYPE_LENGTH = 12;

  private static final int SNI_SERVER_NAME_LIST = 20;

  private static final int SNI_NAME_TYPE = 21;

  private static final int SNI_NAME_LENGTH = 22;

  private final ByteRingBuffer sni;

  private boolean encryptedClientHello;

  private boolean hadSNI;

  private int compressionMethodsEnd;

  private int cipherSuitesEnd;

  private int extensionsEnd;

  private int sniNamesEnd;

  private int clientHelloVersion;

  public ClientHandshakeInspector()
  {
    this.encryptedClientHello = false;
    this.hadSNI = false;
    this.sni = new ByteRingBuffer(640);
    super.reset();
  }

  @Override
  void  resetHandshake()
  {
    encryptedClientHello = false;
    hadSNI = false;
    sni.reset();
  }

  @Override
  void setStateStartHandshakeMessage()
  {
    if ( handshakeType == 1 )
    {
      // type = Client Hello
      handshakeNext16Bits(CLIENT_HELLO_VERSION);
    }
    else
      notTLS();
  }

  @Override
  void processHandshakeMessage()
  {
    switch ( handshakeState )
    {
      case CLIENT_HELLO_VERSION:
        if ( TLSRInspector.isValidVersion(clientHelloVersion=handshakeIntBuf) )
        {
          // skip the 32 bytes random
          skip( 32 ) ;
          handshakeNext8Bits(SESSION_ID);
        }
        else
          // invalid
          notTLS();
        break;
      case SESSION_ID:
        if ( handshakeIntBuf > 32 )
          // invalid
          notTLS();
        else
        {
          // not interested
          skip(handshakeIntBuf);
          handshakeNext16Bits( CIPHER_SUITES );
        }
        break;
      case CIPHER_SUITES:
        if (handshakeIntBuf == 0 || (handshakeIntBuf&1)!=0 || handshakeIntBuf+2>getHandshakeRemaining())
        {
          // - at least one cipher must exists
          // - each cipher is UINT16 or 2 bytes
          // - at least 2 bytes must follow the cipher suites
          notTLS();
          return;
        }
        cipherSuitesEnd = handshakePosition+handshakeIntBuf;
        handshakeNext16Bits(CIPHER_SUITE);
        break;
      case CIPHER_SUITE:
        if ( handshakePosition < cipherSuitesEnd )
          // another cipher
          handshakeNext16Bits(CIPHER_SUITE);
        else
          handshakeNext8Bits(COMPRESSION_METHODS);
        break;
      case COMPRESSION_METHODS:
        if ( handshakeIntBuf == 0  || handshakeIntBuf>getHandshakeRemaining())
        {
          // - at least one compression method must exists
          notTLS();
        }
        else
        {
          compressionMethodsEnd = handshakePosition+handshakeIntBuf;
          handshakeNext8Bits(COMPRESSION_METHOD);
        }
        break;
      case COMPRESSION_METHOD:
        if ( handshakePosition < compressionMethodsEnd )
          // another compression method
          handshakeNext8Bits(COMPRESSION_METHOD);
        else
        {
          if ( hasHandshakeRemaining() )
          {
            handshakeNext16Bits(EXTENSIONS_LENGTH);
          }
          else
          {
            // - no Extensions
            doneTLS();
          }
        }
        break;
      case EXTENSIONS_LENGTH:
        if ( handshakeIntBuf > getHandshakeRemaining() )
        {
          notTLS();
          return;
        }
        extensionsEnd = handshakePosition + handshakeIntBuf;
        nextExtension(0);
        break;
      case EXTENSION_TYPE_LENGTH:
        // type: 2 bytes
        // length: 2 bytes
        int extensionType = (handshakeIntBuf>>16)&0x0000ffff;
        int extensionLength = handshakeIntBuf&0x0000ffff;
        if ( handshakePosition+extensionLength > extensionsEnd )
         
          // - extension exceeds the extensions block
          notTLS();
        else if ( extensionLength > 0 )
        {
          if ( extensionType == 0 )
          {
            // retrieve server name
            handshakeNext16Bits(SNI_SERVER_NAME_LIST);
          }
          else
          {
            // only the encrypted client hello extension is noted,
            // other extensions are skipped
            if ( extensionType == 0xfe0d )
              encryptedClientHello = true;
            skip( extensionLength );
            nextExtension(extensionLength);
          }
        }
        else
          // empty extension, go to the next one
          nextExtension(0);
        break;
      case SNI_SERVER_NAME_LIST:
        sniNamesEnd = handshakePosition+handshakeIntBuf;
        handshakeNext8Bits(SNI_NAME_TYPE);
        break;
      case SNI_NAME_TYPE:
        // type: 1-byte, 0 = hostname
        // 0xff is skipped
        if ( handshakeIntBuf == 0 )
          handshakeNext16Bits(SNI_NAME_LENGTH);
        else if ( handshakeIntBuf == 0xff )
          handshakeNext8Bits(SNI_NAME_TYPE);
        else
           // unsupported/invalid type
           notTLS();
        break;
      case SNI_NAME_LENGTH:
        // length: 2-bytes
        // value:  the host name
        int sniNameEnd = handshakePosition+handshakeIntBuf;
        sni.reset();
        read(handshakeIntBuf, sni);
        hadSNI = true;
        if ( sniNameEnd < sniNamesEnd )
          // another SNI name
          handshakeNext8Bits(SNI_NAME_TYPE);
        else
          // done SNI
          // more extensions
          nextExtension(handshakeIntBuf);
        break;
    }
  }

  // extensionLength is the number of bytes of the current extension
  // not yet consumed from handshakePosition
  private void nextExtension(int extensionLength)
  {
    if ( extensionsEnd >= handshakePosition + extensionLength + 4 )
      // room for another extension type and length
      handshakeNext32Bits(EXTENSION_TYPE_LENGTH);
    else if ( extensionsEnd == handshakePosition + extensionLength )
      doneTLS();
    else
      notTLS();
  }

  /**
   * {@code getSNIRingBuffer()}
   * return the SNI stored in this {@code ClientHandshakeInspector} instance.
   * In case there is no SNI , the value returned is {@code null}
   *
   *
   * @return ByteRingBuffer - the SNI buffer. / can be {@code null}
   */
  public ByteRingBuffer getSNIRingBuffer()
  {
    return hadSNI ? sni : null;
  }

  /**
   * {@code getRawSNIRingBuffer()} 
   * return the raw SNI ring buffer for this {@code ClientHandshakeInspector} instance.
   * The buffer returned might be in invalid state because the analyzed client hello
   * could be invalid in TLS RFC
   *
   * @return ByteRingBuffer - the SNI buffer in it's current state; Never {@code null}
   *
   */
  public ByteRingBuffer getRawSNIRingBuffer()
  {
    return sni;
  }

  /**
   * {@code hadEncryptedClientHello()} returns whether this client hello had
   * the encrypted client hello extension (0xfe0d) set or not.
   *
   * @return boolean - (true|false) whether the extension was present
   *
   */
  public boolean hadEncryptedClientHello()
  {
    return encryptedClientHello;
  }


}
