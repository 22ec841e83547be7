/*
 * Builds one CEF record in stages. A constructor fixes the header fields and adds the mandatory
 * extensions, callers then add more extensions, and commit adds loggable rule metadata and hands
 * the event to LogService. One constructor takes explicit header values for long-lived events; the
 * other derives them from an ArmrRule. The event is read back either as a CEF text line through
 * write(int) or as header and extension arrays for remote loggers. Keys and values pass through
 * redaction, key filtering and escaping on the way, and the shared static helpers are set up once
 * at class load.
 */
package valvirel.core.logging;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.util.Date;
import java.util.Map;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CefEvent
{

    private static final ArmrLogger LOGGER = new ArmrLogger();
    private static final CefExtensionKeyFilter CEF_EXTENSION_KEY_FILTER = new CefExtensionKeyFilter(LOGGER);
    private static final int SYSLOG_FACILITY_PART = 8;
    /**
     * Read once at class load and null unless the user set the flag; when null, no nodeid
     * extension is written and getAgentId returns null.
     */
    private static final String MC_NODE_ID = Flag.isSpecifiedByUser("oceanic.NodeId") ?
                                                 Flag.getValue("oceanic.NodeId") :
                                                 null;
    /**
     * Built once, so the host name and process id it captures are looked up a single time for all
     * events.
     */
    private static MandatoryExtensionWriter MANDATORY_EXTENSION_WRITER = makeMandatoryExtensionWriter(
            MC_NODE_ID,
            AgentNameReader.getInstance());

    private static final CefRedaction CEF_REDACTION = CefRedaction.getInstance();

    private final ArmrRule rule;

    private static final String DEVICE_VENDOR = "ARMR";
    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType cefEventType;
    private final CefSeverity severity;

    final CefExtensions extensions = new CefExtensions();

    private final boolean isAboveLimit;


    /*
     * Constructor called when a CEF Event is long lived (e.g. loading a rule):
     * the extensions (rule name, severity, etc.) are constants.
     */
    public CefEvent(
            String deviceProduct,
            String deviceVersion,
            String deviceEventClassId,
            CefEventType cefEventType,
            CefSeverity severity)
    {
        this.rule = null; // n/a
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.deviceEventClassId = deviceEventClassId;
        this.cefEventType = cefEventType;
        // A null severity becomes UNKNOWN, so the header and getSyslogPriority always have a label
        // to work with.
        this.severity = (severity == null ?
                         CefSeverity.UNKNOWN :
                         severity);
        this.isAboveLimit = false;
        MANDATORY_EXTENSION_WRITER.addMandatoryExtensions(this);
    }

    /*
     * Constructor called when the CEF Event relates to short lived entities, usually rules actions.
     * The extensions vary depending on the context (action parameters, rule metadata properties).
     */
    public CefEvent(
            ArmrRule rule,
            CefEventType cefEventType,
            CefSeverity severity,
            boolean isAboveLimit)
    {
        this.rule = rule;
        ArmrApp armrApp = rule.getApp();
        this.deviceProduct = armrApp.getAppName().toString();
        this.deviceVersion = armrApp.getRequiredVersion().asConstant().toString();
        this.deviceEventClassId = rule.getRuleName().toString();
        this.cefEventType = cefEventType;
        this.severity = severity;
        this.isAboveLimit = isAboveLimit;
        MANDATORY_EXTENSION_WRITER.addMandatoryExtensions(this);
        // appVersion goes through addExtension, so redaction can drop it. ruleType and
        // securityFeature use addExtension0 and are always written.
        addExtension("appVersion", armrApp.getAppVersion().toString());
        addExtension0("ruleType", rule.getRuleType().toString());

        addSecurityFeatureExtension(rule);
    }


    private void addSecurityFeatureExtension(ArmrRule rule)
    {
        ArmrSecurityFeature armrSecurityFeature = ArmrSecurityFeature.fromArmrRule(rule);
        if (armrSecurityFeature != null)
        {
            this.addExtension0("securityFeature", armrSecurityFeature.getCefSecurityFeatureLabel());
        }
    }

    public void addExtension(String extName, String extValue)
    {
        // Null names or values are dropped silently, and so are names that CefRedaction does not
        // allow.
        if (extName == null || extValue == null || !CEF_REDACTION.isAllowed(extName))
        {
            return;
        }
        addExtension0(extName, extValue);
    }

    public void addUserDefinedExtension(String extName, String extValue)
    {
        // Reserved keys and keys already on this event are rejected before sanitizing, so the
        // duplicate test checks the key exactly as given.
        if (CEF_EXTENSION_KEY_FILTER.isReserved(this, extName) ||
            CEF_EXTENSION_KEY_FILTER.isDuplicate(this, extName))
        {
            return;
        }

        String validKey = CEF_EXTENSION_KEY_FILTER.replaceInvalidCharacters(this, extName);
        // Sanitizing can leave nothing; for example, the key "-" becomes empty, and its value is
        // then dropped with a LOW engine event.
        if (StringUtils.isBlank(validKey))
        {
            LOGGER.logEngineEvent(
                    cefEventType,
                    CefSeverity.LOW,
                    "CEF extension with value '" + extValue + "' ommitted due to key being empty.");
            return;
        }

        // Runs of two or more whitespace characters collapse to one space, so "a   b" becomes "a
        // b". The pair still faces the redaction check in addExtension.
        addExtension(validKey, extValue.replaceAll("\\s{2,}", " "));
    }

    private void addExtension0(String extName, String extValue)
    {
        this.extensions.put(extName, extValue);
    }


    public void commit()
    {
        if (rule != null)
        {
            // For rule events, metadata entries marked loggable are added now as user-defined
            // extensions. A key already set by the constructor or the caller counts as a
            // duplicate, so metadata cannot overwrite it.
            ArmrObjectIterator it = rule.getMetadata().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(it.hasNext()))
            {
                ArmrNamedValue metadataEntry = (ArmrNamedValue) it.next();
                if (ArmrPrimitives.toJavaBoolean(rule.getMetadata().isLoggable(metadataEntry.getName())))
                {
                    addUserDefinedExtension(metadataEntry.getName().toString(), metadataEntry.getArmrObject().toString());
                }
            }
        }
        // The limit flag was fixed at construction. An event over the limit still reaches local
        // services but is kept from the others.
        if (isAboveLimit)
        {
            LogService.sendEventToLocalServices(this);
        }
        else
        {
            LogService.sendEventToAllServices(this);
        }
    }

    private void write(StringBuilder builder)
    {
        // The vendor appears twice, once joined to "CEF:0|" by a colon and once as its own field,
        // giving "CEF:0|ARMR:ARMR|product|version|classId|type|severity|" before the extensions.
        builder.append("CEF:0|").append(DEVICE_VENDOR).append(':');
        writeCEFHeader(builder, DEVICE_VENDOR);
        writeCEFHeader(builder, deviceProduct);
        writeCEFHeader(builder, deviceVersion);
        writeCEFHeader(builder, deviceEventClassId);
        writeCEFHeader(builder, cefEventType.getName());
        writeCEFHeader(builder, severity.getLabel());

        String delim = "";
        if (extensions != null)
        {
            // Extensions are separated by single spaces, with none leading or trailing, and appear
            // in HashMap iteration order rather than insertion order.
            for (Map.Entry<String, String> ext : extensions.getExtensions().entrySet())
            {
                builder.append(delim);
                writeCEFExtName(builder, ext.getKey());
                writeCEFExtValue(builder, ext.getValue());

                delim = " ";
            }
        }
    }

    String getAgentId()
    {
        return MC_NODE_ID;
    }

    /**
     * Holds the same header values as the text form, in the same order, without the vendor.
     */
    String[] getHeaderProperties()
    {
        String[] result = new String[5];
        result[0] = deviceProduct;
        result[1] = deviceVersion;
        result[2] = deviceEventClassId;
        result[3] = cefEventType.getName();
        result[4] = severity.getLabel();
        return result;
    }

    String[][] getMcExtensions()
    {
        return extensions.getMcExtensions();
    }

    /**
     * Backslashes are escaped before pipes so the backslash added for a pipe is not doubled:
     * "a|b\c" is written as "a\|b\\c|".
     */
    private void writeCEFHeader(StringBuilder builder, String value)
    {
        value = value.replace("\\", "\\\\");
        value = value.replace("|", "\\|");
        builder.append(value).append('|');
    }

    /**
     * Whitespace is dropped from names, and backslash and equals sign are escaped; for example, "a
     * b=c" is written as "ab\=c=".
     */
    private void writeCEFExtName(StringBuilder builder, Object ref)
    {
        String value = String.valueOf(ref);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (!Character.isWhitespace(c))
            {
                if (c == '\\' || c == '=')
                {
                    builder.append('\\');
                }
                builder.append(c);
            }
        }
        builder.append('=');
    }

    private void writeCEFExtValue(StringBuilder builder, Object ref)
    {
        // Backslash is escaped first, as in the header. Then "=" becomes "\=", and line breaks
        // become the two-character sequences \n and \r, so a value never spans lines.
        String value = String.valueOf(ref);
        value = value.replace("\\", "\\\\");
        value = value.replace("=", "\\=");
        value = value.replace("\n", "\\n");
        value = value.replace("\r", "\\r");
        builder.append(value);
    }

    /**
     * Adds a syslog severity level to the fixed facility part 8. VERY_HIGH gives 9, HIGH 10,
     * MEDIUM 12, UNKNOWN 13 and LOW 14, so a higher CEF severity yields a lower number.
     */
    public int getSyslogPriority()
    {
        switch (severity)
        {
        case LOW:
            return SYSLOG_FACILITY_PART + 6;
        case MEDIUM:
            return SYSLOG_FACILITY_PART + 4;
        case HIGH:
            return SYSLOG_FACILITY_PART + 2;
        case VERY_HIGH:
            return SYSLOG_FACILITY_PART + 1;
        case UNKNOWN:
            return SYSLOG_FACILITY_PART + 5;
        default:
            throw new IllegalStateException("unsupported severity " + severity.getLabel());
        }
    }

    StringBuilder write(int bufferSize)
    {
        StringBuilder builder = new StringBuilder(bufferSize);
        write(builder);
        return builder;
    }

    static MandatoryExtensionWriter makeMandatoryExtensionWriter(final String mcNodeId, final AgentNameReader nameReader)
    {
        return new MandatoryExtensionWriter()
        {

            final String hostname = OSInfo.getHostName();
            final String processId = OSInfo.getProcessID();


            public void addMandatoryExtensions(CefEvent event)
            {
                if (event == null)
                {
                    throw new IllegalArgumentException("adding mandatory extension without a CefEvent is not possible");
                }

                // rt is always the current time as formatted by LogService, and procid is always
                // written. dvchost is written only when the host name is known, nodeid only when
                // one was given, and agentName only when the reader, called again for each event,
                // returns a non-blank name.
                event.addExtension0("rt", LogService.CEF_DATE_FORMATTER.format(new Date()));

                if (!OSInfo.isUnknownHostName())
                {
                    event.addExtension0("dvchost", hostname);
                }

                event.addExtension0("procid", processId);

                if (mcNodeId != null)
                {
                    event.addExtension0("nodeid", mcNodeId);
                }

                String agentName = nameReader.getName();
                if (!StringUtils.isBlank(agentName))
                {
                    event.addExtension0("agentName", agentName);
                }
            }

        };
    }

    /**
     * Returns the live map held by CefExtensions, not a copy, so changes made through it alter
     * this event.
     */
    public Map<String, String> getExtensions()
    {
        return extensions.getExtensions();
    }

    public CefEventType getCefEventType()
    {
        return cefEventType;
    }


    interface MandatoryExtensionWriter
    {
        void addMandatoryExtensions(CefEvent event);
    }

}
