/*
 * Keeps, for one target class, four separate tables of method hooks keyed by MemberInfo: hooks
 * that replace execution, and hooks run on entry, on exit and on error. Each add method runs under
 * the instance lock, rejects combinations that conflict with hooks already registered for the same
 * member, and creates its map on first use. It then goes through addHook, which checks the hook's
 * descriptor against the method's before storing it. The lookup methods and the two iterator
 * methods read the maps without locking, and return null or an empty iterator when a map was never
 * created.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

import valvirel.core.utils.CollectionsUtils;

/**
 * Hook information for a given class
 */
@Inaccessible
public class MethodHookInfo extends HookInfo {
	/**
	 * Shared iterator returned when a table is absent or empty, so callers of enterHooks and
	 * executeHooks never receive null.
	 */
	private final static Iterator<MemberInfo> EMPTY_ITERATOR = CollectionsUtils.emptyIterator();
	/**
	 * Ending of a descriptor whose return type is void, used for hooks that are neither ReturnHook
	 * nor ActionHook.
	 */
	private final static String VOID_RETURN = ")V";
	private ConcurrentHashMap<MemberInfo, 

ReturnHook> methodHooks;
	private ConcurrentHashMap<MemberInfo, ActionHook> enterHooks;
	private ConcurrentHashMap<MemberInfo, 

ReturnHook> exitHooks;
	private ConcurrentHashMap<MemberInfo, 

ReturnHook> errorHooks;

	public MethodHookInfo(String targetClass){
		super(targetClass);
	}

	/**
	 * The hook must take the method's arguments plus two or three extras. Hook argument 0 must
	 * pass Hook.hasTagDescriptor, argument 1 must be an object, and method argument i lines up
	 * with hook argument i+2. For example, a method (IJ)Ljava/lang/String; with a five-argument
	 * hook gives extraParams 3, and the hook's last parameter must accept the String.
	 */
	private void checkCompatibleDescriptors(String methodDesc, Hook hook) {
		checkIsValidDescriptor(methodDesc);
		String hookDesc = hook.getHookDescriptor();
		Type[] methodTypes = Type.getArgumentTypes(methodDesc);
		Type[] hookTypes  = Type.getArgumentTypes(hookDesc);

		int extraParams = hookTypes.length - methodTypes.length; 
		if (extraParams != 2 && extraParams != 3) throw RecompilerError.unsupportedOperation("Missing parameters in "+hook.getHookClass()+'.'+hook.getHookMethod() + hook.getHookDescriptor());

		if(!Hook.hasTagDescriptor(hook.getHookClass(), hookTypes[0]) || hookTypes[1].getSort() != Type.OBJECT){
			throw RecompilerError.unsupportedOperation();
		}

		for (int i = 0; i<methodTypes.length; i++){
			checkCompatible(methodDesc, methodTypes[i], hookTypes[i+2]);
		}

		// The check runs from the hook's return type to the method's. A hook returning String
		// passes for a method returning Object, while a hook returning int fails for a method
		// returning Integer.
		if (hook instanceof ReturnHook){
			Type realReturnType = Type.getReturnType(methodDesc);
			checkCompatible(methodDesc, Type.getReturnType(hookDesc), realReturnType);

			// The third extra parameter takes the method's return value, so a void method cannot
			// supply one.
			if (extraParams == 3){
				if (realReturnType.getSort() == Type.VOID) throw RecompilerError.unsupportedOperation();
				checkCompatible(methodDesc, realReturnType, hookTypes[hookTypes.length-1]);
			}
		}
		else if (hook instanceof ActionHook){
			if (extraParams != 2) throw RecompilerError.unsupportedOperation(hook.getHookMethod() + hookDesc + " is not compatible with " + methodDesc);
		}
		else {
			if (extraParams != 2){
				throw RecompilerError.unsupportedOperation(hook.getHookMethod() + hookDesc + " is not compatible with " + methodDesc);
			}
			else if (!hookDesc.endsWith(VOID_RETURN)){
				throw RecompilerError.unsupportedOperation();
			}
		}
	}

	/**
	 * Only checks that the brackets are in order and that an object return type ends the string
	 * with ';'. For ()[[Ljava/lang/String; the loop skips both '[' and then applies the 'L' check.
	 */
	private void checkIsValidDescriptor(String methodDesc) {
		int startBracket = methodDesc.indexOf('(');
		int endBracket =   methodDesc.lastIndexOf(')');
		if(endBracket < startBracket || startBracket < 0) throw RecompilerError.unsupportedOperation("Invalid method descriptor '"+methodDesc+'\'');
		char returnTypeChar;
		do{
			returnTypeChar = methodDesc.charAt(++endBracket);
		}while(returnTypeChar == '[');
		if(returnTypeChar == 'L' && methodDesc.charAt(methodDesc.length()-1)!=';') throw RecompilerError.unsupportedOperation("Invalid return type in method descriptor '"+methodDesc+'\'');

	}

	/**
	 * Sorts must match exactly, except that an object target accepts an object or array source.
	 * int[] into Object passes, while int into long is rejected because no widening is done.
	 */
	private void checkCompatible(String methodDesc, Type fromType, Type toType) {
		int fromSort = fromType.getSort();
		int toSort = toType.getSort();
		if (fromSort == toSort) return;

		if(toSort == Type.OBJECT && (fromSort == Type.OBJECT || fromSort == Type.ARRAY)) return;

		throw RecompilerError.unsupportedOperation("Type '"+fromType+"' is not compatible with '"+toType+"' for method '"+methodDesc+'\'');
	}

