/*
 * Abstract base for lookups that fixes a self-test category, a symbol string and a class loader
 * when it is built, then gives subclasses shared helpers for resolving classes and splitting the
 * symbol. The loader comes either from the first caller on the stack outside the TypeAccess
 * hierarchy or from a namespace object through getClassLoaderForNamespace. getClass resolves a
 * name through that loader without running static initializers, falls back to the ext/platform
 * loader when the loader is null, and on Java 9+ passes each class it finds to
 * ModuleSupport.addOpensForClass. Subclasses decide isSupported, and assertSupported reports a
 * failure through the stored category.
 */
package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.JREInfo;

public abstract class TypeAccess
{
    /**
     * Computed once, when the class is loaded, from the host JRE info.
     */
    private final static boolean JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();

    protected final BuiltInSelfTest bistType;       // type/details for BIST failure assertions
    protected final ClassLoader classLoader;        // class loader used for lookups, set at construction-time
    protected final String symbol;                  // set at construction-time for access
    protected boolean initialized;

    /**
     * Because getCallerClass skips every TypeAccess subtype, the loader is that of the code that
     * constructed the concrete subclass, not of the subclass itself.
     */
    protected TypeAccess( BuiltInSelfTest bist, String access )
    {
        // Both checks report through the REFLECTION category with the concrete subclass name
        // before any field is set.
        failIfNull( bist );
        failIfNull( access );

        bistType = bist;
        classLoader = getCallerClassLoader();
        symbol = access;
    }

    protected TypeAccess( BuiltInSelfTest bist, Object namespace, String access )
    {
        failIfNull( bist );
        failIfNull( access );

        bistType = bist;
        // A null namespace gives a null loader, which getClassImpl treats as the bootstrap loader.
        classLoader = getClassLoaderForNamespace( namespace );
        symbol = access;
    }

    public static ClassLoader getClassLoaderForNamespace( Object namespace )
    {
        // The checks run in order: null or a ClassLoader is returned as is, a ClassLoaderReference
        // is converted, a Class gives its own defining loader, and any other object gives its
        // class's loader, so passing a String instance yields null.
        return namespace == null || namespace instanceof ClassLoader ? (ClassLoader)namespace :
            namespace instanceof ClassLoaderReference ? ClassLoaderSupport.asClassLoader( (ClassLoaderReference)namespace ) :
                namespace instanceof Class ? ((Class)namespace).getClassLoader() : namespace.getClass().getClassLoader();
    }

    public void assertSupported()
    {
        if( !isSupported() )
        {
            // The stored symbol names the failing access in the message.
            bistType.fail( "Type access is not supported for '" + symbol + "'" );
        }
    }

    public abstract boolean isSupported();

    final void failIfNull( Object value )
    {
        if( value == null )
        {
            BuiltInSelfTest.REFLECTION.fail( "Invalid 'null' argument(s) for " + getClass().getSimpleName() );
        }
    }

    ////////////////////////////////////
    // SHARED UTILITY ACCESS OPERATIONS
    ////////////////////////////////////

    final String getFieldNameFromSymbol( String symbol )
    {
        return DescriptorVerifier.getFieldName( symbol );
    }

    final String getMethodNameFromSymbol( String symbol )
    {
        return DescriptorVerifier.getMethodName( symbol );
    }

    final String getMethodDescriptorFromSymbol( String symbol )
    {
        return DescriptorVerifier.getMethodDescriptor( symbol );
    }

    final String getClassNameFromSymbol( String symbol )
    {
        return DescriptorVerifier.getClassName( symbol );
    }

    ClassLoader getCallerClassLoader()
    {
        return getCallerClass().getClassLoader();
    }

    static final Class getCallerClass()
    {
        // the first caller outside the TypeAccess hierarchy is taken as the caller
        for( Class clazz : ReflectionUtils.getCallerClasses() )
        {
            if( !TypeAccess.class.isAssignableFrom( clazz ) )
            {
                return clazz;
            }
        }

        // Reached only when every class on the returned stack is a TypeAccess or a subtype of it.
        throw BuiltInSelfTest.REFLECTION.failWithThrow( "Unknown caller class" );
    }

    protected final Class getClass( ClassLoader loader, String className )
    {
        Class clazz = getClassImpl( loader, className );

        // Only a class that was found is passed on; a null result skips the module step.
        if( clazz != null && JAVA9_PLUS )
        {
            ModuleSupport.addOpensForClass( clazz );
        }

        return clazz;
    }

    private final Class getClassImpl( ClassLoader loader, String className )
    {
        failIfNull( className );
        // Slashes become dots, so an internal name such as java/lang/String is passed on as
        // java.lang.String.
        className = NSLRSupport.encodeName( loader, className.replace( '/', '.' ) );

        try
        {
            // Passing false loads the class without initializing it, so no static initializer runs
            // during the lookup.
            return Class.forName( className, false, loader );
        }
        catch( ClassNotFoundException unsupported )
        {
            // a null loader stands for the bootstrap loader; retry with the ext/platform loader
            if( loader == null )
            {
                try
                {
                    return Class.forName( className, false, ClassLoaderUtils.getExtOrPlatformLoader() );
                }
                catch( ClassNotFoundException ignored )
                {
                    // class is simply not found; ignore and move on
                }
            }
        }
        catch( Exception failed )
        {
            // Only exceptions other than ClassNotFoundException reach here; they are passed to the
            // CLASSLOADING category and the throwable it returns is thrown.
            throw BuiltInSelfTest.CLASSLOADING.failWithThrow( failed );
        }

        // Reached when the class was not found, including a null loader whose ext/platform retry
        // also failed.
        return null;
    }

    /**
     * Non-primitive types come back unchanged, and so does void.class, which is primitive but has
     * no branch.
     */
    final Class swapIfPrimitiveType( Class type )
    {
        failIfNull( type );

        if( type.isPrimitive() )
        {
            if( type == boolean.class )
            {
                type = Boolean.class;
            }
            else if( type == byte.class )
            {
                type = Byte.class;
            }
            else if( type == short.class )
            {
                type = Short.class;
            }
            else if( type == char.class )
            {
                type = Character.class;
            }
            else if( type == float.class )
            {
                type = Float.class;
            }
            else if( type == int.class )
            {
                type = Integer.class;
            }
            else if( type == double.class )
            {
                type = Double.class;
            }
            else if( type == long.class )
            {
                type = Long.class;
            }
        }

        return type;
    }
}
