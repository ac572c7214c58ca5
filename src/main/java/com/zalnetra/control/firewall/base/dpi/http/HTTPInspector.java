package com.zalnetra.control.firewall.base.dpi.http;

import com.zalnetra.control.firewall.base.dpi.RFC2234;
import com.zalnetra.control.firewall.common.ByteRingBuffer;

import java.nio.ByteBuffer;

/**
 * Incremental parser for an HTTP/1.x request head, fed one ByteBuffer at a time. It records
 * whether the method is CONNECT, the authority from the request target and the Host header value.
 * It stops at the empty line ending the headers or at the first byte it rejects. All progress
 * lives in fields, so a request may be split across any number of process calls at any byte
 * boundary.
 */
@SuppressWarnings("Duplicates")
public class HTTPInspector {

	/**   Is a CONNECT request. */
    static final int FLAG_CONNECT = 1;
	/**   There was an authority. */
    static final int FLAG_AUTHORITY = 2;
    /**   There was a Host: header. */
	static final int FLAG_HOST = 4;

	// HTTP State machine definitions.
	/**   Start state. */
    static final int STATE_HTTP_START = 0;
	/**   Got METHOD. */
    static final int STATE_METHOD = 1;
	/**   METHOD is done. */
    static final int STATE_METHOD_DONE = 2;
	/**   Got 'C'. */
	private static final int STATE_METHOD_C = 3;
	/**   Got 'CO'. */
	private static final int STATE_METHOD_CO = 4;
	/**   Got 'CON'. */
	private static final int STATE_METHOD_CON = 5;
	/**   Got 'CONN'. */
	private static final int STATE_METHOD_CONN = 6;
	/**   Got 'CONNE'. */
	private static final int STATE_METHOD_CONNE = 7;
	/**   Got 'CONNEC'. */
	private static final int STATE_METHOD_CONNEC = 8;
	/**   Got METHOD == CONNECT. */
	static final int STATE_METHOD_CONNECT = 9;
	/**   Parsing the request path. */
	private static final int STATE_PATH = 10;
	/**   Parsing the URI scheme. */
	private static final int STATE_SCHEME = 11;
	/**   Got scheme ':' */
	static final int STATE_SCHEME_COLON = 12;
	/**   Got scheme ':/' */
	private static final int STATE_SCHEME_COLON_SLASH = 13;
	/**   Got scheme '://' */
	static final int STATE_SCHEME_COLON_SLASH_SLASH = 14;
	/**   Parsing the request line authority. */
	private static final int STATE_PARSING_AUTHORITY = 15;
	/**   Request line authority in noUserInfo state. */
	private static final int STATE_PARSING_AUTHORITY_NOUSER = 16;
	/**   CONNECT, expecting the authority. */
	static final int STATE_CONNECT_AUTHORITY = 17;
	/**   Parsing the CONNECT authority. */
	private static final int STATE_PARSING_CONNECT_AUTHORITY = 18;
	/**   CONNECT authority in noUserInfo state. */
	private static final int STATE_PARSING_CONNECT_AUTHORITY_NOUSER = 19;
	/**   Expecting the HTTP version. */
	private static final int STATE_HTTP_VERSION = 20;
	/**   Got H */
	private static final int STATE_HTTP_VERSION_H = 21;
	/**   Got HT */
	private static final int STATE_HTTP_VERSION_T1 = 22;
	/**   Got HTT */
	private static final int STATE_HTTP_VERSION_T2 = 23;
	/**   Got HTTP */
	private static final int STATE_HTTP_VERSION_P = 24;
	/**   Got HTTP/ */
	private static final int STATE_HTTP_VERSION_SLASH = 25;
	/**   Got HTTP/1 */
	private static final int STATE_HTTP_VERSION_HIDIGIT = 26;
	/**   Got HTTP/1. */
	private static final int STATE_HTTP_VERSION_DOT = 27;
	/**   Got HTTP/1.1 */
	private static final int STATE_HTTP_VERSION_LODIGIT = 28;
	/**   Got CR after the request line. */
	private static final int STATE_REQUEST_LINE_CR = 29;
	/**   got CR LF */
	static final int STATE_BEFORE_HEADERS = 30;
	/**   Got CR on an empty line, expecting the final LF. */
	private static final int STATE_HEADERS_DONE_LF = 31;

	// Generic header state machinery.
	/**   Got a header name. */
    private static final int STATE_HEADER_NAME = 32;
	/**   Got H */
	private static final int STATE_HEADER_NAME_H = 33;
	/**   Got : after header name. */
	private static final int STATE_HEADER_VALUE_START = 36;
	/**   Got Ho */
	private static final int STATE_HEADER_NAME_HO = 37;
	/**   Got CR after header value. */
	private static final int STATE_HEADER_VALUE_CR = 39;
	/**   header value itself (non-host) */
	private static final int STATE_HEADER_VALUE = 40;
	/**   Got Hos */
	private static final int STATE_HEADER_NAME_HOS = 41;
	/**   Got LF after previous header (value) */
	private static final int STATE_AFTER_HEADER_VALUE_LF = 42;
	/**   Got whitespace in header value */
	private static final int STATE_FOLDED_VALUE_WHITESPACE = 43;
	/**   Got Host */
	private static final int STATE_HOST_HEADER_NAME = 44;

	/**   Got whitespace after previous header. */
	private static final int STATE_FOLDED_WHITESPACE = 45;
	/**   Got CR after whitespace, expecting LF. */
	private static final int STATE_HEADERS_LF = 47;
	/**   Got more text after whitespace following the Host value. */
	private static final int STATE_AFTER_VALUE_WHITESPACE = 48;

