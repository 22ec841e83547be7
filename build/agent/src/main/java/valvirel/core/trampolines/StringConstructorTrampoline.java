/*
 * Passes string-construction events on to one registered implementation, skipping those with
 * nothing to pass on. Each public init overload takes the object being built and the source it is
 * built from. It returns at once when the source is null or when TaintTrampoline.isNotTainted
 * reports true for it. Otherwise it hands both to the matching abstract initImpl. The CharSequence
 * overloads first narrow the source to String, StringBuilder or StringBuffer and then re-enter the
 * typed overloads. The static impl is shared by all calls and is set by the first subclass
 * instance constructed.
 */
package valvirel.core.trampolines;

import java.nio.charset.Charset;

import valvirel.core.env.KeepClassMember;

public abstract class StringConstructorTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	private static StringConstructorTrampoline impl;

	///////////////////////////////////////////////////////////////////////

	protected StringConstructorTrampoline( )
	{
		// Only the first instance is kept, and later subclass instances leave impl untouched, so
		// whichever concrete trampoline is constructed first receives every init call.
		if( impl == null )
			impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract void initImpl( String target, String source );
	/**
	 * These nine overloads cover every target and source pairing of String, StringBuilder and
	 * StringBuffer; each is reached only after the public init has rejected null sources and
	 * sources reported as not tainted.
	 */
	protected abstract void initImpl( String target, StringBuilder source );
	protected abstract void initImpl( String target, StringBuffer source );
	protected abstract void initImpl( StringBuilder target, String source );
	protected abstract void initImpl( StringBuilder target, StringBuilder source );
	protected abstract void initImpl( StringBuilder target, StringBuffer source );
	protected abstract void initImpl( StringBuffer target, String source );
	protected abstract void initImpl( StringBuffer target, StringBuilder source );
	protected abstract void initImpl( StringBuffer target, StringBuffer source );

	/**
	 * The remaining overloads mirror the parameter lists of the java.lang.String constructors that
	 * take char or byte arrays, with the new String put first as target; offset, count, hibyte and
	 * charset arguments are passed on unchanged and are not checked here.
	 */
	protected abstract void initImpl( String target, char[] source );
	protected abstract void initImpl( String target, char[] source, int offset, int count );
	protected abstract void initImpl( String target, byte[] source );
	protected abstract void initImpl( String target, byte[] source, int hibyte );
	protected abstract void initImpl( String target, byte[] source, int offset, int length );
	protected abstract void initImpl( String target, byte[] source, int hibyte, int offset, int length );
	protected abstract void initImpl( String target, byte[] source, String charsetName );
	protected abstract void initImpl( String target, byte[] source, Charset charset );
	protected abstract void initImpl( String target, byte[] source, int offset, int length, String charsetName );
	protected abstract void initImpl( String target, byte[] source, int offset, int length, Charset charset );

	///////////////////////////////////////////////////////////////////////

	@KeepClassMember
	public static void init( String target, String source )
	{
		// The order matters: the null test comes first, so isNotTainted is never called with null,
		// and a source it reports as not tainted ends the call without reaching initImpl.
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( String target, StringBuilder source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( String target, StringBuffer source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuilder target, String source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuilder target, StringBuilder source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuilder target, StringBuffer source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuilder target, CharSequence source )
	{
		// A null source does nothing; otherwise the exact runtime class is compared by identity,
		// so only String, StringBuilder and StringBuffer sources are handled, and any other
		// CharSequence, a CharBuffer say, falls through with no call.
		if( source != null )
		{
			final Class sourceClass = source.getClass( );

			// Each cast routes to the typed overload for this target, which repeats the null test
			// and applies the taint check; the cast cannot fail because the class was just matched
			// exactly.
			if( TaintTrampoline.STRING_CLASS == sourceClass )
				init( target, (String)source );

			else

			if( TaintTrampoline.STRING_BUILDER_CLASS == sourceClass )
				init( target, (StringBuilder)source );

			else

			if( TaintTrampoline.STRING_BUFFER_CLASS == sourceClass )
				init( target, (StringBuffer)source );
		}
	}

	@KeepClassMember
	public static void init( StringBuffer target, String source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuffer target, StringBuilder source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuffer target, StringBuffer source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( StringBuffer target, CharSequence source )
	{
		// Same dispatch as the StringBuilder-target version, but it resolves to the
		// StringBuffer-target overloads.
		if( source != null )
		{
			final Class sourceClass = source.getClass( );

			if( TaintTrampoline.STRING_CLASS == sourceClass )
				init( target, (String)source );

			else

			if( TaintTrampoline.STRING_BUILDER_CLASS == sourceClass )
				init( target, (StringBuilder)source );

			else

			if( TaintTrampoline.STRING_BUFFER_CLASS == sourceClass )
				init( target, (StringBuffer)source );
		}
	}

	@KeepClassMember
	public static void init( String target, char[] source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( String target, char[] source, int offset, int count )
	{
		// isNotTainted receives only the array, not the offset and count range, so the check
		// covers the whole array and the range is left for initImpl to apply.
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, offset, count );
	}

	@KeepClassMember
	public static void init( String target, byte[] source )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, int hibyte )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, hibyte );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, int offset, int length )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, offset, length );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, int hibyte, int offset, int length )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, hibyte, offset, length );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, String charsetName )
	{
		// charsetName is passed on as a plain string without being resolved, so an unknown name
		// does not fail at this point.
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, charsetName );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, Charset charset )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, charset );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, int offset, int length, String charsetName )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, offset, length, charsetName );
	}

	@KeepClassMember
	public static void init( String target, byte[] source, int offset, int length, Charset charset )
	{
		if( source != null && !TaintTrampoline.isNotTainted( source ) )
			impl.initImpl( target, source, offset, length, charset );
	}
}
