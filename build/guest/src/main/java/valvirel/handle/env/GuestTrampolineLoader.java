/*
 * The static initializer registers hooks by passing one new instance of each of seven trampoline
 * implementations to HookInfoFactory.loadHooks. Registration runs once, when the JVM initializes
 * this class, so something must trigger that initialization before these hooks apply.
 */
package valvirel.handle.env;

import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.servlet.CommonServletTrampolineImpl;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.CommonSQLTrampolineImpl;
import valvirel.core.xml.XmlParserTrampolineImpl;

/**
 *  registers the hooks of all trampolines when this class is initialized.
 */
final public class GuestTrampolineLoader {

    static {
        // Each trampoline instance goes only to loadHooks and is not kept in a field of this
        // class.
        HookInfoFactory.loadHooks(new CommonDNSLookupTrampolineImpl());
        HookInfoFactory.loadHooks(new CommonSQLTrampolineImpl());
        HookInfoFactory.loadHooks(new CommonServletTrampolineImpl());
        HookInfoFactory.loadHooks(new WeblogicServletOutputStreamTrampolineImpl());
        HookInfoFactory.loadHooks(new WeblogicJspWriterTrampolineImpl());
        HookInfoFactory.loadHooks(new SanitizationTrampolineImpl());
        HookInfoFactory.loadHooks(new XmlParserTrampolineImpl());
    }
}
