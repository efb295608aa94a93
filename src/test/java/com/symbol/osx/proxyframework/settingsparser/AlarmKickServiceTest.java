/*
 * Tests the service that the ALARM_KICK action reaches. It should start one watcher on the device
 * settings folder, and only when that folder exists and the action matches. An ATTRIB event on
 * proxySettings.xml should then check the signature file against the installed CA certificates,
 * write proxySettingsResults.xml, and ask for a START_PARSING run only when the signature holds.
 * Each test builds a DeviceHost with chosen CA certificate files, creates the folder, writes the
 * files and kicks the service. It then raises a file event and waits for it before reading the
 * results. tearDown removes the three files and only the folders the test created.
 */
package com.symbol.osx.proxyframework.settingsparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceHost;
import stubs.KernelFileEvents;

@RunWith(RobolectricTestRunner.class)
public class AlarmKickServiceTest {
    /**
     * Kick intents carry this action, and kick() limits them to the app's package so the manifest
     * can resolve them to a service.
     */
    private static final String KICK = "com.symbol.osx.proxyframework.settingsparser.ALARM_KICK";
    private final File settings = new File(DeviceHost.FOLDER, "proxySettings.xml");
    private final File signature = new File(DeviceHost.FOLDER, "signatureSettings.pem");
    /**
     * The app writes its outcome here; attrib() reads it back after each file event.
     */
    private final File results = new File(DeviceHost.FOLDER, "proxySettingsResults.xml");
    /**
     * Folders made by makeFolder, outermost first, so tearDown can delete them from the end,
     * children before parents.
     */
    private final List<File> created = new ArrayList<>();
    private DeviceHost device;

    @Before
    public void setUp() throws Exception {
        // By default the device knows test-ca.pem as its only installed CA, loaded from the test
        // classpath.
        device = new DeviceHost(Collections.singletonList(resource("test-ca.pem")));
    }

    @After
    public void tearDown() {
        // Services still running are destroyed before the files they use are removed.
        device.shutdown();
        for (File file : new File[] {settings, signature, results}) {
            file.delete();
        }
        // Goes backwards because File.delete fails on a directory that still has entries, so the
        // innermost folder must go first.
        for (int i = created.size() - 1; i >= 0; i--) {
            created.get(i).delete();
        }
    }

    private static File resource(String name) throws Exception {
        // getResource gives null for a name not on the classpath, which fails the test here with a
        // NullPointerException.
        return new File(AlarmKickServiceTest.class.getClassLoader().getResource(name).toURI());
    }

    private void makeFolder() {
        List<File> missing = new ArrayList<>();
        // Walks up from FOLDER to the first ancestor that exists, inserting at the front. If only
        // / exists, the list runs /enterprise, /enterprise/device and so on down to autoimport.
        // Folders that were already there are never recorded, so tearDown never deletes them.
        for (File dir = DeviceHost.FOLDER; !dir.exists(); dir = dir.getParentFile()) {
            missing.add(0, dir);
        }
        // mkdirs gives false when the folder already exists, so isDirectory accepts that case.
        assertTrue(DeviceHost.FOLDER.mkdirs() || DeviceHost.FOLDER.isDirectory());
        created.addAll(missing);
    }

    private void kick(Intent intent) throws Exception {
        // DeviceHost.start resolves the intent through the package manager and returns null
        // without starting anything when no service matches.
        device.start(intent.setPackage(device.app.getPackageName()));
    }

    private void writeSettings(PrivateKey signer) throws Exception {
        // The same byte array is written and signed, so the signature covers exactly the file
        // content.
        byte[] xml = "<settings><key type=\"globalsetting\">wifi_on<value>1</value></key></settings>".getBytes(StandardCharsets.UTF_8);
        Files.write(settings.toPath(), xml);
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(signer);
        sign.update(xml);
        // The raw DER output of SHA256withECDSA goes into the .pem file with no PEM armour around
        // it.
        Files.write(signature.toPath(), sign.sign());
    }