	// Host header state machinery.
	/**   Got Host: */
	static final int STATE_GOT_HOST_COLON = 49;
	/**   Got whitespace after text following the Host value. */
	private static final int STATE_TRAILING_WHITESPACE = 52;
	/**   Got CR after Host value */
	private static final int STATE_HOST_LINE_CR = 54;
	/**   Host: value itself */
	private static final int STATE_HOST_VALUE = 55;
	/**   Got CR LF in Host header */
	private static final int STATE_HOST_LINE_START = 56;
	/**   Got whitespace after value after Host: */
	private static final int STATE_HOST_TRAILING_WHITESPACE = 57;
	/**   Got folding whitespace on the line after the Host header. */
	private static final int STATE_HOST_VALUE_WHITESPACE = 58;

	/**   Done with headers (got the CR LF). */
	static final int STATE_HTTP_HEADERS_DONE = 100;

	/**   Error state (bad header data). */
    static final int STATE_ERROR = -1;

	/**   The current state. Starts off at 0. */
	int state;

	/**   The current flags. Starts off at 0. */
	int flags;

	/**   Buffer for the request line authority value. */
	final ByteRingBuffer authority;

	/**   Buffer for the Host header value. */
	final ByteRingBuffer host;

	/**
	 * Creates a new HTTP state machine instance.
	 */
	public HTTPInspector() {
        // Both buffers are created with 64 bytes. What a longer authority or Host value does is up
        // to ByteRingBuffer.put.
        this.state = STATE_HTTP_START;
        this.flags = 0;
        this.authority = new ByteRingBuffer(64);
        this.host = new ByteRingBuffer(64);
    }

    /**
     * Must be called before inspecting a new request on the same instance. Otherwise the old
     * state, flags and captured bytes carry over, and a finished instance consumes nothing more.
     */
    public final void reset() {
        this.state = STATE_HTTP_START;
        this.flags = 0;
        this.authority.reset();
        this.host.reset();
    }

    /**
     * True once parsing can go no further, either in error or after the final CR LF. From then on
     * process reads no more bytes.
     */
    public boolean isDone() {
        return this.state == STATE_ERROR || this.state == STATE_HTTP_HEADERS_DONE;
    }

    /**
     * Only a complete head, ending in an empty line, counts. A head cut short by the end of input
     * is neither HTTP nor done.
     */
    public boolean isHTTP() {
        return this.state == STATE_HTTP_HEADERS_DONE;
    }

    public boolean isConnect() {
        return (flags & FLAG_CONNECT) != 0;
    }

    public boolean hasAuthority() {
        return (flags & FLAG_AUTHORITY) != 0;
    }

    public boolean hasHost() {
        return (flags & FLAG_HOST) != 0;
    }

    public ByteRingBuffer getAuthorityRingBuffer() {
        return authority;
    }

    public ByteRingBuffer getHostRingBuffer() {
        return host;
    }

    private void addAuthority(int b) {
        this.authority.put(b);
    }

    private void addHost(int b) {
        this.host.put(b);
    }

