/*
 * Contract for signing certificates off the request thread: each method returns a
 * CompletableFuture of String, and the NIK and passphrase are passed with every call.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface AsyncSigningService {

    CompletableFuture<String> processMultipleCertificatesAsync(List<Certificate> certificates, String nik, String passphrase);

    CompletableFuture<String> signSingleCertificateAsync(Certificate certificate, String nik, String passphrase);
}
