/*
 * Exposes fields of a host CompositeFont through public getters: its full name, component file
 * names and names, metrics slot count, exclusion ranges and maximum indices. Each getter delegates
 * to the nested accessor, which reads the field directly. The constructor hands the font to
 * Font2DBackend for strike and mapper lookup and also keeps it typed as CompositeFont so the
 * accessor needs no cast. Arrays are returned as the font holds them, so a caller that modifies
 * one changes the host font's own state.
 */
package valvirel.host.awt.font;

import sylara.unsafe.Inaccessible;

import java.awt.Font;

import sun.font.CompositeFont;

@Inaccessible
public final class CompositeFontBackend extends Font2DBackend {
	
	CompositeFont compositeFont;
	
	CompositeFontBackend(CompositeFont hostFont, Font rootFont) 
	{		
		super(hostFont, rootFont);
		this.compositeFont = hostFont;
	}
	
	public final String getName() 
	{
		return PrivilegedAccessor.getName(compositeFont);
	}
	
	public final String[] getCompFileNames () 
	{
		return PrivilegedAccessor.getCompFileNames(compositeFont);
	}
	
	public final String[] getCompNames () 
	{
		return PrivilegedAccessor.getCompNames(compositeFont);
	}
	
	public final int getMetricsSlotCnt () 
	{
		return PrivilegedAccessor.getMetricsSlotCnt(compositeFont);
	}
	
	public final int[] getExclRanges () 
	{
		return PrivilegedAccessor.getExclRanges(compositeFont);
	}
	
	public final int[] getMaxIndexes () 
	{
		return PrivilegedAccessor.getMaxIndexes(compositeFont);
	}
	
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static final String getName (CompositeFont hostFont) {
			return hostFont.fullName;
		}
		
		static final String[] getCompFileNames(CompositeFont hostFont) {
			return hostFont.componentFileNames;
		}
		
		static final String[] getCompNames (CompositeFont hostFont) {
			return hostFont.componentNames;
		}
		
		static final int getMetricsSlotCnt (CompositeFont hostFont) {
			return hostFont.numMetricsSlots;
		}
		
		static final int[] getExclRanges (CompositeFont hostFont) {
			return hostFont.exclusionRanges;
		}
		
		static final int[] getMaxIndexes (CompositeFont hostFont) {
			return hostFont.maxIndices;
		}
	}
	
}
