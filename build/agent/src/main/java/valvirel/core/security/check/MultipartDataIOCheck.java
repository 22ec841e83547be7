/*
 * Checks multipart form data as it is read line by line. Each byte line from checkLine is copied
 * and folded into the running MultiPartData state by MultiPartDataParser. The current part's
 * parameter values and file name are then passed to StringSanitizer together with the current
 * servlet request's URI. An ATTACK result throws an IOException, which aborts the read.
 */
package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public class MultipartDataIOCheck extends IOCheck {
	
	/**
	 * Part state carried from line to line; it is replaced by whatever the parser returns for each
	 * new line.
	 */
	private MultiPartData mpd = new MultiPartData();

	@Override
	public void performSecurityCheck() throws IOException {
		if (!StringSanitizer.isSanitizationEnabled()) return;

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		// With no current servlet event there is no request URI to log against, so the check is
		// skipped.
		if (event != null) performSecurityCheckSlow(event);
	}

	private void performSecurityCheckSlow(ThreadEvent event) throws IOException {
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		if (StringUtils.isBlank(uri)) return;

		if (mpd.isParamOrFileType()) {
			String paramName = mpd.getName();
			// Each value is sanitized on its own, and the first ATTACK result ends the loop by
			// throwing.
			for (String paramValue : mpd.getParamValues()) {
				LoggingDetails loggingDetails = new LoggingDetails(LoggingDetails.multipartFormDataParameter(paramName));
				SanitizerResult result = StringSanitizer.logAndSanitize(paramValue, loggingDetails, uri);
				if (SanitizerResult.ATTACK.equals(result)) {
					throw new IOException("A potentially malicious payload was detected related to '" + loggingDetails.getFormattedAttribute() + "'");
				}
			}
		}

		if (mpd.isFileType()) {
			String fileName = mpd.getFilename();
			LoggingDetails loggingDetails = new LoggingDetails(LoggingDetails.multipartFormDataFile("filename"));
			SanitizerResult result = StringSanitizer.logAndSanitize(fileName, loggingDetails, uri);
			if (SanitizerResult.ATTACK.equals(result)) {
				throw new IOException("A potentially malicious payload was detected related to '" + loggingDetails.getFormattedAttribute() + "'");
			}
		}
	}

	@Override
	public void check(int numBytesRead) throws IOException {}
	
	@Override public void check(int numBytesRead, char[] cbuf) throws IOException {}
	@Override public void check(int numBytesRead, CharBuffer target) throws IOException {}

	@Override public void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException {}

	@Override
	public void checkLine(String line) throws IOException {}
	
	@Override public void checkLines(Object lines) throws IOException {}
	@Override public void check(int numBytesRead, byte[] b) throws IOException {}	
	@Override public void check(int numBytesRead, byte[] b, int off, int len) throws IOException {}

	@Override
	public void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
		if (!StringSanitizer.isSanitizationEnabled()) return;

		byte[] lineBytes = readLineData(numBytesRead, b, off);

		// At end of stream readLineData returns null, and that null is passed to the parser
		// unchanged.
		mpd = MultiPartDataParser.parse(mpd, lineBytes);
		performSecurityCheck();
	}

	/**
	 * Copies exactly numBytesRead bytes starting at off, so numBytesRead 5 with off 10 copies
	 * b[10] through b[14] into a new array.
	 */
	static byte[] readLineData(int numBytesRead, byte[] b, int off) {
		if (numBytesRead != -1) {
			byte[] line = new byte[numBytesRead];
			System.arraycopy(b, off, line, 0, numBytesRead);
			return line;
		} else return null;
	}
}
