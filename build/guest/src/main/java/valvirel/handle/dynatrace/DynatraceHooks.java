/*
 * Hooks selected methods of agent classes so that their startup and their native-style calls run
 * against DynatraceBackend. The three status enter hooks and the <clinit> exit hook all lead into
 * BootstrapAgent_clinit. That method runs once under the class lock and makes a fixed series of
 * reflective calls into agent classes, then registers GuestHandlerImpl. Most other hooks pass
 * their arguments straight to the backend and return its result. A few first turn a guest object
 * (ClassLoader, Thread, ByteBuffer, BitSet) into the backend's form, and for BitSet they reach
 * into its private fields by name, with the names chosen by JRE level.
 */
package valvirel.handle.dynatrace;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.BitSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.nio.BufferHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.nio.ByteBufferBackend;

/**
 * Hooks for the Dynatrace agent to provide JVM services.
 */
public final class DynatraceHooks
{
	/**
	 * Read once when the class initializes; it picks the BitSet field names below and decides
	 * whether sizeIsSticky is read and written at all.
	 */
	private static final boolean IS_JAVA6_PLUS = BootInfo.getJRE().isJava6Plus();
	
	/**
	 * Accessor for the long[] that holds a BitSet's bits; the field is looked up as words on Java
	 * 6+ and as bits on older JREs.
	 */
	private static final FieldAccess<long[]> BIT_SET_WORDS =
		new FieldAccess<long[]>(IS_JAVA6_PLUS ? "java/util/BitSet.words" : "java/util/BitSet.bits");
	
	/**
	 * Accessor for the count of words in use, read and written with getInt/setInt; the field is
	 * wordsInUse on Java 6+ and unitsInUse otherwise.
	 */
	private static final FieldAccess BIT_SET_WORDS_IN_USE =
		new FieldAccess(IS_JAVA6_PLUS ? "java/util/BitSet.wordsInUse" : "java/util/BitSet.unitsInUse");
	
	/**
	 * Built for every JRE, but the hooks below only touch it when IS_JAVA6_PLUS is true.
	 */
	private static final FieldAccess BIT_SET_SIZE_IS_STICKY =
		new FieldAccess("java/util/BitSet.sizeIsSticky");

	/**
	 * Enter hook: a status method can be reached before the <clinit> exit hook fires, so each
	 * status hook starts setup itself on first use and then returns Action.NOP in every case.
	 */
	@EnterHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.getStatus()I")
	public static Action BootstrapAgent_getStatus(Tag tag, Class clazz)
	{
		// Lock-free fast path on the volatile flag; the synchronized BootstrapAgent_clinit checks
		// it again under the lock, so two racing threads still run setup only once.
		if (!bootstrapAgentClinitCalled)
		{
			BootstrapAgent_clinit(tag, clazz);
		}
		
		return Action.NOP;
	}
	
	/**
	 * Same lazy setup as BootstrapAgent_getStatus; the status argument is not used.
	 */
	@EnterHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.setStatus(I)V")
	public static Action BootstrapAgent_setStatus(Tag tag, Class clazz, int status)
	{
		if (!bootstrapAgentClinitCalled)
		{
			BootstrapAgent_clinit(tag, clazz);
		}
		
		return Action.NOP;
	}

	/**
	 * Same lazy setup as BootstrapAgent_getStatus; the status argument is not used.
	 */
	@EnterHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.checkStatus(I)Z")
	public static Action BootstrapAgent_checkStatus(Tag tag, Class clazz, int status)
	{
		if (!bootstrapAgentClinitCalled)
		{
			BootstrapAgent_clinit(tag, clazz);
		}
		
		return Action.NOP;
	}
	
	/**
	 * Volatile so the unlocked reads in the status hooks see the write made under the lock; it
	 * only ever goes from false to true.
	 */
	private static volatile boolean bootstrapAgentClinitCalled = false;
	
