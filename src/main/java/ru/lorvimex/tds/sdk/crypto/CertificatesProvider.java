package ru.lorvimex.tds.sdk.crypto;

/**
 * Implemented by the app: the certificates of the directory server that a transaction is for.
 */
public interface CertificatesProvider {

    TransactionCertificates getCerts(String directoryServerId);
}
