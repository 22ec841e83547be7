package valvirel.core.security.check;

import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ArmrMarshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.Messages;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.security.xml.Reference;
import valvirel.core.security.xml.XML;
import valvirel.core.utils.ByteUtils;

public class ExternalXmlEntityIOCheck extends IOCheck {
	// bytes to search for
	private static final byte[] OPEN_XML_DOCTYPE  = "<!DOCTYPE".getBytes();
	private static final byte[] OPEN_DTD_SCHEMA   = "[" .getBytes();
	private static final byte[] CLOSE_DTD_SCHEMA  = "]" .getBytes();
	private static final byte[] OPEN_XML_DECLARATION  = "<?xml".getBytes();
	private static final byte[] CLOSE_XML_DECLARATION = "?>" .getBytes();
	private static final byte[] CLOSE_XML_COMMENT = "-->" .getBytes();
	private static final byte[] OPEN_TAG = "<"   .getBytes();
	private static final byte[] CLOSE_TAG = ">"   .getBytes();
	
	// stateful xml content storage
	private final ByteArrayOutputStream xmlContentBuffer = new ByteArrayOutputStream();
	
	// stateful determination of the xml type
	private       XMLType xmlType = XMLType.UNDETERMINED;
	// position of the <!DOCTYPE token, from which the DTD brackets are searched
	private       int openDOCTYPEIdx = 0;
	
	enum XMLType {
		UNDETERMINED,
		NOT_XML,
		SAFE, // no DOCTYPE declaration found
		UNSAFE // DOCTYPE declaration found, the DTD needs a detailed check
	}

	@Override
	public void performSecurityCheck() throws IOException {
		// do we need to worry about XML file contents?
		MarshalRuleStorage ruleStorage = MarshalRuleStorage.getRuleStorage();
		
		if (ruleStorage==null || !ruleStorage.hasXXEConfiguration())
			// we didn't set up any xxe attack protection rules, do nothing
			return;

		String xmlText = xmlContentBuffer.toString();
		
		// parse the xml content and its dtd schema
		XML xml;		
		try {
			xml = XML.create(xmlText);
		} catch (Exception xmlParsingException) {
			BuiltInSelfTest.XXE.failIfEnabled(xmlParsingException, xmlText);
			return;
		}
		
		DTD dtd = xml.getDTD();
		
		// DTD URLs
		checkExternalUri(ruleStorage, xml, /* on */ dtd);
		
		// ENTITY definitions and usage in the body in one iteration
		for (Entity entity : dtd.getEntities()) { 
			checkCircularReference ( ruleStorage, dtd, xml, entity );
			checkExternalUri       ( ruleStorage,          xml, entity );
			checkEntityReferenceLimit ( ruleStorage,  entity.getReferences   ().size(), xml, entity );
			checkEntityReferenceLimit ( ruleStorage,  dtd   .getActualEntityReferenceCount(entity), xml, entity );
			checkEntityReferenceExpansionLimit( ruleStorage, dtd.getActualEntityStringLength(entity), xml, entity );
		}
		
		// body reference limits
		checkBodyReferenceLimit(ruleStorage, xml.getBody().getReferences().size(), xml );
		for (Reference bodyRef : xml.getBody().getReferences())
			checkBodyReferenceLimit(ruleStorage, bodyRef.getCount(), xml );
	}
	
	private static void checkExternalUri(MarshalRuleStorage ruleStorage, XML xml, Externable externable) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForExternable(externable);
		// apparently, there is no issue, do nothing
		if (xxeRule == null) return;
		
