package com.symbol.osx.proxyframework;

/**
 * Certificate installer of the proxy framework app, bound by AlarmKickService to read the CA
 * certificates that verify proxySettings.xml. Only the members this app calls are declared.
 */
interface ICertInstallerService {
    void unlockAndroidKeyStore(String password);
    List<String> getCACertificateList(String keyStoreType);
    byte[] getCACertificateInfo(String alias, String keyStoreType);
}