	/**
	 * Static synchronized, so the lock is DynatraceHooks.class; a second caller blocks until the
	 * first has finished the whole sequence, then returns at the check below.
	 */
	@ExitHookFor(method = "com/dynatrace/diagnostics/agent/BootstrapAgent.<clinit>()V")
	public static synchronized void BootstrapAgent_clinit(Tag tag, Class clazz)
	{
		// Covers the caller that lost the race for the lock and any later call from the <clinit>
		// exit hook or a status hook.
		if (bootstrapAgentClinitCalled) return;
		// Set before any work. Java monitors are reentrant, so if a reflective call below comes
		// back into a status hook on this thread, it returns at the check instead of recursing. A
		// failure part way through also leaves the flag true, so setup is not retried.
		bootstrapAgentClinitCalled = true;
		
		// The steps run in a fixed order: backend setup with the agent class, options,
		// introspection start, current thread marking, instance lookup, JMX thread, control
		// channel, then guest support. The Agent object fetched in the middle is the receiver for
		// controlChannelConnected, so those two calls must stay in this order.
		try 
		{
			DynatraceBackend.BootstrapAgent_clinit(clazz);
			
			AgentOptions_initAgentOptionsWithDeprecatedSystemProperties();
			
			Introspection_startAgent();
			
			Agent_setCurrentThreadIntrospecting();
			
			Object agent = Agent_getInstance();
			
			JMXIntrospection_setAgentControlStreamThread();
			
			Agent_controlChannelConnected(agent);
			
			// Registering the handler is the last step, so it is only reached when every
			// reflective call before it returned without throwing.
			DynatraceBackend.activateGuestSupport(new GuestHandlerImpl());
		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, is handed to the self-test record instead of
			// reaching the hooked agent method; the flag stays true, so later hook calls skip
			// setup.
			BuiltInSelfTest.DYNATRACE.fail(t);
		}
	}
	
	/**
	 * Handler given to the backend at the end of setup; its only behaviour here is turning a byte
	 * array into a guest ByteBuffer.
	 */
	static final class GuestHandlerImpl extends DynatraceBackend.GuestHandler
	{
		public Object newGuestBuffer(byte[] data)
		{
			// ByteBuffer.wrap shares the array instead of copying it, so writes through either are
			// seen by the other; for a 16-byte array the buffer has position 0, limit 16 and
			// capacity 16. A null array gives null.
			if (data != null) return ByteBuffer.wrap(data);
			else return null;
		}
	}
	
	/**
	 * Each reflective helper follows the same pattern. Class.forName with a null loader resolves
	 * through the bootstrap loader, and initialize=false defers class init until the invoke.
	 * getDeclaredMethod also finds non-public methods, which setAccessible then opens. A null
	 * receiver calls a static method. Every checked exception, including
	 * InvocationTargetException, goes up to BootstrapAgent_clinit.
	 */
	private static void AgentOptions_initAgentOptionsWithDeprecatedSystemProperties() throws Exception
	{
		Class clazz = Class.forName("com.dynatrace.diagnostics.agent.AgentOptions", false, null);

		Method method = clazz.getDeclaredMethod("initAgentOptionsWithDeprecatedSystemProperties");
		method.setAccessible(true);
		method.invoke(null);
	}
	
	/**
	 * Instance call on the object returned by Agent_getInstance; Boolean.TYPE selects the
	 * primitive boolean parameter, and the Boolean.TRUE argument is unboxed by invoke.
	 */
	private static void Agent_controlChannelConnected(Object agent) throws Exception
	{
		Class clazz = Class.forName("com.dynatrace.diagnostics.agent.Agent", false, null);

		Method method = clazz.getDeclaredMethod("controlChannelConnected", Boolean.TYPE);
		method.setAccessible(true);
		method.invoke(agent, Boolean.TRUE);
	}
	
	/**
	 * Static no-argument call through the same pattern.
	 */
	private static void JMXIntrospection_setAgentControlStreamThread() throws Exception
	{
		Class clazz = Class.forName("com.dynatrace.diagnostics.agent.introspection.jmx.JMXIntrospection", false, null);

		Method method = clazz.getDeclaredMethod("setAgentControlStreamThread");
		method.setAccessible(true);
		method.invoke(null);
	}
	
