/*
 * Signs certificates through SignerUtils, either one at a time or as a sequential batch, choosing
 * the signing step from each certificate's status value. Status 3 runs esign_kedua, status 4 runs
 * esign_pertama and status 5 is only logged. Any other status raises an IllegalStateException,
 * which the same method catches. Neither method lets a signing error escape; each reports the
 * outcome as text in an already-completed CompletableFuture, alongside log lines. The status is
 * read from the Certificate object passed in and is not reloaded from storage here.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.utils.SignerUtils;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncSigningServiceImpl implements AsyncSigningService {

    private static final Logger logger = LoggerFactory.getLogger(AsyncSigningServiceImpl.class);

    @Autowired
    private SignerUtils signerUtils;

    @Override
    @Async
    public CompletableFuture<String> processMultipleCertificatesAsync(List<Certificate> certificates, String nik, String passphrase) {
        // certificates must be non-null; the controller rejects null and empty lists before
        // calling, so size() is not reached with null on that path.
        logger.info("Starting batch signing process for {} certificates", certificates.size());
        
        int successCount = 0;
        int failureCount = 0;
        StringBuilder resultLog = new StringBuilder();
        
        // Certificates are handled one after another on a single thread, so because of the pause
        // below a batch of n takes at least n seconds.
        for (int i = 0; i < certificates.size(); i++) {
            Certificate certificate = certificates.get(i);
            
            try {
                logger.info("Processing certificate {}/{}: {}", i + 1, certificates.size(), certificate.getFilename());
                
                // Process signing for each certificate
                if (certificate.getIsActive() == 3) { // Sudah esign_pertama
                    signerUtils.esign_kedua(certificate.getFilename(), nik, passphrase);
                }
                
                if (certificate.getIsActive() == 4) {
                    signerUtils.esign_pertama(certificate.getFilename(), nik, passphrase);
                }
                
                // Trace for statuses 3, 5 and 1: the first runs esign_kedua and counts as success.
                // The second is only logged, yet also counts as success. The third throws
                // IllegalStateException, caught below as ERROR, giving Success 2, Failures 1.
                if (certificate.getIsActive() == 5) { // Sudah selesai
                    logger.info("Certificate {} already signed", certificate.getFilename());
                } else if (certificate.getIsActive() != 3 && certificate.getIsActive() != 4) {
                    throw new IllegalStateException("Certificate status " + certificate.getIsActive() + " cannot be signed");
                }
                
                successCount++;
                resultLog.append(String.format("✓ Certificate %d/%d: %s - SUCCESS\n", 
                    i + 1, certificates.size(), certificate.getFilename()));
                
                logger.info("Successfully signed certificate {}/{}: {}", 
                    i + 1, certificates.size(), certificate.getFilename());
                    
            } catch (UnirestException | IOException e) {
                failureCount++;
                resultLog.append(String.format("✗ Certificate %d/%d: %s - FAILED: %s\n", 
                    i + 1, certificates.size(), certificate.getFilename(), e.getMessage()));
                
                logger.error("Failed to sign certificate {}/{}: {} - Error: {}", 
                    i + 1, certificates.size(), certificate.getFilename(), e.getMessage());
                    
            } catch (Exception e) {
                failureCount++;
                resultLog.append(String.format("✗ Certificate %d/%d: %s - ERROR: %s\n", 
                    i + 1, certificates.size(), certificate.getFilename(), e.getMessage()));
                
                logger.error("Unexpected error while signing certificate {}/{}: {} - Error: {}", 
                    i + 1, certificates.size(), certificate.getFilename(), e.getMessage());
            }
            
            // Small delay between signing operations
            try {
                // The pause runs after every item, including failures and the last certificate.
                Thread.sleep(1000); // 1 second delay
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops the batch. The remaining certificates are
                // neither signed nor counted, so the total in the summary, taken from the list
                // size, can exceed success plus failed.
                Thread.currentThread().interrupt();
                logger.warn("Process interrupted during delay");
                break;
            }
        }
        
        String finalResult = String.format(
            "Batch signing completed!\n" +
            "Total certificates: %d\n" +
            "Successfully signed: %d\n" +
            "Failed: %d\n\n" +
            "Detailed results:\n%s", 
            certificates.size(), successCount, failureCount, resultLog.toString()
        );
        
        logger.info("Batch signing process completed. Success: {}, Failures: {}", successCount, failureCount);
        
        // The text is already computed, so the future is completed immediately; when Spring runs
        // the method asynchronously, the caller's future completes with this text.
        return CompletableFuture.completedFuture(finalResult);
    }

    @Override
    @Async
    public CompletableFuture<String> signSingleCertificateAsync(Certificate certificate, String nik, String passphrase) {
        // Applies the same status rules as the batch path to one certificate, without the pause.
        // The outcome is reported only through the SUCCESS, FAILED or ERROR prefix of the returned
        // text and through the log.
        logger.info("Starting async signing for certificate: {}", certificate.getFilename());
        
        try {
            // Process signing
            if (certificate.getIsActive() == 3) { // Sudah esign_pertama
                signerUtils.esign_kedua(certificate.getFilename(), nik, passphrase);
            }
            
            if (certificate.getIsActive() == 4) {
                signerUtils.esign_pertama(certificate.getFilename(), nik, passphrase);
            }
            
            if (certificate.getIsActive() == 5) { // Sudah selesai
                logger.info("Certificate {} already signed", certificate.getFilename());
            } else if (certificate.getIsActive() != 3 && certificate.getIsActive() != 4) {
                throw new IllegalStateException("Certificate status " + certificate.getIsActive() + " cannot be signed");
            }
            
            logger.info("Successfully signed certificate: {}", certificate.getFilename());
            return CompletableFuture.completedFuture("SUCCESS: " + certificate.getFilename() + " signed successfully");
            
        } catch (UnirestException | IOException e) {
            logger.error("Failed to sign certificate: {} - Error: {}", certificate.getFilename(), e.getMessage());
            return CompletableFuture.completedFuture("FAILED: " + certificate.getFilename() + " - " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error while signing certificate: {} - Error: {}", certificate.getFilename(), e.getMessage());
            return CompletableFuture.completedFuture("ERROR: " + certificate.getFilename() + " - " + e.getMessage());
        }
    }
}
