/*
 * Runs the two start-up steps for the runtime's system state. init marks sun.misc.VM as booted.
 * completeRIClassInit fills a Properties through SystemHooks and calls goLive. It then uses
 * reflection to reset VM.savedProps to an empty Properties. If VM has saveAndRemoveProperties, it
 * passes the filled properties to that method.
 */
package java.lang;

import sylara.unsafe.Inaccessible;

import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.SystemHooks;
import valvirel.host.BootstrapClassLoader;

import sun.misc.VM;

@Inaccessible
class InitHelper {
	static void init() {
		VM.booted();
	}
	
	static void completeRIClassInit() {
		// Finalize system property setup
		Properties props = new Properties();
		SystemHooks.initProperties(props);
		
		SystemHooks.goLive();
		
	    // Reset sun.misc.VM.savedProps
	    FieldAccess VM_savedProps = new FieldAccess(BuiltInSelfTest.REFLECTION, BootstrapClassLoader.getBootstrapClassLoader(), "sun/misc/VM.savedProps");
	    // The null target is used because savedProps is a static field.
	    VM_savedProps.setObjectOrReturn(null, new Properties());
		 
	    // Let sun.misc.VM save the initialized properties, if supported
	    MethodAccess<Void> safeAndRemoveProperties = new MethodAccess<Void>(BootstrapClassLoader.getBootstrapClassLoader(), "sun/misc/VM.saveAndRemoveProperties(Ljava/util/Properties;)V");
	    // If the method is not available, this step is skipped and savedProps stays the empty
	    // Properties set above.
	    if(safeAndRemoveProperties.isSupported()) {
		    FieldAccess VM_booted = new FieldAccess(BuiltInSelfTest.REFLECTION, BootstrapClassLoader.getBootstrapClassLoader(), "sun/misc/VM.booted");
			    
		    // Temporarily clear 'sun.misc.VM.booted' around the call
		    VM_booted.setBoolean(null, false);
		    // VM.booted is false only while this call runs and is set back to true right after it
		    // returns.
		    safeAndRemoveProperties.invoke(null, new Object[] { props });
		    VM_booted.setBoolean(null, true);
	    }
	}
}