	/**
	 * Consumes bytes from buf until the head is complete, an error is found, or buf is empty. On
	 * return the position is just past the last byte examined, so body bytes after the head stay
	 * unread. Handlers that take buf keep reading in a loop while they stay in one state. They
	 * must stop as soon as the state changes, because the next byte belongs to the next handler
	 * through this switch.
	 */
	public void process(ByteBuffer buf) {
		int b;
		while (buf.hasRemaining()) {
			// Checked before reading, so no byte after the final LF or after a rejected byte is
			// consumed.
			if (isDone())
				break;
			// Masks the sign so bytes 0x80 and above compare as 128..255 rather than as negative
			// values.
			b = buf.get() & 0xff;
			switch(state) {
				case STATE_HTTP_START:
					state = sStart(b);
					break;
				case STATE_METHOD:
					state = sMethod(b, buf);
					break;
				case STATE_METHOD_DONE:
					state = sMethodDone(b);
					break;
				case STATE_METHOD_C:
					state = sMethodC(b);
					break;
				case STATE_METHOD_CO:
					state = sMethodCO(b);
					break;
				case STATE_METHOD_CON:
					state = sMethodCON(b);
					break;
				case STATE_METHOD_CONN:
					state = sMethodCONN(b);
					break;
				case STATE_METHOD_CONNE:
					state = sMethodCONNE(b);
					break;
				case STATE_METHOD_CONNEC:
					state = sMethodCONNEC(b);
					break;
				case STATE_METHOD_CONNECT:
					state = sMethodCONNECT(b, buf);
					break;
				case STATE_PATH:
					state = sPath(b, buf);
					break;
				case STATE_SCHEME:
					state = sScheme(b, buf);
					break;
				case STATE_SCHEME_COLON:
					state = sSchemeColon(b);
					break;
				case STATE_SCHEME_COLON_SLASH:
					state = sSchemeColonSlash(b);
					break;
				case STATE_SCHEME_COLON_SLASH_SLASH:
					state = sSchemeColonSlashSlash(b);
					break;
				case STATE_PARSING_AUTHORITY:
					state = sParsingAuthority(b, buf);
					break;
				case STATE_PARSING_AUTHORITY_NOUSER:
					state = sParsingAuthorityNoUser(b, buf);
					break;
				case STATE_CONNECT_AUTHORITY:
					state = sConnectAuthority(b);
					break;
				case STATE_PARSING_CONNECT_AUTHORITY:
					state = sParsingConnectAuthority(b, buf);
					break;
				case STATE_PARSING_CONNECT_AUTHORITY_NOUSER:
					state = sParsingConnectAuthorityNoUser(b, buf);
					break;

				case STATE_HTTP_VERSION:
					state = sHTTPVersion(b);
					break;
				case STATE_HTTP_VERSION_H:
					state = sHTTPVersionH(b);
					break;
				case STATE_HTTP_VERSION_T1:
					state = sHTTPVersionT1(b);
					break;
				case STATE_HTTP_VERSION_T2:
					state = sHTTPVersionT2(b);
					break;
				case STATE_HTTP_VERSION_P:
					state = sHTTPVersionP(b);
					break;
				case STATE_HTTP_VERSION_SLASH:
					state = sHTTPVersionSlash(b);
					break;
				case STATE_HTTP_VERSION_HIDIGIT:
					state = sHTTPVersionHiDigit(b);
					break;
				case STATE_HTTP_VERSION_DOT:
					state = sHTTPVersionDot(b);
					break;
				case STATE_HTTP_VERSION_LODIGIT:
					state = sHTTPVersionLoDigit(b);
					break;
				case STATE_REQUEST_LINE_CR:
					state = sRequestLineCR(b);
					break;
				case STATE_BEFORE_HEADERS:
					state = sBeforeHeader(b);
					break;
				case STATE_HEADERS_DONE_LF:
					state = sHeadersDoneLF(b);
					break;

				// Generic header parsing.
				case STATE_HEADER_NAME:
					state = sHeaderName(b, buf);
					break;
				case STATE_HEADER_NAME_H:
					state = sHeaderNameH(b);
					break;
				case STATE_HEADER_NAME_HO:
					state = sHeaderNameHo(b);
					break;
				case STATE_HEADER_NAME_HOS:
					state = sHeaderNameHos(b);
					break;
				case STATE_HOST_HEADER_NAME:
					state = sHostHeaderName(b);
					break;
				case STATE_HEADER_VALUE_START:
					state = sHeaderValueStart(b, buf);
					break;
				case STATE_FOLDED_WHITESPACE:
					state = sFoldedWhitespace(b, buf);
					break;
				case STATE_FOLDED_VALUE_WHITESPACE:
					state = sFoldedValueWhitespace(b, buf);
					break;
				case STATE_HEADER_VALUE_CR:
					state = sHeaderValueCR(b);
					break;
				case STATE_HEADER_VALUE:
					state = sHeaderValue(b, buf);
					break;
				case STATE_AFTER_HEADER_VALUE_LF:
					state = sAfterHeaderValueLF(b);
					break;
				case STATE_AFTER_VALUE_WHITESPACE:
					state = sAfterValueWhitespace(b);
					break;

				// Host header parsing.
				case STATE_GOT_HOST_COLON:
					state = sHostValueStart(b, buf);
					break;
				case STATE_HOST_LINE_CR:
					state = sHostLineCR(b);
					break;
				case STATE_HOST_VALUE_WHITESPACE:
					state = sHostValueWhitespace(b, buf);
					break;
				case STATE_HOST_VALUE:
					state = sHostValue(b, buf);
					break;
				case STATE_HOST_LINE_START:
					state = sHostLineStart(b);
					break;
				case STATE_HOST_TRAILING_WHITESPACE:
					state = sHostTrailingWhitespace(b, buf);
					break;

	            // Headers, end state machinery.
				case STATE_HEADERS_LF:
	                state = sHeadersLF(b);
	                break;
				case STATE_TRAILING_WHITESPACE:
					state = sTrailingWhitespace(b, buf);
					break;
				// Any state value without a case ends in error.
				default:
					state = STATE_ERROR;
					break;
					}
		}
	}

