package valvirel.core.jaf.deserial;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Backend API for managing the deserialization hardening system.
 * Trigger capture using the boundary methods before entering any deserialization code.
 * initiate the trapping of attacks using the hashCode system.
 */
@Inaccessible
public class DeserialBackend {

	/**
	 * When true, every public entry point returns at once with its permissive value: true to
	 * continue, false for state queries.
	 */
	@KeepClassMember
	public static boolean DISABLED = !SecureModules.DESERIAL.isEnabled();
	
	final static String ATTACK_FOUND = "ATTACK_FOUND";
	/** 
	 * State key for the set of paused privileges.
	 */
	private static final String DE_ESCALATION_PAUSED = "DE_ESCALATION_PAUSED";
	/**
	 * Key for the AtomicInteger that counts hashCode calls in the current event.
	 */
	final static String HASH_CODE_INVOCATIONS = "HASH_CODE_INVOCATIONS";
	/**
	 * The deserial event key, this is also the key used to determine if a thread has started deserialization.
	 */
	final static String DESERIAL_EVENT_KEY = "DESERIAL_EVENT_KEY";

	private static final boolean SELF_TEST = BuiltInSelfTest.DE_ESCALATION.isEnabled() || DebugOptions.isDebug();
	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	
	/**
	 * Substrings matched against privilege names; a match bypasses both the hashCode guard and the
	 * system guard.
	 */
	private static final String[] ALLOWED_PRIVILEGES_SEQUENCES = Flag.getArrayValue("oceanic.AllowDeserialPrivileges");
	
	static DeserialBackend instance;
	/**
	 * All state below, such as the boundary count, counters, paused privileges and attack flag, is
	 * stored on the current event of this cache.
	 */
	final ThreadEventCache EVENTS = new ThreadEventCache();
	
	/**
	 * Creates the shared instance lazily on first call.
	 */
	public static synchronized DeserialBackend getBackend(){
		if(instance == null){
			instance = new DeserialBackend();
		}
		return instance;
	}
	
	protected DeserialBackend(){}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** Rules and related settings
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	private Rule getRule(String parameter){
		return RuleSet.getRule(RuleType.DESERIAL_HARDEN, parameter);
	}
	
	private static DeserialRuleSet getDeserialRuleSet(){
		return (DeserialRuleSet) RuleSet.getRuleSet(RuleType.DESERIAL_HARDEN);
	}
	
	public boolean isRuleEnabled(){
		if(DISABLED){
			return false;
		}
		return !getDeserialRuleSet().isEmpty();
	}

	/**
	 * Determine if the system deserial rule is activated.
	 */
	public boolean isSystemRuleEnabled(){
		if(DISABLED){
			return false;
		}
		return getDeserialRuleSet().isSystemProtectionEnabled();
	}

	/**
	 * Determine if the hashCode system rule is active.
	 */
	public boolean isDoSRuleEnabled(){
		if(DISABLED){
			return false;
		}
		return getDeserialRuleSet().isDosProtectionEnabled();
	}

	/**
	 * Unchecked cast; this key is only written by setPausedPrivileges with a HashSet<String>.
	 */
	private HashSet<String> getPausedPrivileges(ThreadEvent event ) {
		return (HashSet<String>)event.getState(DE_ESCALATION_PAUSED);
	}

	private void setPausedPrivileges(ThreadEvent event, HashSet<String> pausedPrivileges) {
		event.setState(DE_ESCALATION_PAUSED, pausedPrivileges);
	}
	
	/**
	 * False outside an event or when nothing has been paused.
	 */
	private boolean isDeEscalationPaused(String privilege) {
		if(DISABLED){
			return false;
		}
		ThreadEvent event = EVENTS.getCurrentEvent();
		if (event == null) {
			return false;
		}
		HashSet<String> pausedPrivileges = getPausedPrivileges(event);
		if (pausedPrivileges == null) {
			return false;
		}else{
			return pausedPrivileges.contains(privilege);
		}
	}

	/**
	 * Does nothing outside an event, and the set is created on the first pause. Pausing the same
	 * privilege twice leaves one entry, so a single resume clears it.
	 */
	public void pauseDeEscalation(String privilege) {
		if(DISABLED){
			return;
		}
		ThreadEvent event = EVENTS.getCurrentEvent();
		if (event == null) {
			return;
		}
		HashSet<String> pausedPrivileges = getPausedPrivileges(event);
		if (pausedPrivileges == null) {
			pausedPrivileges = new HashSet<String>();
		}
		pausedPrivileges.add(privilege);
		setPausedPrivileges(event, pausedPrivileges);
	}

