package norderia;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes cfg.properties under the test NX_HOME and reloads the Account from it.
 */
public class TestHome {

    /**
     * Account.getInstance() is shared, so reloading it changes the values seen by every holder.
     */
    public static Account useConfig(String text) throws Exception {
        Files.writeString(Paths.get(AppPaths.cfgFile), text);
        Account account = Account.getInstance();
        account.loadProperties();
        return account;
    }
}
