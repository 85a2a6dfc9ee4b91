package com.fr.base;

/** Stand-in for the hosting platform's configuration: hands out its mail manager. */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private final EmailManager emailManager = new EmailManager();

    public static ConfigManager getProviderInstance() {
        return INSTANCE;
    }

    public EmailManager getEmailManager() {
        return emailManager;
    }
}
