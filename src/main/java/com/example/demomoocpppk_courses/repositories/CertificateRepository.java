/*
 * Spring Data repository for Certificate; findByFilename is derived from its method name and
 * yields an empty Optional when no row matches.
 */
package com.example.demomoocpppk_courses.repositories;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CertificateRepository extends JpaRepository<Certificate, Long> {

    Optional<Certificate> findByFilename(String filename);
}
