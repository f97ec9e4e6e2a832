/*
 * A checked exception ConfigManager throws when a requested address has no value.
 */
package tv.belsario.config.api;

public class ConfigDBException extends Exception {

    public ConfigDBException(String message) {
        super(message);
    }
}
