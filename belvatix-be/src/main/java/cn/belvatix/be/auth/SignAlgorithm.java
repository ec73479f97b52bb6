package cn.belvatix.be.auth;

/**
 * Signature algorithms; the constant's name is the javax.crypto Mac algorithm name.
 */
public enum SignAlgorithm {
    /**
     * Renaming a constant changes the name passed to Mac.getInstance.
     */
    HmacSHA1
}
