/*
 * JPA entity for one course certificate row in the certificates table, keyed by a
 * database-generated id. The signing code finds a row by filename, then rewrites isActive,
 * keterangan and updatedAt together after a signing attempt.
 */
package com.example.demomoocpppk_courses.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Sertifikat kursus. Status (isActive): 0 pending, 4 siap esign_pertama,
 * 3 sudah esign_pertama, 5 sudah selesai, 6 gagal
 */
@Entity
@Table(name = "certificates")
public class Certificate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Base name of the PDF without extension: the signer reads and overwrites <certificate
     * folder>/<filename>.pdf, and the value should match at most one row, since the repository
     * lookup returns a single Optional.
     */
    private String filename;
    private String nama;
    private String nip;
    /**
     * Holds one of the status codes listed in the class comment; being an Integer, an unset row
     * holds null rather than 0.
     */
    private Integer isActive;
    /**
     * Free-text result: the success message of a signing step, or the exception message when the
     * step fails.
     */
    private String keterangan;
    /**
     * Set by the signer to the current local time on each status change.
     */
    private LocalDateTime updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
}