	/**
	 * Takes a raw map so the same path serves the ActionHook and ReturnHook tables. The descriptor
	 * check runs before the duplicate check, and the stored key is the result of
	 * memberInfo.clone().
	 */
	private void addHook(ConcurrentHashMap hooks
			,MemberInfo memberInfo
			,Hook hook){
		checkCompatibleDescriptors(memberInfo.getDescriptor(), hook);
		// A second hook for the same member in one table is an error. Every add method holds the
		// instance lock, so this check and the put cannot interleave with another add.
		if (hooks.get(memberInfo) != null){
			throw RecompilerError.invalidState("Duplicate hook for '"+memberInfo+'\'');
		}
		hooks.put(memberInfo.clone(), hook);
	}

	/**
	 * A replacing hook cannot coexist with exit or error hooks for the member, nor with an enter
	 * hook unless the member is a constructor. Override hooks are refused for <init> and <clinit>.
	 */
	public synchronized void addMethodHook(MemberInfo memberInfo
			,ReturnHook hook) {
		if (onExit(memberInfo, -1) != null || onError(memberInfo, -1)!= null) throw RecompilerError.unsupportedOperation();
		if (!memberInfo.getName().equals("<init>") && onEnter(memberInfo, -1) != null) throw RecompilerError.unsupportedOperation();
		if (hook.isOverride() && (memberInfo.getName().equals("<init>") || memberInfo.getName().equals("<clinit>"))) throw RecompilerError.unsupportedOperation("Cannot override method "+this.getTargetClass()+"."+memberInfo);
		// Built with capacity 4, load factor 0.9 and concurrency level 1; writes happen only under
		// this lock.
		if (methodHooks == null) methodHooks = new ConcurrentHashMap<MemberInfo, 

ReturnHook>(4,0.9f, 1);
		addHook(methodHooks,memberInfo,hook);
	}

	/**
	 * Mirrors addMethodHook: an enter hook conflicts with a replacing hook except on constructors.
	 */
	public synchronized void addEnterHook(MemberInfo memberInfo
			,ActionHook hook
			) {
		if (!memberInfo.getName().equals("<init>") && onExecute(memberInfo, -1) != null) throw RecompilerError.unsupportedOperation();
		if (hook.isOverride() && (memberInfo.getName().equals("<init>") || memberInfo.getName().equals("<clinit>"))) throw RecompilerError.unsupportedOperation("Cannot override method "+this.getTargetClass()+"."+memberInfo);
		if (enterHooks == null) enterHooks = new ConcurrentHashMap<MemberInfo, ActionHook>(4,0.9f, 1);
		addHook(enterHooks,memberInfo,hook);		
	}

	/**
	 * Exit and error hooks conflict with a replacing hook on every member, constructors included.
	 */
	public synchronized void addExitHook(MemberInfo memberInfo
			,ReturnHook hook
			) {
		if (onExecute(memberInfo, -1) != null) throw RecompilerError.unsupportedOperation();
		if (hook.isOverride() && (memberInfo.getName().equals("<init>") || memberInfo.getName().equals("<clinit>"))) throw RecompilerError.unsupportedOperation("Cannot override method "+this.getTargetClass()+"."+memberInfo);
		if (exitHooks == null) exitHooks = new ConcurrentHashMap<MemberInfo, 

ReturnHook>(4,0.9f, 1);
		addHook(exitHooks,memberInfo,hook);		
	}

	public synchronized void addErrorHook(MemberInfo memberInfo
			,ReturnHook hook
			) {
		if (onExecute(memberInfo, -1) != null) throw RecompilerError.unsupportedOperation();
		if (hook.isOverride() && (memberInfo.getName().equals("<init>") || memberInfo.getName().equals("<clinit>"))) throw RecompilerError.unsupportedOperation("Cannot override method "+this.getTargetClass()+"."+memberInfo);
		if (errorHooks == null) errorHooks = new ConcurrentHashMap<MemberInfo, 

ReturnHook>(4,0.9f, 1);
		addHook(errorHooks,memberInfo,hook);				
	}

	/**
	 * Returns null both when the table was never created and when it has no entry for the member.
	 */
	public ReturnHook onExecute(MemberInfo memberInfo
			,int accessFlags){
		if (methodHooks != null) return methodHooks.get(memberInfo);
		return null;
	}

	public ActionHook onEnter(MemberInfo memberInfo
			,int accessFlags){
		if (enterHooks != null) return enterHooks.get(memberInfo);
		return null;
	}

	public ReturnHook onExit(MemberInfo memberInfo
			,int accessFlags){
		if (exitHooks != null) return exitHooks.get(memberInfo);
		return null;
	}

	public ReturnHook onError(MemberInfo memberInfo
			,int accessFlags){
		if (errorHooks != null) return errorHooks.get(memberInfo);
		return null;
	}

	/**
	 * Iterates the live key set of the enter table; ConcurrentHashMap iterators do not throw on
	 * concurrent adds.
	 */
	public Iterator<MemberInfo> enterHooks(){
		if (enterHooks == null || enterHooks.size() == 0) return EMPTY_ITERATOR;
		return enterHooks.keySet().iterator();
	}

	public Iterator<MemberInfo> executeHooks(){
		if (methodHooks == null || methodHooks.size() == 0) return EMPTY_ITERATOR;
		return methodHooks.keySet().iterator();
	}

	@Override
	public String toString() {
		return "MethodHookInfo@"+this.targetClass + "[methodHooks=" + methodHooks + ", enterHooks=" + enterHooks + ", exitHooks=" + exitHooks + ", errorHooks=" + errorHooks + ']';
	}

}
