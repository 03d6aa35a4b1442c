/*
 * Configures a TokenConfig with algorithm 0, mode 0 and no time-derived seeds. It refuses to
 * generate a code until setSeed and setISOTime have each been called at least once, and the flags
 * are never cleared afterwards.
 */
package com.rsa.securidlib.crypto;

public final class GuardedCodec
extends TokenConfig {
    private boolean bytesSet;
    private boolean keySet;

    public GuardedCodec() {
        this.setAlgorithm(0);
        this.timeDerivedSeeds = false;
        this.mode = 0;
        this.bytesSet = false;
        this.keySet = false;
    }

    @Override
    public final String generateCode(int n) {
        // Either missing call throws a message-less IllegalArgumentException before the parent
        // runs.
        if (!this.bytesSet) {
            throw new IllegalArgumentException();
        }
        if (!this.keySet) {
            throw new IllegalArgumentException();
        }
        return super.generateCode(n);
    }

    @Override
    public final void setISOTime(ISOTime isoTime) {
        this.keySet = true;
        super.setISOTime(isoTime);
    }

    @Override
    public final void setSeed(byte[] seed) {
        this.bytesSet = true;
        super.setSeed(seed);
    }
}