    private PrivateKey testCaKey() throws Exception {
        String pem = new String(Files.readAllBytes(resource("test-ca.key").toPath()), StandardCharsets.US_ASCII);
        // Removes the BEGIN and END lines; the MIME decoder skips the line breaks, which leaves
        // the PKCS#8 DER bytes of the EC key.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private String attrib(String name) throws Exception {
        File file = new File(DeviceHost.FOLDER, name);
        // await keeps the main looper running until the event's Future is done, then rethrows any
        // failure from handling it.
        device.await(KernelFileEvents.raise(file, FileObserver.ATTRIB));
        // Returns an empty string when no results file was written; the missing-signature test
        // relies on this to show that other.xml was ignored.
        return results.exists() ? new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8) : "";
    }

    private Intent parseRequest() {
        // Scans every start request rather than taking the next one, so an earlier request cannot
        // hide it; gives null when the app never asked for a parse.
        for (Intent intent : shadowOf(device.app).getAllStartedServices()) {
            if ("com.symbol.osx.proxyframework.settingsparser.START_PARSING".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void kickStartsOneWatcherOnTheFolderAndAnotherKickKeepsIt() throws Exception {
        makeFolder();
        kick(new Intent(KICK));
        kick(new Intent(KICK));
        // Two kicks give one watcher, so a second kick must not add another.
        assertEquals(1, KernelFileEvents.startedObservers());
    }

    @Test
    public void noWatcherWithoutTheFolderOrForAnotherAction() throws Exception {
        // Precondition: the folder is absent, which tearDown ensures for the next test.
        assertFalse(DeviceHost.FOLDER.exists());
        kick(new Intent(KICK));
        assertEquals(0, KernelFileEvents.startedObservers());
        makeFolder();
        // Explicit intents to the service, one with another action and one with none, must not
        // start a watcher even though the folder now exists.
        kick(new Intent("other").setClass(device.app, AlarmKickService.class));
        kick(new Intent().setClass(device.app, AlarmKickService.class));
        assertEquals(0, KernelFileEvents.startedObservers());
    }

    @Test
    public void signedSettingsAreVerifiedAndHandedToTheParser() throws Exception {
        makeFolder();
        // A stale results file is seeded first; its disappearance proves the app rewrites the file
        // rather than appending to it.
        Files.write(results.toPath(), "<old/>".getBytes(StandardCharsets.UTF_8));
        writeSettings(testCaKey());
        kick(new Intent(KICK));
        String written = attrib("proxySettings.xml");
        assertFalse(written, written.contains("<old/>"));
        assertTrue(written, written.contains("proxySettings.xml is successfully verified"));
        Intent parse = parseRequest();
        assertEquals(device.app.getPackageName(), parse.getPackage());
        String path = parse.getStringExtra("com.symbol.osx.proxyframework.settingsparser.FILEPATH");
        // Compares canonical forms, so differences in how the path is spelled do not matter.
        assertEquals(settings.getCanonicalFile(), new File(path).getCanonicalFile());
    }

    @Test
    public void aCertificateThatCannotCheckTheSignatureIsPassedOver() throws Exception {
        device.shutdown();
        // The first listed certificate cannot verify this signature and the second can. Success
        // shows that the app moves on to later certificates instead of refusing at the first one.
        device = new DeviceHost(Arrays.asList(resource("ec-issued-by-rsa.pem"), resource("test-ca.pem")));
        makeFolder();
        writeSettings(testCaKey());
        kick(new Intent(KICK));
        String written = attrib("proxySettings.xml");
        assertTrue(written, written.contains("proxySettings.xml is successfully verified"));
        assertEquals(device.app.getPackageName(), parseRequest().getPackage());
    }

    @Test
    public void settingsSignedByAnotherKeyAreRefused() throws Exception {
        makeFolder();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // A fresh 256-bit EC key that matches no installed certificate.
        writeSettings(generator.generateKeyPair().getPrivate());
        kick(new Intent(KICK));
        assertTrue(attrib("proxySettings.xml").contains(
                "Un-authorized proxySettings.xml, please install certificate using MDM service"));
        assertNull(parseRequest());
    }

    @Test
    public void missingSignatureIsReportedAndOtherFilesAreIgnored() throws Exception {
        makeFolder();
        writeSettings(testCaKey());
        // Settings are present but the signature file is gone when the event arrives.
        signature.delete();
        kick(new Intent(KICK));
        // An event on any other file name must produce no results file at all.
        assertEquals("", attrib("other.xml"));
        String written = attrib("proxySettings.xml");
        // The report names the full path of the missing signature file.
        assertTrue(written, written.contains("readCertFile(): File " + signature.getPath() + " Not Found"));
        assertTrue(written, written.contains("<CertXMLSecurity>Un-authorized proxySettings.xml</CertXMLSecurity>"));
        assertNull(parseRequest());
        // the next check starts afresh: a wrong signature now gets the full refusal
        Files.write(signature.toPath(), new byte[] {1, 2, 3});
        assertTrue(attrib("proxySettings.xml").contains("please install certificate using MDM service"));
    }
}
