package kz.gov.pki.kalkan.pcsc.tokens;

/**
 * Stand-in for a plugged-in token of the Kalkan library (see TokenDispatcher).
 */
public class AKToken {

    private final String tokenId;

    public AKToken(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenId() {
        return tokenId;
    }
}
