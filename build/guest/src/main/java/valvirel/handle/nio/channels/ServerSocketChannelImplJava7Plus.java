/*
 * Adds the Java 7 SocketOption API to the server socket channel. StandardSocketOptionsMarshalling
 * converts each option to the host enum and each value to and from a host struct. The supported
 * options are read from the host once and kept as an unmodifiable set.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.ServerSocketChannelBackend;

@Inaccessible
@KeepClass
public final class ServerSocketChannelImplJava7Plus extends ServerSocketChannelImplJava4Plus {

    private Set<SocketOption<?>> defaultOptions;

    /**
     * Private; instances come from the parent's reflective CONSTRUCTOR when the JRE is Java 7 or
     * later.
     */
    private ServerSocketChannelImplJava7Plus(
            final ServerSocketChannelBackend backend, final SelectorProvider prov) {
        super(backend, prov);
        defaultOptions = getDefaultOptions();
    }

    @Override
    @KeepClassMember
    public <T> ServerSocketChannel setOption(final SocketOption<T> name, final T value)
            throws IOException {
        attachedBackend.setOption(
                StandardSocketOptionsMarshalling.toEnum(name),
                StandardSocketOptionsMarshalling.toValueStruct(name, value));
        return this;
    }

    @Override
    @KeepClassMember
    public Set<SocketOption<?>> supportedOptions() {
        // Rebuilds the set if the field is ever null; otherwise the set built in the constructor
        // is returned.
        if (defaultOptions == null) {
            defaultOptions = getDefaultOptions();
        }
        return defaultOptions;
    }

    /**
     * One host query, each enum converted to its SocketOption; an empty host array yields an empty
     * set.
     */
    private Set<SocketOption<?>> getDefaultOptions() {
        final StandardSocketOptionsEnum[] optionEnumArray =
                attachedBackend.supportedOptions();
        final HashSet<SocketOption<?>> supportedOptions =
                new HashSet<>(optionEnumArray.length);
        for (final StandardSocketOptionsEnum optionEnum : optionEnumArray) {
            supportedOptions
                    .add(StandardSocketOptionsMarshalling.fromEnum(optionEnum));
        }
        return Collections.unmodifiableSet(supportedOptions);
    }

    @Override
    @KeepClassMember
    @SuppressWarnings("unchecked")
    public <T> T getOption(final SocketOption<T> name) throws IOException {
        return (T) StandardSocketOptionsMarshalling
                .fromValueStruct(name, attachedBackend.getOption(
                        StandardSocketOptionsMarshalling.toEnum(name)));
    }
}
