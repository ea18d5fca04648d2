/*
 * Sends a certificate's PDF to an external e-signature HTTP service and records the outcome on the
 * certificate row. Both public steps share one routine. It looks the row up by filename and posts
 * the PDF from the configured folder as a multipart form. On HTTP 200 it overwrites the file with
 * the signed bytes and stores a status and message. Any failure inside that routine stores status
 * 6 with the exception message and rethrows. The first step stores 3 and the second 5.
 */
package com.example.demomoocpppk_courses.utils;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Menandatangani PDF sertifikat lewat layanan e-signature
 */
@Component
public class SignerUtils {

    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * Base URL with no trailing slash, because /api/sign/pdf is appended to it directly.
     */
    @Value("${signer.esign-url}")
    private String esignUrl;

    /**
     * Directory holding <filename>.pdf for each certificate; the signed PDF replaces that file in
     * place.
     */
    @Value("${signer.certificate-folder}")
    private String certificateFolder;

    public void esign_pertama(String filename, String nik, String passphrase) throws UnirestException, IOException {
        sign(filename, nik, passphrase, 3, "Tanda tangan pertama selesai");
    }

    public void esign_kedua(String filename, String nik, String passphrase) throws UnirestException, IOException {
        sign(filename, nik, passphrase, 5, "Tanda tangan kedua selesai");
    }

    private void sign(String filename, String nik, String passphrase, int signedStatus, String keterangan)
            throws UnirestException, IOException {
        // The lookup sits outside the try, so a missing row throws without any status being saved,
        // as there is no row to mark.
        Certificate certificate = certificateRepository.findByFilename(filename)
                .orElseThrow(() -> new IOException("Certificate not found: " + filename));
        Path pdf = Path.of(certificateFolder, filename + ".pdf");
        try {
            // Checked before the upload, so a missing file fails the row with "File not found"
            // before any request is sent.
            if (!Files.isRegularFile(pdf)) {
                throw new IOException("File not found: " + pdf);
            }
            HttpResponse<InputStream> response = Unirest.post(esignUrl + "/api/sign/pdf")
                    .field("nik", nik)
                    .field("passphrase", passphrase)
                    .field("file", pdf.toFile())
                    .asBinary();
            // A non-200 answer is read as text into the exception message, which the catch below
            // stores in keterangan; the PDF on disk is left untouched.
            if (response.getStatus() != 200) {
                throw new IOException("E-signature refused: "
                        + new String(response.getBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Reached only on 200. The response stream replaces the original PDF, and the success
            // status is saved only after the copy succeeds, so a failed copy ends in status 6
            // instead.
            Files.copy(response.getBody(), pdf, StandardCopyOption.REPLACE_EXISTING);
            save(certificate, signedStatus, keterangan);
        } catch (UnirestException | IOException e) {
            // Marks the row failed and then rethrows, so the caller still sees the error once the
            // database reflects it.
            save(certificate, 6, e.getMessage());
            throw e;
        }
    }

    /**
     * Sets status, message and timestamp together and persists them with save, which updates the
     * existing row because the entity already has an id.
     */
    private void save(Certificate certificate, int status, String keterangan) {
        certificate.setIsActive(status);
        certificate.setKeterangan(keterangan);
        certificate.setUpdatedAt(LocalDateTime.now());
        certificateRepository.save(certificate);
    }
}
