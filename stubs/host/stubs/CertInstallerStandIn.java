package stubs;

import com.symbol.osx.proxyframework.ICertInstallerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the certificate installer service of the proxy framework app, which is not here.
 * It holds the CA certificates installed on the device, read from the certificate files it is
 * given (PEM or DER, one certificate each, the file name without its extension as alias), and
 * answers the three calls that AlarmKickService makes from them.
 */
public class CertInstallerStandIn extends ICertInstallerService.Stub {
    private final Map<String, X509Certificate> caCertificates = new LinkedHashMap<>();
    /** What the app asked, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public CertInstallerStandIn(List<File> certificateFiles) throws IOException, CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File file : certificateFiles) {
            try (InputStream in = new FileInputStream(file)) {
                String alias = file.getName().replaceFirst("\\.[^.]*$", "");
                caCertificates.put(alias, (X509Certificate) factory.generateCertificate(in));
            }
        }
    }

    @Override
    public void unlockAndroidKeyStore(String password) {
        calls.add("unlockAndroidKeyStore");
    }

    @Override
    public List<String> getCACertificateList(String keyStoreType) {
        calls.add("getCACertificateList(" + keyStoreType + ")");
        return new ArrayList<>(caCertificates.keySet());
    }

    @Override
    public byte[] getCACertificateInfo(String alias, String keyStoreType) {
        calls.add("getCACertificateInfo(" + alias + ", " + keyStoreType + ")");
        X509Certificate certificate = caCertificates.get(alias);
        try {
            return certificate == null ? null : certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
