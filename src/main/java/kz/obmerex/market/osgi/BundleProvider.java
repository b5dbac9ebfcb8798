package kz.obmerex.market.osgi;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * JCE providers of the module: KALKAN opens the key stores. Bouncy Castle's provider stands in for the
 * Kalkan provider, which no registry serves.
 */
public enum BundleProvider {
    KALKAN(new BouncyCastleProvider());

    private final Provider provider;

    BundleProvider(Provider provider) {
        this.provider = provider;
    }

    public Provider getProvider() {
        return provider;
    }
}
