/*
 * An access check with the payload already bound, so callers supply only CEF extensions.
 */
package valvirel.core.armr.handler;

import valvirel.core.logging.ExtensionContainer;

public interface CachedOperatonHandler
{
	/**
	 * ALLOW and DENY give fixed answers and ignore the extensions; ALLOW is what the filesystem
	 * rules return for a path with no matching node.
	 */
	CachedOperatonHandler ALLOW = new CachedOperatonHandler()
	{
		@Override
		public boolean checkAccess(final ExtensionContainer cefExtensions)
		{
			return true;
		}
	};

	CachedOperatonHandler DENY = new CachedOperatonHandler()
	{
		@Override
		public boolean checkAccess(final ExtensionContainer cefExtensions)
		{
			return false;
		}
	};

	boolean checkAccess(ExtensionContainer cefExtensions);
}
