/*
 * Supplies the license library with the classpath location, alias and store password of a bundled
 * public key store, with no key password.
 */
package unity.util;

import de.schlichtherle.license.KeyStoreParam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PublicKeyStoreParamImpl implements KeyStoreParam {


    @Override
    public InputStream getStream() throws IOException {
        // The store must be packaged at this resource path; a missing resource is turned into
        // FileNotFoundException rather than a null stream.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream("unity/util/publicCerts.store");
        if (in == null) throw new FileNotFoundException("Cannot find public key store.");
        return in;
    }

    @Override
    public String getAlias() {
        return "publiccert";
    }

    @Override
    public String getStorePwd() {
        return "STORE_PASSWORD";
    }

    @Override
    public String getKeyPwd() {
        return null;
    }

}
