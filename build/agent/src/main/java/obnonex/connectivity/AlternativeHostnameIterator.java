package obnonex.connectivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The other names the same service answers under: the canonical host names of the addresses the
 * given host resolves to, without the host itself. A host that does not resolve gives none.
 */
public final class AlternativeHostnameIterator implements Iterator<String> {

    private final Iterator<String> names;

    public AlternativeHostnameIterator(String host) {
        final Set<String> alternatives = new LinkedHashSet<String>();
        if (host != null) {
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    final String name = address.getCanonicalHostName();
                    if (!name.equalsIgnoreCase(host)) {
                        alternatives.add(name);
                    }
                }
            } catch (UnknownHostException ignore) {
                // no alternatives
            }
        }
        this.names = alternatives.iterator();
    }

    @Override
    public boolean hasNext() {
        return names.hasNext();
    }

    @Override
    public String next() {
        if (!names.hasNext()) {
            throw new NoSuchElementException();
        }
        return names.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
