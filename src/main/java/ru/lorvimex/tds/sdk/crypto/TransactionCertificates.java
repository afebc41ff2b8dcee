package ru.lorvimex.tds.sdk.crypto;

import java.security.cert.X509Certificate;

/**
 * The directory server's device-data encryption certificate and the CA certificate that signs the
 * ACS certificates.
 */
public class TransactionCertificates {

    public final X509Certificate deviceInfoCertificate;
    public final X509Certificate dsCaCertificate;

    public TransactionCertificates(final X509Certificate deviceInfoCertificate, final X509Certificate dsCaCertificate) {
        this.deviceInfoCertificate = deviceInfoCertificate;
        this.dsCaCertificate = dsCaCertificate;
    }

    public X509Certificate getDeviceInfoCertificate() {
        return deviceInfoCertificate;
    }

    public X509Certificate getDsCaCertificate() {
        return dsCaCertificate;
    }
}