		logAndProtect(ruleStorage, xxeRule, Messages.Xxe.xmlIsUsingExternalSource(externable.getSource().getFullSource()), xml);
	}
	
	private static void checkCircularReference(MarshalRuleStorage ruleStorage, DTD dtd, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForCircularEntity(dtd, entity);
		// apparently, there is no issue, do nothing
		if (xxeRule == null) return;
		
		logAndProtect(ruleStorage, xxeRule, Messages.Xxe.xmlHasCircularReference(entity.getName()), xml);
	}
	
	private static void checkEntityReferenceLimit(MarshalRuleStorage ruleStorage, long entityRefCount, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForRefCount(entityRefCount);
		// apparently, there is no issue, do nothing
		if (xxeRule == null) return;
		
		String ruleRefLimit = MarshalRuleStorage.getConfiguredRefLimitMessage(xxeRule);
		logAndProtect(ruleStorage, xxeRule, Messages.Xxe.referenceLimit(entity.getName(), entityRefCount, ruleRefLimit), xml);
	}
	
	private static void checkEntityReferenceExpansionLimit(MarshalRuleStorage ruleStorage, long stringLenght, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForExpansionLength(stringLenght);
		// apparently, there is no issue, do nothing
		if (xxeRule == null) return;
		
		String ruleExpansionLimit = MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(xxeRule);
		logAndProtect(ruleStorage, xxeRule, Messages.Xxe.referenceExpansionLimit(entity.getName(), stringLenght, ruleExpansionLimit), xml);
	}
	
	private static void checkBodyReferenceLimit(MarshalRuleStorage ruleStorage, long bodyRefCount, XML xml) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForRefCount(bodyRefCount);
		// apparently, there is no issue, do nothing
		if (xxeRule == null) return;
		
		String ruleRefLimit = MarshalRuleStorage.getConfiguredRefLimitMessage(xxeRule);
		logAndProtect(ruleStorage, xxeRule, Messages.Xxe.bodyReferenceLimit(bodyRefCount, ruleRefLimit), xml);
	}
	
	private static void logAndProtect(MarshalRuleStorage ruleStorage, ArmrMarshal xxeRule, String reason, XML xml) throws IOException {
		ruleStorage.log(xxeRule, reason, xml.toString());
		ArmrActionType actionType = xxeRule.getAction().getActionType();
		if (ArmrActionType.PROTECT.equals(actionType)) throw new IOException(reason);
	}
	
	@Override
	public void check(int numBytesRead) throws IOException {
		if (notXmlOrSafe(xmlType)) return;
		
		if (hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}
		
		xmlContentBuffer.write(numBytesRead);

		// check gathered XML content while streaming
		checkXmlContentBuffer();
	}

	@Override public void check(int numBytesRead, char[] cbuf) throws IOException {}
	@Override public void check(int numBytesRead, CharBuffer target) throws IOException {}
	
	@Override
	public void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException {
		if (notXmlOrSafe(xmlType)) return;
		
		if (hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(new String(cbuf, off, numBytesRead).getBytes());
		
		// check gathered XML content while streaming
		checkXmlContentBuffer();
	}

	@Override
	public void checkLine(String line) throws IOException {
		if (notXmlOrSafe(xmlType)) return;
		
		if (hasStreamEnded(line)) {
			performSecurityCheck();
			return;
		}
		
		xmlContentBuffer.write(line.getBytes());
		
		// check gathered XML content while streaming
		checkXmlContentBuffer();
	}

	@Override public void checkLines(Object lines) throws IOException {}
	
	@Override public void check(int numBytesRead, byte[] b) throws IOException {}

	@Override
	public void check(int numBytesRead, byte[] b, int off, int len) throws IOException {
		if (notXmlOrSafe(xmlType)) return;
		
		if (hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}
		
		xmlContentBuffer.write(b, off, numBytesRead);

		// check gathered XML content while streaming
		checkXmlContentBuffer();
	}

	@Override
	public void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
		if (notXmlOrSafe(xmlType)) return;
		
		if (hasStreamEnded(numBytesRead)) {
			performSecurityCheck();
			return;
		}
		
		xmlContentBuffer.write(b, off, numBytesRead);

		// check gathered XML content while streaming
		checkXmlContentBuffer();
	}

	/**
	 * Check content for perform security scan of the schema if the content is unsafe XML
	 * @throws IOException if the content is unsafe and the xxe protection rule of type "protect" is violated 
	 */
	private void checkXmlContentBuffer() throws IOException {
		byte[] xmlContent = null;
		// check type
		if (XMLType.UNDETERMINED.equals(xmlType)) {
			xmlContent = xmlContentBuffer.toByteArray();
			xmlType = detectXmlType(xmlContent);
		}
		
		if (XMLType.UNSAFE.equals(xmlType)) {
			if (xmlContent == null) xmlContent = xmlContentBuffer.toByteArray();
			if (hasOpeningDTDSchema(xmlContent, openDOCTYPEIdx) && hasClosingDTDSchema(xmlContent, openDOCTYPEIdx)) performSecurityCheck();
		}
	}
	
	/**
	 * Detects the type of the gathered content.
	 * 
	 * @param buf gathered content
	 * @return
	 *   <ul>
	 *    <li>NOT_XML - content does not start with an XML token
	 *    <li>SAFE - a tag was found and no DOCTYPE declaration
	 *    <li>UNSAFE - a DOCTYPE declaration was found
	 *    <li>UNDETERMINED - more content is needed to decide
	 *   </ul>
	 */
	XMLType detectXmlType(byte[] buf) {
		if (ByteUtils.isWhitespace(buf)) return XMLType.UNDETERMINED;
		if (!startsWithValidOpeningXmlToken(buf)) return XMLType.NOT_XML;

		// if it has <!DOCTYPE - unsafe xml, a more detailed content check is needed
		int doctypeIdx;
		if ((doctypeIdx = ByteUtils.indexOf(buf, OPEN_XML_DOCTYPE)) > -1) {
			openDOCTYPEIdx = doctypeIdx;
			return XMLType.UNSAFE;
		}
		
		// if has <?xml declaration
		if (ByteUtils.contains(buf, OPEN_XML_DECLARATION)) return detectFromOpeningXmlDeclaration(buf);
		
		// 1) if we found comment, we are not done
		if (ByteUtils.lastIndexOf(buf, CLOSE_XML_COMMENT)     > -1)  return XMLType.UNDETERMINED;
		// 2) if we found at least one closing tag token, we are good enough
		if (ByteUtils.lastIndexOf(buf, CLOSE_TAG)             > -1)  return XMLType.SAFE;
		
		return XMLType.UNDETERMINED;
	}
	
	/**
	 * <ul>
	 * <li>SAFE - an opening tag is found after the ?> declaration close-tag
	 * <li>UNDETERMINED - otherwise, more content is needed to decide
	 * </ul>
	 * @param buf gathered content
	 * @return the detected type
	 */
	private XMLType detectFromOpeningXmlDeclaration(byte[] buf) {
		// look for the end of the <?xml ?> declaration tag
		int closeXmlDecIdx;
		if ((closeXmlDecIdx = ByteUtils.lastIndexOf(buf, CLOSE_XML_DECLARATION)) > -1) {
			closeXmlDecIdx += CLOSE_XML_DECLARATION.length;
			// if <?xml ?> the last contents of the buffer then we are not done
			int nonWSIdx;
			if ((nonWSIdx = ByteUtils.nextNonWhitespaceIndex(buf, closeXmlDecIdx)) > -1) {
				int remaining = buf.length - nonWSIdx;
				
				// enough content after the declaration to rule out a <!DOCTYPE token
				if (remaining > OPEN_XML_DOCTYPE.length) {
					
					// another <?xml is in the stream
					if      (ByteUtils.contains(buf, OPEN_XML_DECLARATION, nonWSIdx)) return XMLType.UNDETERMINED;
					
					// an opening tag is in the stream
					return ByteUtils.contains(buf, OPEN_TAG, nonWSIdx) ? XMLType.SAFE : XMLType.UNDETERMINED;
				}
			}
		}
		return XMLType.UNDETERMINED;
	}
	
	private static boolean  notXmlOrSafe(XMLType xmlType                                  ) { return XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType); }
	
	private static boolean  startsWithValidOpeningXmlToken(byte[] buf               ) { return ByteUtils.startsWith(buf, OPEN_XML_DOCTYPE) ||  ByteUtils.startsWith(buf, OPEN_XML_DECLARATION) || ByteUtils.startsWith(buf, OPEN_TAG); }
	private static boolean     hasOpeningDTDSchema(byte[] buf,          int from) { return ByteUtils.contains(buf, OPEN_DTD_SCHEMA,   from); }
	private static boolean     hasClosingDTDSchema(byte[] buf,          int from) { return ByteUtils.contains(buf, CLOSE_DTD_SCHEMA,  from); }
}
