package obnonex.properties;

import obnonex.Messages;
import obnonex.org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import obnonex.org.jasypt.encryption.pbe.config.SimplePBEConfig;
import obnonex.org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.safezone.Logger;

/**
 * Decryption and masking of encrypted property values.
 *
 * Encrypting/decrypting is done
 * using "Jasypt".
 *
 */
public final class Encryption {

    /**
     * The string that will take the place of all encrypted passwords in system logs 
     */
    private static final String MASKED_ENCRYPTED_TEXT = wrap("********");

    /**
     * The algorithm to the used to encrypt and decrypt PBE passwords
     */
    private static final String ENCRYPTION_ALGORITHM = "PBEWITHMD5ANDDES";

    /**
     * The password used to encrypt and decrypt PBE passwords
     */
    private static final String ENCRYPTION_SEED = ("IDgHW{Olqf[B\\{Ip%9y#k&yFm?wOgLndeH+B\\xcA5").substring(15, 26);

    /**
     * Private constructor so that no instance can ever be created
     */
    private Encryption() { }

    /**
     * Return a string masking the encrypted content of the parameter
     * string. If the the string is not encrypted then no masking is
     * done and the unedited string is returned.
     *
     * @param value An encrypted password surrounded by parameters denoting the value as encrypted. 
     * @return A string masking the encrypted content.
     */
    public static String maskEncryptedText(final String value) {
        return PropertyValueEncryptionUtils.isEncryptedValue(value) ?
                MASKED_ENCRYPTED_TEXT :
            value;
    }

    /**
     * Return a string containing a decrypted password. If decryption
     * fails then the (unwrapped) input string is returned.
     *
     * @param text A password to be decrypted (if encrypted)
     * @return A string containing an unencrypted password.
     */
    public static String decrypt(String text) {
        try {
            if (PropertyValueEncryptionUtils.isEncryptedValue(text))
                text = getInnerEncryptedValue(text);
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(text);
        }
        catch (final Throwable problem) {
            logException(problem);
            return text;
        }
    }

    public static String decryptIfEncrypted(String text) {
        if (!PropertyValueEncryptionUtils.isEncryptedValue(text))
            return text;
        try {
            text = getInnerEncryptedValue(text);
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(text);
        } catch (final Throwable problem) {
            logException(problem);
            return text;
        }
    }

    /**
     * Jasypt's form of an encrypted value: ENC(value).
     */
    private static String wrap(final String value) {
        return "ENC(" + value + ")";
    }

    /**
     * The value inside ENC(...); the caller has checked the form with isEncryptedValue.
     */
    private static String getInnerEncryptedValue(final String value) {
        return value.trim().substring("ENC(".length(), value.trim().length() - 1);
    }

    /**
     *
     * @return A new PBEConfig instance
     */
    static SimplePBEConfig makeConfig() {
        SimplePBEConfig config = new SimplePBEConfig();
        config.setAlgorithm(ENCRYPTION_ALGORITHM);
        config.setPassword(ENCRYPTION_SEED);
        return config;
    }

    private static void logException(final Throwable problem) {
        final Logger logger = Logger.getInstance();
        if ( problem instanceof EncryptionOperationNotPossibleException) {
          	logger.debug("Encryption operation is not possible. (Bad input or parameters)");
        }
        else {
                        logger.debug(Messages.encryptionOperationFailed(
                            problem.getMessage() != null ?
                                    problem.getMessage() :
                                    problem.getClass().getName()));
        }
    }
}
