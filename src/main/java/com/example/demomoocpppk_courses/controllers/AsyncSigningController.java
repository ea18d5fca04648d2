/*
 * Exposes HTTP endpoints that start certificate signing in the background and report signing
 * status. The two signing endpoints check the certificates, NIK and passphrase, pass them to
 * AsyncSigningService and answer at once with a text message. They discard the future the service
 * returns, so a caller learns the outcome only by polling the status endpoints. The progress and
 * status endpoints delegate to SigningProgressService, which reads stored certificates. If the
 * service throws, they return a 500 response whose body is a map holding an error key.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.payloads.requests.AsyncSigningRequest;
import com.example.demomoocpppk_courses.services.signer.AsyncSigningService;
import com.example.demomoocpppk_courses.services.signer.SigningProgressService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/760JBK6vawB5")
public class AsyncSigningController {

    @Autowired
    private AsyncSigningService asyncSigningService;

    @Autowired
    private SigningProgressService signingProgressService;

    /**
     * Endpoint untuk memproses banyak sertifikat secara asinkron
     * Respons langsung diberikan tanpa menunggu proses selesai
     */
    @PostMapping("/batch-sign")
    public ResponseEntity<String> batchSignCertificates(@RequestBody AsyncSigningRequest request) {
        
        // Validasi input
        if (request.getCertificates() == null || request.getCertificates().isEmpty()) {
            // The checks run in order and return only the first failure, so a request missing both
            // the list and the NIK reports just the empty list.
            return ResponseEntity.badRequest().body("Certificate list cannot be empty");
        }
        
        // trim() makes a NIK of only spaces count as missing; the value passed on is the untrimmed
        // original.
        if (request.getNik() == null || request.getNik().trim().isEmpty()) {
            return ResponseEntity.badRequest().body("NIK is required");
        }
        
        if (request.getPassphrase() == null || request.getPassphrase().trim().isEmpty()) {
            return ResponseEntity.badRequest().body("Passphrase is required");
        }

        // The catch covers only what the call itself throws. Errors while signing each certificate
        // are caught inside the service and written into its summary string, which this method
        // never reads.
        try {
            // Start async processing (tidak menunggu hasil)
            asyncSigningService.processMultipleCertificatesAsync(
                request.getCertificates(), 
                request.getNik(), 
                request.getPassphrase()
            );
            
            // Respons langsung tanpa menunggu proses selesai
            String response = String.format(
                "Batch signing process started for %d certificates. " +
                "The process will run asynchronously. Check individual certificate status for progress.",
                request.getCertificates().size()
            );
            
            // The count in the message is the size of the submitted list, reported before any
            // certificate is processed; a 200 here means only that the work was handed off.
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body("Failed to start batch signing process: " + e.getMessage());
        }
    }

    /**
     * Endpoint untuk memproses satu sertifikat secara asinkron
     */
    @PostMapping("/single-sign")
    public ResponseEntity<String> signSingleCertificate(
            @RequestBody Certificate certificate,
            @RequestParam String nik,
            @RequestHeader String passphrase) {
        
        // The certificate comes from the JSON body, including the status value that decides which
        // signing step runs. The NIK comes from a query parameter and the passphrase from a
        // request header.
        if (certificate == null || certificate.getFilename() == null) {
            return ResponseEntity.badRequest().body("Certificate with valid filename is required");
        }
        
        // @RequestParam and @RequestHeader are required by default, so Spring rejects a request
        // missing the NIK or passphrase before this method runs; these checks catch values that
        // are present but blank.
        if (nik == null || nik.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("NIK is required");
        }
        
        if (passphrase == null || passphrase.trim().isEmpty()) {
            return ResponseEntity.badRequest().body("Passphrase is required");
        }

        try {
            // Start async processing (tidak menunggu hasil)
            asyncSigningService.signSingleCertificateAsync(certificate, nik, passphrase);
            
            // Respons langsung tanpa menunggu proses selesai
            String response = String.format(
                "Signing process started for certificate: %s. " +
                "The process will run asynchronously. Check certificate status for progress.",
                certificate.getFilename()
            );
            
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                .body("Failed to start signing process: " + e.getMessage());
        }
    }

    /**
     * Endpoint untuk contoh request body
     */
    @PostMapping("/example-payload")
    public ResponseEntity<AsyncSigningRequest> getExamplePayload() {
        // Builds a filled-in AsyncSigningRequest only to show the JSON shape that batch-sign
        // expects; nothing is signed or stored.
        AsyncSigningRequest example = new AsyncSigningRequest();
        example.setNik("1234567890123456");
        example.setPassphrase("password123");
        
        Certificate cert1 = new Certificate();
        cert1.setFilename("certificate_001");
        cert1.setNama("John Doe");
        cert1.setNip("198001012005011001");
        
        Certificate cert2 = new Certificate();
        cert2.setFilename("certificate_002");
        cert2.setNama("Jane Smith");
        cert2.setNip("198502022006022002");
        
        example.setCertificates(Arrays.asList(cert1, cert2));
        
        return ResponseEntity.ok(example);
    }

    /**
     * Endpoint untuk mendapatkan progress signing berdasarkan daftar filename
     */
    @GetMapping("/progress")
    public ResponseEntity<Map<String, Object>> getSigningProgress(@RequestParam List<String> filenames) {
        try {
            // The service answers an empty name list with an error entry instead of throwing, so
            // that case still comes back with status 200.
            Map<String, Object> progress = signingProgressService.getSigningProgress(filenames);
            return ResponseEntity.ok(progress);
        } catch (Exception e) {
            // On failure the body holds a single error key carrying the exception message, in
            // place of the progress fields.
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to get progress: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorMap);
        }
    }

    /**
     * Endpoint untuk mendapatkan status semua sertifikat dalam sistem
     */
    @GetMapping("/status/all")
    public ResponseEntity<Map<String, Object>> getAllSigningStatus() {
        try {
            // The service loads every stored certificate on each call, so the cost of this
            // endpoint grows with the number of stored rows.
            Map<String, Object> status = signingProgressService.getAllSigningStatus();
            return ResponseEntity.ok(status);
        } catch (Exception e) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", "Failed to get status: " + e.getMessage());
            return ResponseEntity.internalServerError().body(errorMap);
        }
    }

    /**
     * The body is bound as a plain String, so Spring passes the request text through without JSON
     * mapping, and the same text is returned.
     */
    @PostMapping("/path-post-method-name")
    public String postMethodName(@RequestBody String entity) {
        return entity;
    }

    @GetMapping("/path-get-method-name")
    public String getMethodName(@RequestParam String param) {
        return new String();
    }
    
}