	/**
	 * Returns whatever getInstance yields, unchanged, so it can serve as the receiver for
	 * Agent_controlChannelConnected.
	 */
	private static Object Agent_getInstance() throws Exception
	{
		Class clazz = Class.forName("com.dynatrace.diagnostics.agent.Agent", false, null);

		Method method = clazz.getDeclaredMethod("getInstance");
		method.setAccessible(true);
		return method.invoke(null);
	}
	
	/**
	 * Static no-argument call; it runs after Introspection_startAgent within the setup sequence.
	 */
	private static void Agent_setCurrentThreadIntrospecting() throws Exception
	{
		Class clazz = Class.forName("com.dynatrace.diagnostics.agent.Agent", false, null);

		Method method = clazz.getDeclaredMethod("setCurrentThreadIntrospecting");
		method.setAccessible(true);
		method.invoke(null);
	}
	
	/**
	 * Static no-argument call; it is the first reflective step after AgentOptions setup.
	 */
	private static void Introspection_startAgent() throws Exception
	{
		Class clazz = Class.forName("com.dynatrace.diagnostics.agent.introspection.Introspection", false, null);

		Method m = clazz.getDeclaredMethod("startAgent");
		m.setAccessible(true);
		m.invoke(null);
	}

	/**
	 * MethodHookFor hooks replace the hooked method, and the backend's return value becomes the
	 * method's result; the byte array is passed as is, not copied.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/introspection/CICSIntrospection.startLinkedPath([B)I")
	public static int startLinkedPath(Tag tag, Class clazz, byte[] ba)
	{
		return DynatraceBackend.startLinkedPath(ba);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/introspection/CICSIntrospection.endPath()I")
	public static int endPath(Tag tag, Class clazz)
	{
		return DynatraceBackend.endPath();
	}
	
	/**
	 * Each AgentNative hook from here on drops the tag and receiver and forwards its remaining
	 * arguments in order, unless it says otherwise.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getLibraryStatus()I")
	public static int getLibraryStatus(Tag tag, Class clazz)
	{
		return DynatraceBackend.getLibraryStatus();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.logNative(ILjava/lang/String;)V")
	public static void logNative(Tag tag, Object receiver, int i, String s)
	{
		DynatraceBackend.logNative(i, s);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.defineAdditionalAgentClass(Ljava/lang/ClassLoader;Ljava/lang/String;)V")
	public static void defineAdditionalAgentClass(Tag tag, Object receiver, ClassLoader classLoader, String s)
	{
		// A null ClassLoader stands for the bootstrap loader, so the backend gets the bootstrap
		// backend. Any other loader is mapped to the backend attached to it, read directly through
		// PrivilegedAccessor.
		ClassLoaderBackend backend = (classLoader != null) ?
			PrivilegedAccessor.getBackend(classLoader) : BootstrapClassLoader.getBootstrapClassLoader();
		DynatraceBackend.defineAdditionalAgentClass(backend, s);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getCurrentThreadCpuTime()J")
	public static long getCurrentThreadCpuTime(Tag tag, Object receiver)
	{
		return DynatraceBackend.getCurrentThreadCpuTime();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.isGettingThreadCpuTimeExpensive()Z")
	public static boolean isGettingThreadCpuTimeExpensive(Tag tag, Object receiver)
	{
		return DynatraceBackend.isGettingThreadCpuTimeExpensive();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getCurrentThreadCount()I")
	public static int getCurrentThreadCount(Tag tag, Object receiver)
	{
		return DynatraceBackend.getCurrentThreadCount();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getTickFrequency()J")
	public static long getTickFrequency(Tag tag, Object receiver)
	{
		return DynatraceBackend.getTickFrequency();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getConnectTickCount()J")
	public static long getConnectTickCount(Tag tag, Object receiver)
	{
		return DynatraceBackend.getConnectTickCount();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getConnectTimeStamp()J")
	public static long getConnectTimeStamp(Tag tag, Object receiver)
	{
		return DynatraceBackend.getConnectTimeStamp();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getUnloadedClassesJVMPI()J")
	public static long getUnloadedClassesJVMPI(Tag tag, Object receiver)
	{
		return DynatraceBackend.getUnloadedClassesJVMPI();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getTotalLoadedClassesJVMPI()J")
	public static long getTotalLoadedClassesJVMPI(Tag tag, Object receiver)
	{
		return DynatraceBackend.getTotalLoadedClassesJVMPI();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getGCActivationsJVMPI()J")
	public static long getGCActivationsJVMPI(Tag tag, Object receiver)
	{
		return DynatraceBackend.getGCActivationsJVMPI();
	}
	
	/**
	 * Passes the BitSet's raw word array, its words-in-use count and, on Java 6+, its sticky flag
	 * (false on older JREs). If the backend returns a non-null object, its three values are
	 * written back into the same BitSet, so the caller's set changes in place. A null return or a
	 * null bitSet leaves it as it was.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setProcessPerformanceSubscriptions(Ljava/util/BitSet;)V")
	public static void setProcessPerformanceSubscriptions(Tag tag, Object receiver, BitSet bitSet)
	{
		Object set = null;
		
		if (bitSet != null)
		{
			// Example on Java 6+: a set with bits 0 and 65 holds words[0]=1 and words[1]=2, with
			// wordsInUse=2, because bit i lives in word i/64 at position i%64.
			set = DynatraceBackend.setProcessPerformanceSubscriptions(
				BIT_SET_WORDS.getObject(bitSet), BIT_SET_WORDS_IN_USE.getInt(bitSet),
				IS_JAVA6_PLUS ? BIT_SET_SIZE_IS_STICKY.getBoolean(bitSet) : false);
			
			if (set != null)
			{
				// The array and the count are replaced together from the same returned object so
				// they stay consistent with each other.
				BIT_SET_WORDS.setObject(bitSet, DynatraceBackend.getBitSetWords(set));
				BIT_SET_WORDS_IN_USE.setInt(bitSet, DynatraceBackend.getBitSetWordsInUse(set));
				
				// On older JREs the sticky field is never written, matching the false that was
				// passed in.
				if (IS_JAVA6_PLUS)
				{
					BIT_SET_SIZE_IS_STICKY.setBoolean(bitSet, DynatraceBackend.getBitSetSizeIsSticky(set));
				}
			}
		}
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getGCCollectionTimeJVMPI()J")
	public static long getGCCollectionTimeJVMPI(Tag tag, Object receiver)
	{
		return DynatraceBackend.getGCCollectionTimeJVMPI();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.tickCount()J")
	public static long tickCount(Tag tag, Object receiver)
	{
		return DynatraceBackend.tickCount();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getLoadedClassesJVMPI()I")
	public static int getLoadedClassesJVMPI(Tag tag, Object receiver)
	{
		return DynatraceBackend.getLoadedClassesJVMPI();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getAbiBits()I")
	public static int getAbiBits(Tag tag, Object receiver)
	{
		return DynatraceBackend.getAbiBits();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getOperatingSystem()Ljava/lang/String;")
	public static String getOperatingSystem(Tag tag, Object receiver)
	{
		return DynatraceBackend.getOperatingSystem();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getArchitecture()Ljava/lang/String;")
	public static String getArchitecture(Tag tag, Object receiver)
	{
		return DynatraceBackend.getArchitecture();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getNativeProperty(Ljava/lang/String;)Ljava/lang/String;")
	public static String getNativeProperty(Tag tag, Object receiver, String s)
	{
		return DynatraceBackend.getNativeProperty(s);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setNativeLoglevels(II)V")
	public static void setNativeLoglevels(Tag tag, Object receiver, int i1, int i2)
	{
		DynatraceBackend.setNativeLoglevels(i1, i2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.startWeakRefDump()Z")
	public static boolean startWeakRefDump(Tag tag, Object receiver)
	{
		return DynatraceBackend.startWeakRefDump();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.writeWeakRefDump([BJ)V")
	public static void writeWeakRefDump(Tag tag, Object receiver, byte[] ba, long l)
	{
		DynatraceBackend.writeWeakRefDump(ba, l);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.finishWeakRefDump()V")
	public static void finishWeakRefDump(Tag tag, Object receiver)
	{
		DynatraceBackend.finishWeakRefDump();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getSudStackTraceElement(I)[Ljava/lang/String;")
	public static String[] getSudStackTraceElement(Tag tag, Object receiver, int i)
	{
		return DynatraceBackend.getSudStackTraceElement(i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.isInstrumentorConnected()Z")
	public static boolean isInstrumentorConnected(Tag tag, Object receiver)
	{
		return DynatraceBackend.isInstrumentorConnected();
	}
	
	/**
	 * A non-null buffer is mapped to its backend and cast, so a backend of another type throws
	 * ClassCastException here. A null buffer reaches the backend as null.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendMetricBrowseData(Ljava/nio/ByteBuffer;I)V")
	public static void sendMetricBrowseData(Tag tag, Object receiver, ByteBuffer bb, int i)
	{
		ByteBufferBackend backend = (bb != null) ?
			(ByteBufferBackend)BufferHooks.getBufferBackend(bb) : null;
		DynatraceBackend.sendMetricBrowseData(backend, i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendStartMetricBrowse(II)V")
	public static void sendStartMetricBrowse(Tag tag, Object receiver, int i1, int i2)
	{
		DynatraceBackend.sendStartMetricBrowse(i1, i2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendAbortMetricBrowse(B)V")
	public static void sendAbortMetricBrowse(Tag tag, Object receiver, byte b)
	{
		DynatraceBackend.sendAbortMetricBrowse(b);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.sendEndMetricBrowse()V")
	public static void sendEndMetricBrowse(Tag tag, Object receiver)
	{
		DynatraceBackend.sendEndMetricBrowse();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.logOff()V")
	public static void logOff(Tag tag, Object receiver)
	{
		DynatraceBackend.logOff();
	}
	
	/**
	 * Does not call the backend; it hands back the JVM's system thread group read through
	 * PrivilegedAccessor.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.getDynaTraceThreadGroup()Ljava/lang/ThreadGroup;")
	public static ThreadGroup getDynaTraceThreadGroup(Tag tag, Object receiver)
	{
		return PrivilegedAccessor.getSystemThreadGroup();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setNativePropertiesNative([Ljava/lang/String;[Ljava/lang/String;)V")
	public static void setNativePropertiesNative(Tag tag, Object receiver, String[] sa1, String[] sa2)
	{
		DynatraceBackend.setNativePropertiesNative(sa1, sa2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.startThreadSampling(I)V")
	public static void startThreadSampling(Tag tag, Object receiver, int i)
	{
		DynatraceBackend.startThreadSampling(i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.stopThreadSampling(I)V")
	public static void stopThreadSampling(Tag tag, Object receiver, int i)
	{
		DynatraceBackend.stopThreadSampling(i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.setThreadName(Ljava/lang/Thread;Ljava/lang/String;)V")
	public static void setThreadName(Tag tag, Object receiver, Thread t, String s)
	{
		// Passes the backend attached to the guest Thread; a null thread reaches the backend as
		// null.
		ThreadBackend backend = (t != null) ? t.getAttachedBackend() : null;
		DynatraceBackend.setThreadName(backend, s);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.fakeLoadClass([B)V")
	public static void fakeLoadClass(Tag tag, Class clazz, byte[] ba)
	{
		DynatraceBackend.fakeLoadClass(ba);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.publishGcNames(Ljava/lang/String;)V")
	public static void publishGcNames(Tag tag, Object receiver, String s)
	{
		// Ignored.
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/AgentNative.updateTransactionStacks(IJJ)V")
	public static void updateTransactionStacks(Tag tag, Class clazz, int i, long l1, long l2)
	{
		DynatraceBackend.updateTransactionStacks(i, l1, l2);
	}
	
	/**
	 * BufferManager and EventBuffer hooks pass their long first argument to the backend unchanged;
	 * this class neither stores nor checks those values.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/BufferManager.requestBuffer(I)J")
	public static long requestBuffer(Tag tag, Class clazz, int i)
	{
		return DynatraceBackend.requestBuffer(i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/BufferManager.releaseBuffer(J)V")
	public static void releaseBuffer(Tag tag, Class clazz, long l)
	{
		DynatraceBackend.releaseBuffer(l);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/BufferManager.revertBuffer(J)V")
	public static void revertBuffer(Tag tag, Class clazz, long l)
	{
		DynatraceBackend.revertBuffer(l);
	}
	
	/**
	 * Each EventBuffer writer forwards the long and the values in descriptor order, so put3(l, 1,
	 * 2, 3) reaches the backend as put3(l, 1, 2, 3).
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.put(JB)V")
	public static void put(Tag tag, Class clazz, long l, byte b)
	{
		DynatraceBackend.put(l, b);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.put2(JBB)V")
	public static void put2(Tag tag, Class clazz, long l, byte b1, byte b2)
	{
		DynatraceBackend.put2(l, b1, b2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.put3(JBBB)V")
	public static void put3(Tag tag, Class clazz, long l, byte b1, byte b2, byte b3)
	{
		DynatraceBackend.put3(l, b1, b2, b3);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putShort(JS)V")
	public static void putShort(Tag tag, Class clazz, long l, short s)
	{
		DynatraceBackend.putShort(l, s);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putChar(JC)V")
	public static void putChar(Tag tag, Class clazz, long l, char c)
	{
		DynatraceBackend.putChar(l, c);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putInt(JI)V")
	public static void putInt(Tag tag, Class clazz, long l, int i)
	{
		DynatraceBackend.putInt(l, i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putVarInt(JI)V")
	public static void putVarInt(Tag tag, Class clazz, long l, int i)
	{
		DynatraceBackend.putVarInt(l, i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putVarInt2(JII)V")
	public static void putVarInt2(Tag tag, Class clazz, long l, int i1, int i2)
	{
		DynatraceBackend.putVarInt2(l, i1, i2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putVarUInt(JI)V")
	public static void putVarUInt(Tag tag, Class clazz, long l, int i)
	{
		DynatraceBackend.putVarUInt(l, i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putInt2(JII)V")
	public static void putInt2(Tag tag, Class clazz, long l, int i1, int i2)
	{
		DynatraceBackend.putInt2(l, i1, i2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putInt3(JIII)V")
	public static void putInt3(Tag tag, Class clazz, long l, int i1, int i2, int i3)
	{
		DynatraceBackend.putInt3(l, i1, i2, i3);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putLong(JJ)V")
	public static void putLong(Tag tag, Class clazz, long l1, long l2)
	{
		DynatraceBackend.putLong(l1, l2);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putLong2(JJJ)V")
	public static void putLong2(Tag tag, Class clazz, long l1, long l2, long l3)
	{
		DynatraceBackend.putLong2(l1, l2, l3);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putFloat(JF)V")
	public static void putFloat(Tag tag, Class clazz, long l, float f)
	{
		DynatraceBackend.putFloat(l, f);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putDouble(JD)V")
	public static void putDouble(Tag tag, Class clazz, long l, double d)
	{
		DynatraceBackend.putDouble(l, d);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.skip(JI)V")
	public static void skip(Tag tag, Class clazz, long l, int i)
	{
		DynatraceBackend.skip(l, i);
	}
	
	/**
	 * The only EventBuffer hook that returns a value, the long result of the backend's skipInt.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.skipInt(J)J")
	public static long skipInt(Tag tag, Class clazz, long l)
	{
		return DynatraceBackend.skipInt(l);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.fixupInt(JI)V")
	public static void fixupInt(Tag tag, Class clazz, long l, int i)
	{
		DynatraceBackend.fixupInt(l, i);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventBuffer.putStackTrace(JI)V")
	public static void putStackTrace(Tag tag, Class clazz, long l, int i)
	{
		DynatraceBackend.putStackTrace(l, i);
	}
	
	/**
	 * EventSenderNative hooks forward their arguments and return the backend's int or boolean as
	 * the hooked method's result.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.nextSerialNo()I")
	public static int nextSerialNo(Tag tag, Class clazz)
	{
		return DynatraceBackend.nextSerialNo();
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.incrementSkippedEvents(I)V")
	public static void incrementSkippedEvents(Tag tag, Class clazz, int i)
	{
		DynatraceBackend.incrementSkippedEvents(i);
	}
	
	/**
	 * addInsertLinkEvent and addInsertAsyncLinkEvent each have two hooks that differ by one int,
	 * matching the (IIB) and (IIIB) descriptors; Java overloading sends each hook to the backend
	 * method with the same arity.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertLinkEvent(IIB)Z")
	public static boolean addInsertLinkEvent(Tag tag, Class clazz, int i1, int i2, byte b)
	{
		return DynatraceBackend.addInsertLinkEvent(i1, i2, b);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertLinkEvent(IIIB)Z")
	public static boolean addInsertLinkEvent(Tag tag, Class clazz, int i1, int i2, int i3, byte b)
	{
		return DynatraceBackend.addInsertLinkEvent(i1, i2, i3, b);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertAsyncLinkEvent(IIB)Z")
	public static boolean addInsertAsyncLinkEvent(Tag tag, Class clazz, int i1, int i2, byte b)
	{
		return DynatraceBackend.addInsertAsyncLinkEvent(i1, i2, b);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertAsyncLinkEvent(IIIB)Z")
	public static boolean addInsertAsyncLinkEvent(Tag tag, Class clazz, int i1, int i2, int i3, byte b)
	{
		return DynatraceBackend.addInsertAsyncLinkEvent(i1, i2, i3, b);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addInsertCustomLinkEvent(IIBZ[B)Z")
	public static boolean addInsertCustomLinkEvent(Tag tag, Class clazz, int i1, int i2, byte b, boolean z, byte[] ba)
	{
		return DynatraceBackend.addInsertCustomLinkEvent(i1, i2, b, z, ba);
	}
	
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addEndPathEventNative(III)Z")
	public static boolean addEndPathEventNative(Tag tag, Class clazz, int i1, int i2, int i3)
	{
		return DynatraceBackend.addEndPathEventNative(i1, i2, i3);
	}
	
	/**
	 * Argument order follows the descriptor JIJJII exactly: l1, i1, l2, l3, i2, i3.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addMethodEntryEventNative(JIJJII)Z")
	public static boolean addMethodEntryEventNative(Tag tag, Class clazz, long l1, int i1, long l2, long l3, int i2, int i3)
	{
		return DynatraceBackend.addMethodEntryEventNative(l1, i1, l2, l3, i2, i3);
	}
	
	/**
	 * Argument order follows the descriptor IJJI: i1, l1, l2, i2.
	 */
	@MethodHookFor(method = "com/dynatrace/diagnostics/agent/EventSenderNative.addMethodExitNative(IJJI)Z")
	public static boolean addMethodExitNative(Tag tag, Class clazz, int i1, long l1, long l2, int i2)
	{
		return DynatraceBackend.addMethodExitNative(i1, l1, l2, i2);
	}
	
	/**
	 * Gives this file direct access to ClassLoader.attachedBackend and Thread.systemThreadGroup
	 * through the sylara.unsafe.PrivilegedAccessor base.
	 */
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		/**
		 * Reads the loader's attachedBackend field directly; the only caller passes a non-null
		 * loader.
		 */
		static ClassLoaderBackend getBackend(ClassLoader cl)
		{
			return cl.attachedBackend;
		}
		
		/**
		 * Reads Thread.systemThreadGroup directly; getDynaTraceThreadGroup returns it as is.
		 */
		static ThreadGroup getSystemThreadGroup()
		{
			return Thread.systemThreadGroup;
		}
	}
}
