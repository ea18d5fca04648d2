/*
 * Builds status reports for stored certificates by loading them all from CertificateRepository and
 * counting them in memory by status value. Status 0 counts as pending, 3 as processing, 5 as
 * success and 6 as failed, and getStatusText labels each certificate entry with the same mapping.
 * One method limits the report to a list of filenames and adds a completion percentage. The other
 * covers every certificate, adding an other count and the ten most recently updated certificates.
 * Results are plain string-keyed maps, ready for JSON output.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SigningProgressService {

    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * Mendapatkan progress signing berdasarkan daftar filename
     */
    public Map<String, Object> getSigningProgress(List<String> filenames) {
        Map<String, Object> progress = new HashMap<>();
        
        // A null or empty list yields a map with only an error key instead of an exception.
        if (filenames == null || filenames.isEmpty()) {
            progress.put("error", "Filename list cannot be empty");
            return progress;
        }

        try {
            // All rows are loaded and then filtered here; List.contains is linear, so the work
            // grows with stored rows times requested names. Names with no match are simply absent,
            // so total counts matches, not requested names.
            List<Certificate> certificates = certificateRepository.findAll()
                    .stream()
                    .filter(cert -> filenames.contains(cert.getFilename()))
                    .collect(Collectors.toList());

            int total = certificates.size();
            // Each bucket is a separate pass over the list. A status outside 0, 3, 5 and 6, such
            // as 4, counts toward total but falls in no bucket, so the buckets may sum to less
            // than total.
            int pending = (int) certificates.stream().filter(cert -> 
                cert.getIsActive() == 0).count();
            int processing = (int) certificates.stream().filter(cert -> 
                cert.getIsActive() == 3).count(); // Ditandatangani
            int success = (int) certificates.stream().filter(cert -> 
                cert.getIsActive() == 5).count();
            int failed = (int) certificates.stream().filter(cert -> 
                cert.getIsActive() == 6).count(); // Failed
            
            progress.put("total", total);
            progress.put("pending", pending);
            progress.put("processing", processing);
            progress.put("success", success);
            progress.put("failed", failed);
            progress.put("completed", success + failed);
            // Example: 4 matches with 1 success and 1 failed give 2 * 100.0 / 4 = 50.0. With no
            // matches, the guard yields 0.0 instead of dividing by zero.
            progress.put("progress_percentage", total > 0 ? (success + failed) * 100.0 / total : 0.0);
            
            // Detail status per certificate
            Map<String, Map<String, Object>> detailStatus = new HashMap<>();
            for (Certificate cert : certificates) {
                Map<String, Object> certStatus = new HashMap<>();
                certStatus.put("filename", cert.getFilename());
                certStatus.put("nama", cert.getNama());
                certStatus.put("status", cert.getIsActive());
                certStatus.put("status_text", getStatusText(cert.getIsActive()));
                certStatus.put("keterangan", cert.getKeterangan());
                certStatus.put("updated_at", cert.getUpdatedAt());
                
                // Entries are keyed by filename, so if two stored certificates share a filename,
                // the later one replaces the earlier in details while both stay in the counts.
                detailStatus.put(cert.getFilename(), certStatus);
            }
            progress.put("details", detailStatus);
            
        } catch (Exception e) {
            throw e;
        }

        return progress;
    }

    /**
     * Mendapatkan semua status signing dalam sistem
     */
    public Map<String, Object> getAllSigningStatus() {
        Map<String, Object> result = new HashMap<>();
        
        try {
            List<Certificate> allCertificates = certificateRepository.findAll();
            
            // Count by status
            int total = allCertificates.size();
            int pending = (int) allCertificates.stream().filter(cert -> 
                cert.getIsActive() == 0).count();
            int processing = (int) allCertificates.stream().filter(cert -> 
                cert.getIsActive() == 3).count();
            int success = (int) allCertificates.stream().filter(cert -> 
                cert.getIsActive() == 5).count();
            int failed = (int) allCertificates.stream().filter(cert -> 
                cert.getIsActive() == 6).count();
            // Example: 10 certificates with 2 pending, 1 processing, 4 success and 1 failed leave
            // other = 2.
            int other = total - pending - processing - success - failed;
            
            Map<String, Object> summary = new HashMap<>();
            summary.put("total", total);
            summary.put("pending", pending);
            summary.put("processing", processing);
            summary.put("success", success);
            summary.put("failed", failed);
            summary.put("other", other);
            
            result.put("summary", summary);
            
            // Recent updates (last 10)
            List<Certificate> recentUpdates = allCertificates.stream()
                    .filter(cert -> cert.getUpdatedAt() != null)
                    .sorted((a, b) -> b.getUpdatedAt().compareTo(a.getUpdatedAt()))
                    .limit(10)
                    .collect(Collectors.toList());
            
            // recentUpdates holds at most ten certificates, newest updatedAt first; those without
            // updatedAt were dropped before sorting, so the comparator never sees null.
            List<Map<String, Object>> recentUpdatesList = new ArrayList<>();
            for (Certificate cert : recentUpdates) {
                Map<String, Object> certMap = new HashMap<>();
                certMap.put("filename", cert.getFilename());
                certMap.put("nama", cert.getNama());
                certMap.put("status", cert.getIsActive());
                certMap.put("status_text", getStatusText(cert.getIsActive()));
                certMap.put("keterangan", cert.getKeterangan());
                certMap.put("updated_at", cert.getUpdatedAt());
                
                recentUpdatesList.add(certMap);
            }
            
            result.put("recent_updates", recentUpdatesList);
            
        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * The labels match the buckets counted above; null gives Unknown, and any other code, such as
     * 4, gives Other (4).
     */
    private String getStatusText(Integer status) {
        if (status == null) return "Unknown";
        
        switch (status) {
            case 0: return "Pending";
            case 3: return "Processing";
            case 5: return "Success";
            case 6: return "Failed";
            default: return "Other (" + status + ")";
        }
    }
}