	/**
	 * Resuming a privilege that was never paused does nothing, unless no set exists at all, which
	 * fails the self test.
	 */
	public void resumeDeEscalation(String privilege) {
		if (DISABLED) {
			return;
		}
		ThreadEvent event = EVENTS.getCurrentEvent();
		if (event == null) {
			return;
		}
		HashSet<String> pausedPrivileges = getPausedPrivileges(event);
		if (pausedPrivileges == null) {
			BuiltInSelfTest.DE_ESCALATION.failIfEnabled("Invalid state. Cannot resume privilege without having paused privileges");
			return;
		} else {
			pausedPrivileges.remove(privilege);
		}
		setPausedPrivileges(event, pausedPrivileges);
	}

	/**
	 * Logs a max-bytes-read event and returns whether the dos rule allows execution to continue.
	 */
	public boolean logAndApplyActionForMaxBytesRead(long bytesRead) {
		// Returns true, meaning continue, when the module is off or no "dos" rule exists.
		if(DISABLED){
			return true;
		}
		DeserialRule rule = ((DeserialRule) getRule("dos"));
		if(rule == null){
			return true;
		}else{
			rule.logMaxBytesReadEvent(bytesRead);
			return rule.isAllowed();
		}
	}

	/**
	 * increase hashCode invoked counter or create a new attribute 
	 * if this is its first invocation. 
	 * 
	 * checks if hashCode method is invoked enough to validate an attack.
	 */
	public void hashCodeInvoked(String methodName) {
		// The first call in an event only creates the counter at 1; later calls check the count
		// before incrementing it. Example: the 100002nd call sees 100001 and exceeds the limit.
		if(DISABLED){
			return;
		}
		if(!isDoSRuleEnabled()){
			return;
		}
		if(!isObjectDeserializationActive()){
			return;
		}
		// Once an attack is flagged, later calls in the same event stop counting and logging.
		if(hasAttackBeenFound()){
			return;
		}
		AtomicInteger methodInvokedCounter = getEventStateValue(HASH_CODE_INVOCATIONS);

		if(methodInvokedCounter == null){
			createMethodInvokedCounter(HASH_CODE_INVOCATIONS);
		}else{
			checkAccess(methodInvokedCounter.get(), methodName);
			methodInvokedCounter.incrementAndGet();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** Attack found(signaled) recording 
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Determine if the de-serialization state has been flagged with an attack.
	 */
	public boolean hasAttackBeenFound() {
		if (DISABLED) {
			return false;
		}
		ThreadEvent event = EVENTS.getCurrentEvent();
		if (event == null) {
			return false;
		}
		return event.getState(ATTACK_FOUND) != null;
	}

	/**
	 * Mark this thread as having found an attack signature.
	 */
	void attackFound() {
		ThreadEvent event = EVENTS.getCurrentEvent();
		if(event != null){
			event.setState(ATTACK_FOUND, ATTACK_FOUND);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** HashCode Guard
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Determine if the number of hashCode invocations has reached its limit, 
	 * if it has, log this event as an attack. Otherwise continue.
	 */
	boolean checkAccess(int counter, String methodName) {
		boolean ruleAction;

		if(isWhiteListedPrivilege(ALLOWED_PRIVILEGES_SEQUENCES, methodName)){
			//trusted method
			return true;
		}
		// Paused privileges skip the limit check, just like whitelisted ones.
		if (isDeEscalationPaused(methodName) || DeserialAccessController.isMethodInvocationAllowed(counter)) {
			ruleAction = true;
		} else {
			DeserialRule rule = ((DeserialRule) getRule("dos"));
			if(rule == null){
				return true;
			}
			rule.logInvocationsLimitEvent(methodName);
			ruleAction = rule.isAllowed();
			// A blocking rule throws IOException from isAllowed without flagging the event, so a
			// later call is blocked again; only an allowing rule records the attack, which then
			// stops further counting.
			if (ruleAction) {
				attackFound();
			}
		}
		return ruleAction;
	}

	/**
	 * records the number of times that a hashCode has been invoked during this
	 * security event. initialize it and store this value in the current event
	 * with the parameter methodName.
	 */
	void createMethodInvokedCounter(String methodName) {
		ThreadEvent event = EVENTS.getCurrentEvent();
		// Starts at 1 because this call is the first invocation. Callers must already have an
		// active event.
		AtomicInteger methodInvokedCounter = new AtomicInteger(1); 

		event.setState(methodName, methodInvokedCounter);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** Boundary trap
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Mark this thread as inside a boundary.
	 */
	public void boundaryEntered() {
		// The outermost entry starts the event with count 0 before incrementing, so nested
		// boundaries share one event and one count. Example: two nested entries give 2.
		if(DISABLED){
			return;
		}
		ThreadEvent event = EVENTS.getCurrentEvent();
		AtomicInteger boundariesCount = null;
		
		if (event == null) {
			event = EVENTS.startEvent();
			boundariesCount = new AtomicInteger(0);
			event.setState(DESERIAL_EVENT_KEY, boundariesCount);
		}else{
			boundariesCount = getEventStateValue(DESERIAL_EVENT_KEY);
		}
		boundariesCount.incrementAndGet();
	}

	/**
	 * Mark this thread as having left a boundary.
	 */
	public void boundaryExited() {
		if(DISABLED){
			return;
		}
		if(SELF_TEST){
			checkInvalidState();
		}

		AtomicInteger boundariesCount = getEventStateValue(DESERIAL_EVENT_KEY);
		if (boundariesCount == null) {
			return;
		}
			
		// Each exit must pair with an entry; the event ends only when the count returns to 0 at
		// the outermost boundary.
		int count = boundariesCount.decrementAndGet();

		//last boundary left, end this event
		if(count == 0){
			terminateState();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** These methods are for internal use <only!>.
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Determine if this thread is currently inside a boundary.
	 */
	public boolean isObjectDeserializationActive() {
		if(DISABLED){
			return false;
		}
		ThreadEvent event = EVENTS.getCurrentEvent();
		// An event without the boundary counter does not count as deserializing.
		if(event == null || getEventStateValue(DESERIAL_EVENT_KEY) == null){
			return false;
		}
		if(SELF_TEST){
			checkInvalidState();
		}
		return true;
	}

	/**
	 * return the value stored under the given key in the current de-serialisation state, if it exists.
	 */
	AtomicInteger getEventStateValue(String stateKey) {
		ThreadEvent event = EVENTS.getCurrentEvent();
		if(event == null){
			return null;
		}
		// The cast assumes the key holds an AtomicInteger, so use it only with the counter keys.
		return (AtomicInteger) event.getState(stateKey);
	}

	/**
	 * Check an atomic integer representing the number of boundaries, any number less than 1
	 * should not occur and trigger the self test.
	 */
	private void checkInvalidState(AtomicInteger boundariesCount) {
		if (boundariesCount == null 
				|| boundariesCount.get() <= 0) {
			BuiltInSelfTest.DE_ESCALATION.failIfEnabled("invalid state");
			VMLog.__assert(false, "DESERIAL: isDeserializationActive() called with a ThreadEvent but without an AtomicInteger (or zero boundaries).");
		}
	}
	
	/**
	 * Run the self test with the current event's Atomic integer value. Use this to check for state inconsistencies.
	 */
	void checkInvalidState() {
		AtomicInteger boundariesCount = getEventStateValue(DESERIAL_EVENT_KEY);
		checkInvalidState(boundariesCount);
	}
	
	/**
	 * Stop the de-serialization state and end the current security event.
	 */
	void terminateState() {
		ThreadEvent event = EVENTS.getCurrentEvent();
		event.endEvent();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// *** SystemAccess Guard
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Log a system-access event during deserialization and return whether the system rule allows it.
	 */
	public boolean checkSystemAccess(String methodName) {
		// Any guarded call made inside a boundary is treated as an attack unless its privilege is
		// paused or whitelisted.
		if(DISABLED){
			return true;
		}
		if (!isSystemRuleEnabled()){
			return true; //continue program execution.
		}
		if (isDeEscalationPaused(methodName)) {
			return true;
		}
		if(isWhiteListedPrivilege(ALLOWED_PRIVILEGES_SEQUENCES, methodName)){
			return true;
		}
		//check if the thread is even deserializing objects right now.
		if(!isObjectDeserializationActive()){
			return true;
		}
		// The event is flagged before the rule lookup, so it is flagged even when no "system" rule
		// exists or the rule allows the call.
		attackFound();
		DeserialRule rule = ((DeserialRule) getRule("system"));
		if(rule == null){
			return true;
		}
		rule.logMethodInvocationEvent(methodName);
		return rule.isAllowed();
	}
	
	/**
	 * Substring match: an entry matches every privilege that contains it, so a short entry allows
	 * a wide set of names. An empty array allows nothing.
	 */
	static boolean isWhiteListedPrivilege(String[] whitelisted, String privilege){
		if(whitelisted.length == 0){
			return false;	
		}
		for(String allowedSequence : whitelisted){
			if(privilege.contains(allowedSequence)){
				if(IS_DEBUG){
					VMLog.debug(LogCategory.DESERIAL, "Privilege whitelisted: " + privilege + "(whitelist: " + allowedSequence + ")");
				}
				return true;
			}
		}
		return false;
	}
}