	/**
	 * First method byte. 'C' is tested before the token ranges so CONNECT can be recognised letter
	 * by letter. Any other token character starts a generic method.
	 */
	private static int sStart(int b) {
		int state;
		if (b == 67) // 'C' -> CONNECT
			state = STATE_METHOD_C;
		else if ((b >= 94 && b <= 122) ||
				RFC2234.isALPHALow(b) ||
				RFC2234.isDIGIT(b) ||
				isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	/**
	 * Rest of a generic method. Token characters keep it going and a single space ends it.
	 * Anything else, including CR or a second space, is an error.
	 */
	private static int sMethod(int b, ByteBuffer buf) {
	    int state;
		// RFC allows method tokens to contain all manner of characters.
		while (true) {
			if ((b >= 94 && b <= 122) ||
					RFC2234.isALPHALow(b) ||
					RFC2234.isDIGIT(b) ||
					isSpecial(b) ||
					b == 33 ||
					b == 124 ||
					b == 126)
				// continue with method
				state = STATE_METHOD;
			else if (b == 32)
				state = STATE_METHOD_DONE; // space after method
			else
				state = STATE_ERROR;    // bad data
			// On an empty buffer STATE_METHOD is returned, so the next call resumes here.
			if (state != STATE_METHOD || !buf.hasRemaining())
				break;                  // not looping on STATE_METHOD, or done with input
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * Each CONNECT prefix state advances only on the next uppercase letter of CONNECT. Any other
	 * token byte drops back to a generic method, as in "CO-X". A space after a partial prefix such
	 * as "CON " ends it as an ordinary method. Matching is case-sensitive.
	 */
	private static int sMethodC(int b) {
	    int state;
		if (b == 79) // 'O' -> CONNECT
			state = STATE_METHOD_CO;
		else if (b >= 94 && b <= 122 ||
				RFC2234.isALPHALow(b) ||
				RFC2234.isDIGIT(b))
			state = STATE_METHOD;
		else if (b == 32)
			state = STATE_METHOD_DONE; // space after method
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	private static int sMethodCO(int b) {
	    int state;
		if (b == 78) // 'N' -> CONNECT
			state = STATE_METHOD_CON;
		else if (b >= 94 && b <= 122 ||
				RFC2234.isALPHALow(b) ||
				RFC2234.isDIGIT(b))
			state = STATE_METHOD;
		else if (b == 32)
			state = STATE_METHOD_DONE; // space after method
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	private static int sMethodCON(int b) {
	    int state;
		if (b == 78) // 'N' -> CONNECT
			state = STATE_METHOD_CONN;
		else if (b >= 94 && b <= 122 ||
				RFC2234.isALPHALow(b) ||
				RFC2234.isDIGIT(b))
			state = STATE_METHOD;
		else if (b == 32)
			state = STATE_METHOD_DONE; // space after method
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	private static int sMethodCONN(int b) {
	    int state;
		if (b == 69) // 'E' -> CONNECT
			state = STATE_METHOD_CONNE;
		else if (b >= 94 && b <= 122 ||
				RFC2234.isALPHALow(b) ||
				RFC2234.isDIGIT(b))
			state = STATE_METHOD;
		else if (b == 32)
			state = STATE_METHOD_DONE; // space after method
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	private static int sMethodCONNE(int b) {
	    int state;
		if (b == 67) // 'C' -> CONNECT
			state = STATE_METHOD_CONNEC;
		else if (b >= 94 && b <= 122 ||
				RFC2234.isALPHALow(b) ||
				RFC2234.isDIGIT(b))
			state = STATE_METHOD;
		else if (b == 32)
			state = STATE_METHOD_DONE; // space after method
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	private static int sMethodCONNEC(int b) {
	    int state;
		if (b == 84) { // 'T' -> CONNECT
			state = STATE_METHOD_CONNECT;
		} else if (b >= 94 && b <= 122 ||
		        RFC2234.isALPHALow(b) ||
		        RFC2234.isDIGIT(b))
			state = STATE_METHOD;
		else if (b == 32)
			state = STATE_METHOD_DONE; // space after method
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_METHOD;
		else
			state = STATE_ERROR;
		return state;
	}

	/**
	 * Only a space right after exactly "CONNECT" sets FLAG_CONNECT and selects authority-form
	 * parsing. Further token bytes, as in "CONNECT-X", make it a generic method and the flag is
	 * never set.
	 */
	private int sMethodCONNECT(int b, ByteBuffer buf) {
	    int state;
		if (b == 32) {
			state = STATE_CONNECT_AUTHORITY;
			this.flags |= FLAG_CONNECT;
		} else {
			// RFC allows method tokens to contain all manner of characters.
			do {
				if ((b >= 94 && b <= 122) ||
						RFC2234.isALPHALow(b) ||
						RFC2234.isDIGIT(b) ||
						isSpecial(b) ||
						b == 33 ||
						b == 124 ||
						b == 126)
					// continue with method
					state = STATE_METHOD;
				else if (b == 32)
					state = STATE_METHOD_DONE; // space after method
				else {
					state = STATE_ERROR; // bad data
					break;
				}
				if (state != STATE_METHOD || !buf.hasRemaining())
					break; // not looping on STATE_METHOD, or done with input
				b = buf.get() & 0xff;
			} while (true);
		}
		return state;
	}

	/**
	 * The first request-target byte picks the form. A letter may start an absolute URI with a
	 * scheme. '/' and '*', both inside 36..59, start a path, as in "GET /a" or "OPTIONS *".
	 */
	private static int sMethodDone(int b) {
	    int state;
		// Now look for URI.
		// First character:
		// * must be alpha for scheme OR
		// * must be legal in path for path
		if (RFC2234.isALPHA(b))
			state = STATE_SCHEME; // alpha for scheme
		else if ((b >= 36 && b <= 59) ||
		        (b >= 63 && b <= 64) ||
		        b == 33 ||
		        b == 61 ||
		        b == 95 ||
				b == 126)
			state = STATE_PATH; // illegal-in-scheme for path
		else
			state = STATE_ERROR;
		return state;
	}

	/**
	 * Origin-form target, or what follows an authority. Nothing here is captured and there is no
	 * way back to authority parsing. A space moves on to the version.
	 */
	private static int sPath(int b, ByteBuffer buf) {
	    int state;
		// Continue with PATH state.
		do {
			if ((b >= 63 && b <= 90) ||
					RFC2234.isALPHAHigh(b) ||
					(b >= 36 && b <= 59) ||
			        b == 33 ||
			        b == 61 ||
			        b == 95 ||
					b == 126)
				state = STATE_PATH;
			else if (b == 32)
				state = STATE_HTTP_VERSION; // space after path
			else {
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_PATH || !buf.hasRemaining())
				break; // not looping on STATE_PATH, or done with input
			b = buf.get() & 0xff;
		} while (true);
		return state;
    }

	/**
	 * Letters, digits, '+', '-' and '.' keep the target a possible scheme. Bytes legal in a path
	 * but not in a scheme, such as '/' or '?', demote it to a plain path, so "abc/d" is a relative
	 * path.
	 */
	private static int sScheme(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isALPHA(b)            ||
					RFC2234.isDIGIT(b)            ||
					(b >= 45 && b <= 46) ||
			b == 43)
				state = STATE_SCHEME; // alpha, digits and "+-." for scheme
			else if ((b >= 36 && b <= 42) ||
					(b >= 63 && b <= 64))
				state = STATE_PATH; // illegal-in-scheme, not 43-46, for path
			else if (b == 32) {
				state = STATE_HTTP_VERSION; // end -> HTTP/1.1
				break;
			} else if (b == 33 ||
			        b == 44 ||
			        b == 47 ||
			        b == 59 ||
			        b == 61 ||
			        b == 95 ||
			        b == 126) // other legal path
				state = STATE_PATH;
			else if (b == 58) // next is possible authority
				state = STATE_SCHEME_COLON;
			else {
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_SCHEME || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * After "scheme:" a '/' may still lead to "//" and an authority. Any other path byte makes the
	 * target an opaque path, as in "x:1".
	 */
	private static int sSchemeColon(int b) {
	    int state;
		if ((b >= 63 && b <= 90) ||
		        RFC2234.isALPHAHigh(b) ||
		        (b >= 48 && b <= 59) ||
				(b >= 36 && b <= 46))
			state = STATE_PATH;  // path chars
		else if (b == 32)
			state = STATE_HTTP_VERSION; // end after : -> HTTP/1.1
		else if (b == 33 ||
				b == 61 ||
				b == 95 ||
				b == 126)
			state = STATE_PATH;  // other path chars
		else if (b == 47)
			state = STATE_SCHEME_COLON_SLASH;
		else {
			state = STATE_ERROR; // bad data
		}
		return state;
	}

	private static int sSchemeColonSlash(int b) {
	    int state;
		if ((b >= 63 && b <= 90) ||
		        RFC2234.isALPHAHigh(b) ||
		        (b >= 48 && b <= 59) ||
				(b >= 36 && b <= 46))
			state = STATE_PATH;  // path chars
		else if (b == 32)
			state = STATE_HTTP_VERSION; // end after :/ -> HTTP/1.1
		else if (b == 33 ||
				b == 61 ||
				b == 95 ||
				b == 126)
			state = STATE_PATH;  // other path chars
		else if (b == 47)
			state = STATE_SCHEME_COLON_SLASH_SLASH;
		else {
			state = STATE_ERROR; // bad data
		}
		return state;
	}

	private int sSchemeColonSlashSlash(int b) {
	    int state;
		if (RFC2234.isALPHA(b) ||
		        (b >= 48 && b <= 59) ||
				(b >= 36 && b <= 46) ||
				b == 33 ||
		        b == 61 ||
		        b == 95 ||
				b == 126) {
			this.flags |= FLAG_AUTHORITY;
			addAuthority(b);
			state = STATE_PARSING_AUTHORITY;
		} else if (b == 64) {
			this.flags |= FLAG_AUTHORITY;
			this.authority.reset();
			state = STATE_PARSING_AUTHORITY_NOUSER;
		} else if (b == 32) {
			state = STATE_HTTP_VERSION; // end after :// -> HTTP/1.1
		} else
			state = STATE_ERROR; // bad data
		return state;
	}

	private int sParsingAuthority(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isALPHA(b) ||
			        (b >= 48 && b <= 59) ||
			        (b >= 36 && b <= 46) ||
			        b == 33 ||
			        b == 61 ||
			        b == 95 ||
			        b == 126) {
				addAuthority(b);
				state = STATE_PARSING_AUTHORITY;
			} else if (b == 64) {
				this.authority.reset();
				state = STATE_PARSING_AUTHORITY_NOUSER;
			} else if (b == 63 || b == 47) {
				state = STATE_PATH;
				break;
			} else if (b == 32) {
				state = STATE_HTTP_VERSION; // end after authority -> HTTP/1.1
				break;
			} else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_PARSING_AUTHORITY || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * Once user info has been dropped, a second '@' is rejected, since this state has no case for
	 * it.
	 */
	private int sParsingAuthorityNoUser(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isALPHA(b) ||
			        (b >= 48 && b <= 59) ||
			        (b >= 36 && b <= 46) ||
			        b == 33 ||
			        b == 61 ||
			        b == 95 ||
			        b == 126) {
				addAuthority(b);
				state = STATE_PARSING_AUTHORITY_NOUSER;
			} else if (b == 63 || b == 47) {
				state = STATE_PATH;
				break;
			} else if (b == 32) {
				state = STATE_HTTP_VERSION; // end after authority -> HTTP/1.1
				break;
			} else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_PARSING_AUTHORITY_NOUSER || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	private int sConnectAuthority(int b) {
	    int state;
		if (RFC2234.isALPHA(b) ||
		        (b >= 48 && b <= 59) ||
		        (b >= 36 && b <= 46) ||
		        b == 33 ||
		        b == 61 ||
		        b == 95 ||
		        b == 126) {
			this.flags |= FLAG_AUTHORITY;
			addAuthority(b);
			state = STATE_PARSING_CONNECT_AUTHORITY;
		} else if (b == 64) {
			this.flags |= FLAG_AUTHORITY;
			this.authority.reset();
			state = STATE_PARSING_CONNECT_AUTHORITY_NOUSER;
		} else if (b == 32) {
			state = STATE_HTTP_VERSION; // end of authority
		} else
			state = STATE_ERROR; // bad data
		return state;
    }

	/**
	 * Unlike the absolute-URI authority, '/' and '?' are errors here because a CONNECT target has
	 * no path.
	 */
	private int sParsingConnectAuthority(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isALPHA(b) ||
					(b >= 48 && b <= 59) ||
					(b >= 36 && b <= 46) ||
					b == 33 ||
					b == 61 ||
					b == 95 ||
					b == 126) {
				addAuthority(b);
				state = STATE_PARSING_CONNECT_AUTHORITY;
			} else if (b == 64) {
				this.authority.reset();
				state = STATE_PARSING_CONNECT_AUTHORITY_NOUSER;
			} else if (b == 32) {
				state = STATE_HTTP_VERSION; // end of authority
				break;
			} else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_PARSING_CONNECT_AUTHORITY || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	private int sParsingConnectAuthorityNoUser(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isALPHA(b) ||
			        (b >= 48 && b <= 59) ||
			        (b >= 36 && b <= 46) ||
			        b == 33 ||
			        b == 61 ||
			        b == 95 ||
			        b == 126) {
				addAuthority(b);
				state = STATE_PARSING_CONNECT_AUTHORITY_NOUSER;
			} else if (b == 32) {
				state = STATE_HTTP_VERSION; // end of authority
				break;
			} else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_PARSING_CONNECT_AUTHORITY_NOUSER || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * The version must read exactly "HTTP/", a digit, '.', a digit, then CR LF. A bare LF, a
	 * second digit or trailing whitespace is an error.
	 */
	private static int sHTTPVersion(int b) {
	    int state;
		if (b == 72) // 'H'
			state = STATE_HTTP_VERSION_H;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionH(int b) {
	    int state;
		if (b == 84) // 'T'
			state = STATE_HTTP_VERSION_T1;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionT1(int b) {
	    int state;
		if (b == 84) // 'T'
			state = STATE_HTTP_VERSION_T2;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionT2(int b) {
	    int state;
		if (b == 80) // 'P'
			state = STATE_HTTP_VERSION_P;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionP(int b) {
	    int state;
		if (b == 47) // '/'
			state = STATE_HTTP_VERSION_SLASH;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionSlash(int b) {
	    int state;
		if (RFC2234.isDIGIT(b))
			state = STATE_HTTP_VERSION_HIDIGIT;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionHiDigit(int b) {
	    int state;
		if (b == 46) // '.'
			state = STATE_HTTP_VERSION_DOT;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionDot(int b) {
	    int state;
		if (RFC2234.isDIGIT(b))
			state = STATE_HTTP_VERSION_LODIGIT;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHTTPVersionLoDigit(int b) {
	    int state;
		if (b == 13) // CR
			state = STATE_REQUEST_LINE_CR;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sRequestLineCR(int b) {
	    int state;
		if (b == 10) // done
			state = STATE_BEFORE_HEADERS;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	/**
	 * Start of a header line. 'H' (72) is left out of the uppercase ranges so "Host" can be
	 * tracked. Lowercase 'h' falls in 94..122 and starts a generic name, so only the exact
	 * spelling "Host" is captured. A CR here is the empty line ending the head, so a request with
	 * no headers ends straight after the request line.
	 */
	private static int sBeforeHeader(int b) {
	    int state;
		if ((b >= 94 && b <= 122) ||
				(b >= 65 && b <= 71) || // A-G
				(b >= 73 && b <= 90) || // I-Z
				RFC2234.isDIGIT(b))
			state = STATE_HEADER_NAME;
		else if (b == 13) // that's it
			state = STATE_HEADERS_DONE_LF;
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_HEADER_NAME;
		else if (b ==  72) { // 'H' - Host
			state = STATE_HEADER_NAME_H;
		} else
			state = STATE_ERROR; // bad data
		return state;
	}

	/**
	 * Header name bytes are token characters and ':' ends the name. Whitespace before the colon is
	 * an error.
	 */
	private static int sHeaderName(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if ((b >= 94 && b <= 122) ||
					RFC2234.isALPHALow(b) ||
					RFC2234.isDIGIT(b) ||
					isSpecial(b) ||
					b == 33 ||
					b == 124 ||
					b == 126)
				state = STATE_HEADER_NAME;
			else if (b == 58) { // -> next
				state = STATE_HEADER_VALUE_START;
				break;
			} else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_HEADER_NAME || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * Each step towards "Host" removes its next letter from the generic range, here 'o' = 111 by
	 * splitting into 94..110 and 112..122, so that letter advances instead. Any other token byte
	 * makes an ordinary name, e.g. "Hx:".
	 */
	private static int sHeaderNameH(int b) {
	    int state;
		if (RFC2234.isALPHALow(b) ||
		        (b >= 94 && b <= 110) ||
		        (b >= 112 && b <= 122) ||
		        RFC2234.isDIGIT(b) ||
		        isSpecial(b) ||
		        b == 33 ||
		        b == 124 ||
		        b == 126)
			state = STATE_HEADER_NAME;
		else if (b == 58) { // end of header name, start header value
			state = STATE_HEADER_VALUE_START;
		} else if (b == 111) // 'o'
			state = STATE_HEADER_NAME_HO;
		else // bad data
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHeaderNameHo(int b) {
	    int state;
		if (RFC2234.isALPHALow(b) ||
				(b >= 94 && b <= 114) ||
				(b >= 116 && b <= 122) ||
		        RFC2234.isDIGIT(b) ||
		        isSpecial(b) ||
		        b == 33 ||
		        b == 124 ||
		        b == 126)
			state = STATE_HEADER_NAME;
		else if (b == 58) { // end of header name, start header value
			state = STATE_HEADER_VALUE_START;
		} else if (b == 115) // 's'
			state = STATE_HEADER_NAME_HOS;
		else // bad data
			state = STATE_ERROR; // bad data
		return state;
	}

	private static int sHeaderNameHos(int b) {
	    int state;
		if (RFC2234.isALPHALow(b) ||
				(b >= 94 && b <= 115) ||
				(b >= 117 && b <= 122) ||
		        RFC2234.isDIGIT(b) ||
		        isSpecial(b) ||
		        b == 33 ||
		        b == 124 ||
		        b == 126)
			state = STATE_HEADER_NAME;
		else if (b == 58) { // end of header name, start header value
			state = STATE_HEADER_VALUE_START;
		} else if (b == 116) // 't'
			state = STATE_HOST_HEADER_NAME;
		else // bad data
			state = STATE_ERROR; // bad data
		return state;
	}

	/**
	 * Whitespace after ':' is skipped. If buf runs out during it the state stays put and skipping
	 * resumes on the next call. A CR right away is an empty value.
	 */
	private static int sHeaderValueStart(int b, ByteBuffer buf) {
	    int state;
		// Skip over whitespace.
		while (true) {
			if (RFC2234.isWSP(b)) {
				if (!buf.hasRemaining()) {
					return STATE_HEADER_VALUE_START;
				}
				b = buf.get() & 0xff;
				continue;
			}
			break;
		}
		// Visible ASCII 33..126 and bytes 128..255 are value bytes. Other control bytes are
		// errors.
		if ((b >= 128 && b <= 255) ||
		        (b >= 33 && b <= 126))
			state = STATE_HEADER_VALUE;
		else if (b == 13) {
			state = STATE_HEADER_VALUE_CR;
		} else
			state = STATE_ERROR; // bad data
		return state;
	}

	/**
	 * Generic values are checked but not stored.
	 */
	private static int sHeaderValue(int b, ByteBuffer buf) {
	    int state;
		// The header value itself.
		while (true) {
			if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126))
				state = STATE_HEADER_VALUE;
			else if (b == 13) {
				state = STATE_HEADER_VALUE_CR;
				break;
			} else if (RFC2234.isWSP(b))
				state = STATE_FOLDED_VALUE_WHITESPACE;
			else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_HEADER_VALUE || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * A CR after whitespace in a value goes through STATE_HEADERS_LF back to STATE_BEFORE_HEADERS.
	 * That state has no folding case, so such a line cannot be continued on the next line.
	 */
	private static int sFoldedValueWhitespace(int b, ByteBuffer buf) {
	    int state;
		// On whitespace in header value. Same as STATE_FOLDED_WHITESPACE,
		// except state transitions.
		while (true) {
			if (RFC2234.isWSP(b)) {
				state = STATE_FOLDED_VALUE_WHITESPACE;
			} else if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126)) {
				state = STATE_HEADER_VALUE;
				break;
			} else if (b == 13) {
				state = STATE_HEADERS_LF;
				break;
			} else {
				state = STATE_ERROR;
				break;
			}
			if (state != STATE_FOLDED_VALUE_WHITESPACE || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
	}

	private static int sHeaderValueCR(int b) {
	    int state;
		if (b == 10) {
			state = STATE_AFTER_HEADER_VALUE_LF;
		} else { // bad data
			state = STATE_ERROR;
		}
		return state;
	}

	/**
	 * Start of the line after a header value. Whitespace here is a folded continuation of the
	 * previous value. Otherwise the rules match STATE_BEFORE_HEADERS.
	 */
	private static int sAfterHeaderValueLF(int b) {
	    int state;
		if ((b >= 94 && b <= 122) ||
		        (b >= 65 && b <= 71) || // A-G
		        (b >= 73 && b <= 90) || // I-Z
				RFC2234.isDIGIT(b))
			state = STATE_HEADER_NAME;
		else if (b == 13) // that's it
			state = STATE_HEADERS_DONE_LF;
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_HEADER_NAME;
		else if (b ==  72) { // 'H' - Host
			state = STATE_HEADER_NAME_H;
		} else if (RFC2234.isWSP(b))
			state = STATE_FOLDED_WHITESPACE;
		else { // bad data
			state = STATE_ERROR; // bad data
		}
		return state;
	}

	/**
	 * After "Host" only ':' selects Host parsing. A longer name such as "Hostname:" continues as a
	 * generic header.
	 */
	private static int sHostHeaderName(int b) {
	    int state;
		if ((b >= 94 && b <= 122) ||
		        RFC2234.isALPHALow(b) ||
		        RFC2234.isDIGIT(b) ||
		        isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_HEADER_NAME;
		else if (b == 58) { // end of header name, start host header value
			state = STATE_GOT_HOST_COLON;
		} else { // bad data
			state = STATE_ERROR; // bad data
		}
		return state;
	}

	/**
	 * Leading whitespace of a folded continuation line. Text continues the generic value and a CR
	 * ends the line normally.
	 */
	private static int sFoldedWhitespace(int b, ByteBuffer buf) {
	    int state;
		// The LWS part, folded whitespace.
		while (true) {
			if (RFC2234.isWSP(b)) {
				state = STATE_FOLDED_WHITESPACE;
			} else if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126)) {
				state = STATE_HEADER_VALUE;
				break;
			} else if (b == 13) {
				state = STATE_HEADER_VALUE_CR;
				break;
			} else {
				state = STATE_ERROR;
				break;
			}
			if (state != STATE_FOLDED_WHITESPACE || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
	}

	/**
	 * Handles the byte after the first text byte that followed whitespace after the Host value.
	 * Neither byte goes into the host buffer. More text continues as a generic value; more
	 * whitespace leads to STATE_TRAILING_WHITESPACE.
	 */
	private static int sAfterValueWhitespace(int b) {
	    int state;
		if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126)) {
			state = STATE_HEADER_VALUE;
		} else if (b == 13) {
			state = STATE_HEADER_VALUE_CR;
		} else if (RFC2234.isWSP(b)) {
			state = STATE_TRAILING_WHITESPACE;
		} else {
			state = STATE_ERROR;
		}
		return state;
	}

	/**
	 * FLAG_HOST is set on the first non-whitespace value byte, so "Host:" with an empty value
	 * leaves it unset. Leading whitespace is not captured.
	 */
	private int sHostValueStart(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isWSP(b)) {
				if (!buf.hasRemaining()) {
					return STATE_GOT_HOST_COLON;
				}
				b = buf.get() & 0xff;
				continue;
			}
			break;
		}
		if ((b >= 128 && b <= 255) ||
		        (b >= 33 && b <= 126)) {
			// Got the host.
			this.flags |= FLAG_HOST;
			addHost(b);
			state = STATE_HOST_VALUE;
		} else if (b == 13)
			state = STATE_HOST_LINE_CR;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	/**
	 * After this second whitespace run only CR, then LF, is accepted. Any other byte is an error.
	 */
	private static int sTrailingWhitespace(int b, ByteBuffer buf) {
	    int state;
		// Trailing LWS after the header value.
		while (true) {
			if (RFC2234.isWSP(b)) {
				if (!buf.hasRemaining()) {
					return STATE_TRAILING_WHITESPACE;
				}
				b = buf.get() & 0xff;
				continue;
			}
			break;
		}
		if (b == 13) {
			state = STATE_HEADERS_LF;
		} else {
			state = STATE_ERROR;
		}
		return state;
	}

	/**
	 * Every value byte is appended to the host buffer. That buffer is cleared only by reset().
	 */
	private int sHostValue(int b, ByteBuffer buf) {
	    int state;
		// The Host value itself.
		while (true) {
			if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126)) {
				addHost(b);
				state = STATE_HOST_VALUE;
			} else if (b == 13) {
				state = STATE_HOST_LINE_CR;
				break;
			} else if (RFC2234.isWSP(b))
				state = STATE_HOST_TRAILING_WHITESPACE;
			else { // bad data
				state = STATE_ERROR; // bad data
				break;
			}
			if (state != STATE_HOST_VALUE || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * Whitespace ends the captured host: "Host: a b" captures "a". A CR after the whitespace
	 * bypasses STATE_HOST_LINE_START, so no folded Host continuation is recognised after trailing
	 * whitespace.
	 */
	private static int sHostTrailingWhitespace(int b, ByteBuffer buf) {
	    int state;
		// Whitespace after the Host value.
		while (true) {
			if (RFC2234.isWSP(b)) {
				state = STATE_HOST_TRAILING_WHITESPACE;
			} else if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126)) {
				state = STATE_AFTER_VALUE_WHITESPACE;
				break;
			} else if (b == 13) {
				state = STATE_HEADERS_LF;
				break;
			} else {
				state = STATE_ERROR;
				break;
			}
			if (state != STATE_HOST_TRAILING_WHITESPACE || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
	}

	private static int sHostLineCR(int b) {
	    int state;
		if (b == 10) {
			state = STATE_HOST_LINE_START;
		} else
			state = STATE_ERROR; // bad data
		return state;
	}

	/**
	 * Like the start of any header line, except that leading whitespace folds onto the Host value.
	 * The folded text is appended with no separator: "Host: ex" CR LF " ample" captures "example".
	 */
	private static int sHostLineStart(int b) {
	    int state;
		if ((b >= 94 && b <= 122) ||
				(b >= 65 && b <= 71) || // A-G
				(b >= 73 && b <= 90) || // I-Z
				RFC2234.isDIGIT(b))
			state = STATE_HEADER_NAME;
		else if (b == 13) // that's it
			state = STATE_HEADERS_DONE_LF;
		else if (isSpecial(b) ||
				b == 33 ||
				b == 124 ||
				b == 126)
			state = STATE_HEADER_NAME;
		else if (b ==  72) { // 'H' - Host
			state = STATE_HEADER_NAME_H;
		} else if (RFC2234.isWSP(b)) // folding
			state = STATE_HOST_VALUE_WHITESPACE;
		else
			state = STATE_ERROR; // bad data
		return state;
	}

	private int sHostValueWhitespace(int b, ByteBuffer buf) {
	    int state;
		while (true) {
			if (RFC2234.isWSP(b)) {
				state = STATE_HOST_VALUE_WHITESPACE;
			} else if ((b >= 128 && b <= 255) || (b >= 33 && b <= 126)) {
				this.flags |= FLAG_HOST;
				addHost(b);
				state = STATE_HOST_VALUE;
				break;
			} else if (b == 13) {
				state = STATE_HOST_LINE_CR;
				break;
			} else {
				state = STATE_ERROR;
				break;
			}
			if (state != STATE_HOST_VALUE_WHITESPACE || !buf.hasRemaining())
				break;
			b = buf.get() & 0xff;
		}
		return state;
    }

	/**
	 * These are # $ % & ' * + - . . Together with '!', '|', '~', the 94..122 range and the RFC2234
	 * letter and digit tests, they form the token characters accepted in methods and header names.
	 */
	public static boolean isSpecial(int b) {
		return (b >= 35 && b <= 39) || (b >= 42 && b <= 43) || (b >= 45 && b <= 46);
	}

    /**
     * The LF of the empty line completes the head. Any bytes after it are left in buf.
     */
    private static int sHeadersDoneLF(int b) {
        int state;
        if (b == 10) { // done
            state = STATE_HTTP_HEADERS_DONE;
        } else {
            state = STATE_ERROR;
        }
        return state;
    }

	/**
	 * Used after trailing whitespace. It returns to the start of a header line without the folding
	 * case.
	 */
	private static int sHeadersLF(int b) {
		int state;
		if (b == 10) {
			state = STATE_BEFORE_HEADERS;
		} else {
			state = STATE_ERROR;
		}
		return state;
	}

}
