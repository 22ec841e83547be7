/*
 * Checks servlet response output for cross-site scripting by lexing it as HTML, one written chunk
 * at a time. Every verify overload turns its input into a String, decoding bytes through the taint
 * backend or a charset, and passes it to verifyString. verifyString only lexes once the content
 * counts as HTML. Either a non-empty content type forces this at creation, or up to 1024 leading
 * characters are buffered until they start with <HTML or <!DOCTYPE HTML, and the buffered text is
 * then lexed first. Several things disable verification until init runs again: GZIP output, a
 * non-HTML start, a failure or a detected mutation. Every later call then returns PASS.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.EnumSet;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.jaf.xss.XssException;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.HtmlCommentLexer;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.StreamUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
final class HtmlLexerHandle {
  private static final boolean DEBUG = DebugOptions.isDebug();
  private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

  static final boolean BUFFERLESS_LEXING = Flag.getBoolean("oceanic.BufferlessLexing");
  private static final boolean DISABLE_BYTE_LEXING = Flag.getBoolean("oceanic.DisableByteLexing");
  private static final boolean DISABLE_NON_ASCII_LEXING = Flag.getBoolean("oceanic.DisableNonAsciiLexing");
  /**
   * Null unless the oceanic.LogFileNonAsciiLexing flag names a file that could be opened; skipped
   * non-ASCII strings are written there.
   */
  private static final PrintWriter NON_ASCII_LEXING_LOG;

  /**
   * Used only for untainted bytes; an unknown or illegal charset name makes Charset.forName throw
   * while this class initializes.
   */
  private static final Charset BYTE_ENCODING_CHARSET = Flag.isSpecifiedByUser("oceanic.HtmlLexerByteEncoding") ? Charset.forName(Flag.getValue("oceanic.HtmlLexerByteEncoding")) : Charset.defaultCharset();

  private static final CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();

  private static final String HTML_IDENTIFIER = "<HTML";
  private static final String DOCTYPE_IDENTIFIER = "<!DOCTYPE";
  private static final String DOCTYPE_HTML_IDENTIFIER = "HTML";
  /**
   * Cap on characters held while identifying content; reaching it without a match disables
   * verification.
   */
  private static final int MAX_IDENTIFIER_BUFFER_SIZE = 1024;

  /**
   * Reflective handle on String(byte[], int, int, Charset); when unsupported, bytes are decoded
   * with the platform default charset instead.
   */
  private static final ConstructorAccess<String> NEW_STRING_WITH_ENCODING = new ConstructorAccess<String>(
      BuiltInSelfTest.REFLECTION,
      "java/lang/String.<init>([BIILjava/nio/charset/Charset;)V");
  
  private static final boolean NEW_STRING_WITH_ENCODING_SUPPORTED = NEW_STRING_WITH_ENCODING.isSupported();

  static {
    PrintWriter nonAsciiLexingLog = null;
    // An IOException is only logged, which leaves the log null, so skipped non-ASCII strings are
    // not written anywhere.
    try {
      String logFileNonAsciiLexing = Flag.getValue("oceanic.LogFileNonAsciiLexing");
      if ( logFileNonAsciiLexing != null )
        nonAsciiLexingLog = new PrintWriter(new FileWriter(logFileNonAsciiLexing));
    } catch (IOException e) { VMLog.debug(LogCategory.XSS, "Failed to create NON_ASCII_LEXING_LOG"); }
    NON_ASCII_LEXING_LOG = nonAsciiLexingLog;
  }

  /**
   * Create an HTML verifier; a non-empty content type enables verification right away.
   */
  static HtmlLexerHandle createVerifier(String contentType) {
    HtmlLexerHandle htmlVerifier = new HtmlLexerHandle();

    // This sets up the CSRF injector
    if ( CsrfStpBackend.isRuleEnabled() ) {
      htmlVerifier.setupCSRFInjector();
    }

    final boolean isContentTypeSupported = ! StringUtils.isNullOrEmpty(contentType);

    // The injector has to exist before forceEnableVerification runs, because that call hands it to
    // the new lexer; in the other order the lexer would be built without it.
    if ( isContentTypeSupported ) {
      htmlVerifier.forceEnableVerification();
    }

    return htmlVerifier;
  }

  /**
   * isHtmlLexingEnabled stays false once disableVerification runs, until init.
   * isHtmlContentIdentified turns true when identification ends either way, and htmlLexer is
   * non-null only when it ended as HTML.
   */
  private boolean isHtmlLexingEnabled;
  private EnumSet<TaintSource> taintSources;
  private HtmlDocumentLexer htmlLexer;
  private boolean isHtmlContentIdentified;
  private Result syntaxMutation;
  private CSRFInjector csrfInjector;
  private String httpRequestURI;
  /**
   * Holds the leading characters of the response while identification is pending; it is null
   * before the first non-blank chunk and after identification ends.
   */
  private StringBuilder identifierBuffer;
  private boolean headerSent;

  private HtmlLexerHandle() {
    init();
  }

  /**
   * Resets to the identification-pending state; headerSent and csrfInjector are left as they are.
   */
  final void init() {
    htmlLexer = null;
    identifierBuffer = null;

    ThreadEvent event = ServletServiceEvent.getCurrentEvent();
    httpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI(event);
    isHtmlLexingEnabled = true;

    // The request URI selects the XSS rule, and so the taint sources the lexer tracks; without a
    // rule the default sources apply.
    XSSHTMLRule xssRule = XssBackend.getXssRuleForUriOrDefault(httpRequestURI);
    if ( xssRule != null ) {
      taintSources = xssRule.getTaintSources();
    } else {
      taintSources = TaintSource.DEFAULT_SOURCES;
    }

    isHtmlContentIdentified = false;
    syntaxMutation = null;
  }

  /**
   * Marking content as identified also makes forceEnableVerification refuse and makes
   * isLexerEnabled report that there is no lexer.
   */
  final void disableVerification() {
    isHtmlLexingEnabled = false;
    isHtmlContentIdentified = true; // this prevents re-enabling
    htmlLexer = null;
    identifierBuffer = null;

    if ( DEBUG )
      VMLog.debugWithTrace(LOG_CATEGORY, "Disabled the HTML verifier");
  }

  private void disableVerificationIfCompressed(byte[] buf) {
    if ( ! headerSent ) {
      headerSent = true; // only the first chunk is checked for the GZIP header

      if ( StreamUtils.isGZIPCompressed(buf) ) {
        if ( DEBUG )
          VMLog.debug(LogCategory.HTTP, "Disabled the HTML verifier. GZIP output was found.");

        disableVerification(); // this sets isHtmlLexingEnabled to false
      }
    }
  }

  private final void forceEnableVerification() {
    // Refuses once identification has ended either way, so a disabled verifier stays disabled.
    if ( ! isHtmlLexingEnabled || isHtmlContentIdentified ) {
      if ( DEBUG ) {
        VMLog.debugWithTrace(LogCategory.XSS, "Verification has been disabled but there was an attempt to re-enable it which was denied");
      }
      return;
    }

    // content is already being buffered for identification
    if ( identifierBuffer != null ) return;

    // With content marked as identified, isLexerEnabled skips buffering and every chunk goes
    // straight to the lexer.
    isHtmlContentIdentified = true;
    htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(csrfInjector, httpRequestURI, taintSources);
    identifierBuffer = null;
  }

  private boolean isVerificationEnabled() {
    if ( ! isHtmlLexingEnabled )
      return false;

    return htmlLexer != null || ! isHtmlContentIdentified; // this handles content type and plain text cases
  }

  // Buffers up to MAX_IDENTIFIER_BUFFER_SIZE chars until the content can be identified as HTML
  // (an <HTML or <!DOCTYPE HTML start); otherwise verification is disabled.
  private synchronized boolean isLexerEnabled(String string, int off, int len) {
    // Once identification has ended, the answer is fixed: true with a lexer, false after
    // disabling.
    if ( isHtmlContentIdentified ) {
      return htmlLexer != null;
    }

    int bufferLengthBefore = 0;
    int endIndex, startIndex;
    String bufferString;

    if ( identifierBuffer == null ) {
      // We are starting an identification

      endIndex = off + len;
      // A first chunk that is only whitespace is neither lexed nor buffered, so identification
      // starts again with the next chunk.
      startIndex = skipWhitespace(string, off, endIndex);

      if ( (startIndex == endIndex) ) {
        return false;
      }

      // The first chunk is scanned in place in the caller's string, between startIndex and off +
      // len.
      bufferString = string;
    } else {
      bufferLengthBefore = identifierBuffer.length();
      // Only what fits under the cap is appended: with 1000 buffered and a 50-character chunk, 24
      // are appended and the buffer reaches 1024. The caller's own len is unaffected.
      if ( bufferLengthBefore + len > MAX_IDENTIFIER_BUFFER_SIZE ) {
        len = MAX_IDENTIFIER_BUFFER_SIZE - bufferLengthBefore;
      }

      identifierBuffer.append(string, off, off + len);
      // Identification then rescans the whole buffer from index 0.
      bufferString = identifierBuffer.toString();

      startIndex = 0;
      endIndex = bufferString.length();
    }

    final boolean htmlContent = isHtmlContent(bufferString, startIndex, endIndex);

    // isHtmlContent sets this flag both when it recognises HTML and, through disableVerification,
    // when it rules HTML out; htmlContent tells the two cases apart.
    if ( isHtmlContentIdentified ) {
      if ( ! htmlContent ) {
        // not HTML content => disable verification
        disableVerification();
        return false;
      } else {
        // This call can set up the CSRF injector
        htmlLexer = HtmlDocumentLexer.createHtmlDocumentLexer(csrfInjector, httpRequestURI, taintSources);

        if ( identifierBuffer != null ) {
          // We need to lex the data that we had buffered in the identifierBuffer
          // that was not lexed.
          String beforeString = identifierBuffer.substring(0, bufferLengthBefore);

          // The earlier chunks are lexed here, before this method returns true and the caller
          // lexes the current chunk, so the lexer sees the text in written order.
          // bufferLengthBefore leaves out the chunk just appended, so that chunk is not lexed
          // twice.
          verifyString(beforeString, 0, beforeString.length());

          identifierBuffer = null;
        }

        return true;
      }
    } else {
      // Still undecided: the first chunk is kept for the next attempt, unless it alone already
      // reaches the cap.
      if ( identifierBuffer == null ) {
        if ( len >= MAX_IDENTIFIER_BUFFER_SIZE ) {
          disableVerification();
          return false;
        }
        identifierBuffer = new StringBuilder(MAX_IDENTIFIER_BUFFER_SIZE);

        identifierBuffer.append(string, off, off + len);
      } else {
        // The buffer is full and there is still no match, so identification gives up.
        if ( identifierBuffer.length() >= MAX_IDENTIFIER_BUFFER_SIZE ) {
          disableVerification();
        }
      }

      // The chunk is not lexed now; it waits in the buffer until identification succeeds.
      return false;
    }
  }

  /**
   * Returns true only when the text, after whitespace and any complete comments, starts with
   * <HTML, or with <!DOCTYPE followed by HTML, ignoring case. False either asks for more data or
   * follows disableVerification.
   */
  private boolean isHtmlContent(String string, int startIndex, int endIndex) {
    startIndex = skipWhitespace(string, startIndex, endIndex);

    if ( startIndex == endIndex ) {
      // Collect the next block of data or disable lexing
      return false;
    }

    // Any other first character, as in plain text or JSON, rules out HTML at once.
    if ( string.charAt(startIndex) != '<' ) {
      disableVerification();
      return false;
    }

    // If we begin with a comment fragment, skip it and see if we find a recognized pattern
    while ( string.regionMatches(true, startIndex, "<!--", 0,
                                 HtmlCommentLexer.START_OF_COMMENT_LENGTH) ) {
      startIndex = string.indexOf("-->",
                                  startIndex + HtmlCommentLexer.START_OF_COMMENT_LENGTH);

      // An unclosed comment waits for more data; the buffer cap in isLexerEnabled decides when to
      // stop waiting.
      if ( startIndex < 0 ) {
        // Collect the next block of data
        // OR disable the lexer after enough data has been
        // collected looking to no avail
        return false;
      }

      // progress to the next non-whitespace or disable the lexer
      startIndex = skipWhitespace(string, startIndex + HtmlCommentLexer.END_OF_COMMENT_LENGTH, endIndex);

      if ( startIndex == endIndex ) {
        return false;
      }
    }

    if ( string.regionMatches(true, startIndex, HTML_IDENTIFIER, 0, HTML_IDENTIFIER.length()) ) {
      isHtmlContentIdentified = true;
      return true;
    } else if ( string.regionMatches(true, startIndex, DOCTYPE_IDENTIFIER, 0, DOCTYPE_IDENTIFIER.length()) ) {
      // Move past doctype to non-whitespace
      int nextIndex = skipWhitespace(string, startIndex + DOCTYPE_IDENTIFIER.length(), endIndex);

      if ( nextIndex == endIndex ) {
        // Collect the next fragment or disable lexer
        // depending on the size of the buffer
        return false;
      }

      // See if the next element is HTML or
      // back off to collecting more data (or disabling lexing)
      if ( string.regionMatches(true, nextIndex, DOCTYPE_HTML_IDENTIFIER, 0, DOCTYPE_HTML_IDENTIFIER.length()) ) {
        isHtmlContentIdentified = true;
        return true;
      } else {
        // Undecided only while fewer than four characters follow the doctype: "<!DOCTYPE svg " has
        // four, mismatches and disables, while "<!DOCTYPE h" waits.
        if ( nextIndex + DOCTYPE_HTML_IDENTIFIER.length() <= endIndex ) {
          disableVerification();
        }

        // Collect the whole doctype fragment
        return false;
      }
    } else {
      // The decision waits until nine characters, the length of <!DOCTYPE, are available: "<ht"
      // waits for more, while "<div class" disables.
      if ( startIndex + DOCTYPE_IDENTIFIER.length() <= endIndex ) {
        disableVerification();
      }

      // Collect the element fragment
      return false;
    }
  }

  /**
   * Returns the index of the first non-whitespace character in [start, end), or end if there is
   * none.
   */
  private int skipWhitespace(String data, int start, int end) {
    for ( char c; start < end; ++start ) {
      c = data.charAt(start);

      if ( ! Character.isWhitespace(c) ) {
        break;
      }
    }

    return start;
  }

  // Lexes the string with its taint data and lets the XSS backend judge the result;
  // a detected syntax mutation is kept and returned for the rest of the response.
  private Result verifyString(String string, int off, int len) {
    // Order matters: isLexerEnabled may create the lexer and replay buffered text, so htmlLexer is
    // used only after it returns true.
    if ( isVerificationEnabled() && isLexerEnabled(string, off, len) ) {
      // The whole string, not only the off..len region, is checked and logged; any non-ASCII
      // character disables verification for the rest of the response.
      if ( DISABLE_NON_ASCII_LEXING && ! StringUtils.isAllASCII(string) ) {
        if ( NON_ASCII_LEXING_LOG != null ) {
          NON_ASCII_LEXING_LOG.write("\n" + new Date().toGMTString() + "\n");
          new Throwable("Skipped lexing of non-ascii string").printStackTrace(NON_ASCII_LEXING_LOG);
          NON_ASCII_LEXING_LOG.write("\n" + string);
          NON_ASCII_LEXING_LOG.flush();
        }
        disableVerification();
        return Result.PASS;
      }

      try {
        if ( syntaxMutation == null ) {
          // The taint data of this string object is handed to the lexer together with the region
          // to lex.
          Result verified = htmlLexer.lex(string, off, len, TaintBackend.getTaintData(string));

          // An XssException thrown while lexing or judging is caught below.
          return XssBackend.verify(httpRequestURI, verified, string, off, len);
        }

        return syntaxMutation;
      } catch (XssException xe) {
        // The result carried by the exception is kept and returned; once verification is disabled,
        // later calls stop at the first check and return PASS.
        syntaxMutation = xe.getResult();
        disableVerification();
        return syntaxMutation;
      } catch (Throwable t) {
        // Any other failure is reported to the self-test when it is enabled, and never reaches the
        // caller, which gets PASS.
        if ( BuiltInSelfTest.SERVLET.isEnabled() ) {
          BuiltInSelfTest.SERVLET.fail(t);
        }

        // disable XSS lexer and skip it for the rest of this request/response
        disableVerification();
        return Result.PASS;
      }
    }
    return Result.PASS;
  }

  private Result verifyChars(char[] chars, int off, int len) {
    // convert char[] array to string
    String tmpString = TaintBackend.toTaintedString(chars, off, len);
    return verifyString(tmpString, 0, tmpString.length());
  }

  private Result verifyBytes(byte[] bytes, int off, int len) {
    // Only the first byte chunk written is tested for a GZIP header; a match disables verification
    // for all later writes, chars and strings included.
    disableVerificationIfCompressed(bytes);

    if ( DISABLE_BYTE_LEXING ) return Result.PASS;

    String tmpString = null;

    if ( TaintBackend.isTainted(bytes) ) {
      // the reflective constructor below would drop the taint of the bytes
      tmpString = TaintBackend.toTaintedString(bytes, off, len);
    } else if ( NEW_STRING_WITH_ENCODING_SUPPORTED ) {
      tmpString = NEW_STRING_WITH_ENCODING.newInstance(bytes, off, len, BYTE_ENCODING_CHARSET);
    } else {
      // platform default charset
      tmpString = new String(bytes, off, len);
    }

    if ( DEBUG )
      VMLog.debug(LogCategory.XSS, "Verifying byte[] (" + BYTE_ENCODING_CHARSET + "): " + tmpString);

    return verifyString(tmpString, 0, tmpString.length());
  }

  private Result verifySequence(CharSequence seq, int start, int end) {
    String tmpString = seq.toString();
    // The whole sequence is converted, then start and end become an offset and a length: start 2
    // and end 5 lex three characters.
    return verifyString(tmpString, start, end - start);
  }

  /**
   * Each single-character write is lexed as its own one-character string.
   */
  public Result verify(char c) {
    return verifyChars(new char[] {c}, 0, 1);
  }

  public Result verify(char[] buf) {
    if ( buf != null ) {
      return verifyChars(buf, 0, buf.length);
    }
    return Result.PASS;
  }

  public Result verify(char[] buf, int off, int len) {
    if ( buf != null ) {
      return verifyChars(buf, off, len);
    }

    return Result.PASS;
  }

  public Result verify(String string) {
    if ( string != null ) {
      return verifyString(string, 0, string.length());
    }

    return Result.PASS;
  }

  public Result verify(String string, int off, int len) {
    if ( string != null ) {
      return verifyString(string, off, len);
    }

    return Result.PASS;
  }

  public Result verify(byte b) {
    if ( DISABLE_BYTE_LEXING ) return Result.PASS;
    return verifyBytes(new byte[] {b}, 0, 1);
  }

  public Result verify(byte[] buf) {
    if ( DISABLE_BYTE_LEXING || buf == null ) return Result.PASS;
    return verifyBytes(buf, 0, buf.length);
  }

  public Result verify(byte[] buf, int off, int len) {
    if ( DISABLE_BYTE_LEXING || buf == null ) return Result.PASS;
    return verifyBytes(buf, off, len);
  }

  public Result verify(CharSequence seq) {
    if ( seq != null )
      return verifySequence(seq, 0, seq.length());

    return Result.PASS;
  }

  public Result verify(CharSequence seq, int start, int end) {
    if ( seq != null )
      return verifySequence(seq, start, end);

    return Result.PASS;
  }

  private void setupCSRFInjector() {
    ThreadEvent event = ServletServiceEvent.getCurrentEvent();
    // Both token values and the request URL come from the current thread event's state and are
    // handed to the injector along with the shared backend.
    String csrfTokenValueGet = (String)ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey());
    String csrfTokenValuePOST = (String)ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.POST.tokenKey());
    String requestURL = (String)ServletServiceEvent.getCurrentStateValue(event, HttpHeaderNames.X_OCEANIC_REQUEST_URL);

    csrfInjector = new CSRFInjector(CSRF_STP_BACKEND, csrfTokenValueGet, csrfTokenValuePOST, requestURL);
  }

}
