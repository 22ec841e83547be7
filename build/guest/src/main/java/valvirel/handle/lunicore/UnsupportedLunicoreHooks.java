package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

/**
 * Holder of the invoke hooks (InvokeHookFor) for members of the shared kernel classes that the
 * guest JRE does not support. LunicoreHelper hands this class to
 * LunicoreHelperBackend.hideUnsupportedLunicoreHooks, which hides the hooked kernel members from
 * guest reflection, and the recompiler self test reports built-in code that calls into it. It
 * holds no hooks yet.
 */
@Inaccessible
public final class UnsupportedLunicoreHooks {

    private UnsupportedLunicoreHooks() {
    }
}
