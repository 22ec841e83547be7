package valvirel.host.net.ssl;

import valvirel.core.env.KeepClass;

/**
 * Plain copy of a key that crosses between guest and host: type (1 public, 2 private, 3 secret),
 * algorithm and encoded form.
 */
@KeepClass
public final class KeyStruct {
    public int type;
    public String algorithm;
    public byte[] encoded;
}
