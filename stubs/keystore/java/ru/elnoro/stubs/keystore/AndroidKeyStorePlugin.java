// Test-only Robolectric plugin that installs the in-memory "AndroidKeyStore" stand-in
// (AndroidKeyStoreProvider) before each test's application starts. java.security.Security
// outlives a sandbox, so the provider is removed and added again each time (with empty keys).
package ru.elnoro.stubs.keystore;

import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
