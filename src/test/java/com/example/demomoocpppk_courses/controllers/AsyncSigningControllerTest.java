/*
 * Integration tests that boot the full application with MockMvc and a replacement test database.
 * They also start a separate JVM serving the e-signature endpoint from stubs/EsignServer.java,
 * which accepts one NIK and passphrase and appends a signature line to the uploaded PDF. Each
 * signing test saves rows and PDFs, calls an endpoint, then polls the repository, because signing
 * finishes after the HTTP response. The database, temp folder and child process are shared by all
 * tests, so each test uses its own filenames.
 */
package com.example.demomoocpppk_courses.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
class AsyncSigningControllerTest {

    /**
     * Passed to the child process as its only accepted NIK and sent in every request that is meant
     * to succeed.
     */
    private static final String NIK = "1234567890123456";
    private static Process esign;
    private static Path folder;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private CertificateRepository certificateRepository;

    /** Starts the e-signature stand-in of stubs/ and points the program at it and at a certificate folder. */
    @DynamicPropertySource
    static void signerSettings(DynamicPropertyRegistry registry) throws Exception {
        // Binding port 0 lets the OS choose a free port, which is read and then released so the
        // child process can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server source file with the same Java installation as the tests, passing port,
        // accepted NIK and accepted passphrase; stderr is merged so that one stream carries all
        // output.
        esign = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/EsignServer.java", String.valueOf(port), NIK, "secret").redirectErrorStream(true).start();
        // Blocks until the process prints its first line, which the server does only after it
        // starts listening, so later requests find it up.
        new BufferedReader(new InputStreamReader(esign.getInputStream())).readLine();
        // A fresh empty folder for this run; every test writes its PDFs here.
        folder = Files.createTempDirectory("certificates");
        // These override the @Value fields in SignerUtils, since dynamic properties are registered
        // before the context is built.
        registry.add("signer.esign-url", () -> "http://localhost:" + port);
        registry.add("signer.certificate-folder", folder::toString);
    }

    @AfterAll
    static void stopEsign() {
        // Stops the child JVM, which would otherwise outlive the test run.
        esign.destroy();
    }

    /**
     * Saves a row with the given status. When withPdf is true, it also writes a small text file
     * starting with %PDF-1.4 and the filename, so assertions can check that the original bytes
     * survive ahead of the signature line. With withPdf false no file exists, and signing fails.
     */
    private Certificate certificate(String filename, int status, boolean withPdf) throws Exception {
        Certificate certificate = new Certificate();
        certificate.setFilename(filename);
        certificate.setNama("Nama " + filename);
        certificate.setIsActive(status);
        certificate.setUpdatedAt(LocalDateTime.now());
        if (withPdf) {
            Files.writeString(folder.resolve(filename + ".pdf"), "%PDF-1.4 " + filename);
        }
        return certificateRepository.save(certificate);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, because asynchronous signing updates the
     * row after the request returns; throws AssertionError if the status never appears.
     */
    private Certificate awaitStatus(String filename, int status) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Certificate certificate = certificateRepository.findByFilename(filename).orElseThrow();
            // getIsActive() is unboxed for ==, so this compares values, not Integer identity.
            if (certificate.getIsActive() == status) {
                return certificate;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(filename + " did not reach status " + status);
    }

    /**
     * Both entries carry isActive 4, the status the Certificate class comment gives as ready for
     * esign_pertama; for example, batch(p, "a", "b") lists certificates a and b.
     */
    private String batch(String passphrase, String first, String second) {
        return String.format("{\"nik\":\"%s\",\"passphrase\":\"%s\",\"certificates\":[{\"filename\":\"%s\","
                + "\"isActive\":4},{\"filename\":\"%s\",\"isActive\":4}]}", NIK, passphrase, first, second);
    }

    @Test
    void batchSignGivesTheFirstSignature() throws Exception {
        certificate("batch_1", 4, true);
        certificate("batch_2", 4, true);

        // The response comes back before signing completes, so it only reports the count, and the
        // loop below polls for status 3.
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType(MediaType.APPLICATION_JSON)
                        .content(batch("secret", "batch_1", "batch_2")))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("started for 2 certificates")));

        for (String filename : new String[] {"batch_1", "batch_2"}) {
            assertThat(awaitStatus(filename, 3).getKeterangan()).isEqualTo("Tanda tangan pertama selesai");
            // startsWith shows that the original content is kept and the service's line is
            // appended, not substituted.
            assertThat(Files.readString(folder.resolve(filename + ".pdf")))
                    .startsWith("%PDF-1.4 " + filename).contains("e-signature: NIK " + NIK);
        }
    }

    @Test
    void singleSignGivesTheSecondSignature() throws Exception {
        certificate("single", 3, true);

        // Single-sign takes the NIK as a query parameter, the passphrase as a header and the
        // certificate as the JSON body; status 5 shows that the second signing step ran.
        mvc.perform(post("/760JBK6vawB5/single-sign").param("nik", NIK).header("passphrase", "secret")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"filename\":\"single\",\"isActive\":3}"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("certificate: single")));

        assertThat(awaitStatus("single", 5).getKeterangan()).isEqualTo("Tanda tangan kedua selesai");
        assertThat(Files.readString(folder.resolve("single.pdf"))).contains("e-signature: NIK " + NIK);
    }

    @Test
    void refusedPassphraseAndMissingFileFailTheCertificate() throws Exception {
        certificate("refused", 4, true);
        certificate("no_pdf", 4, false);

        // A wrong passphrase and a missing file in one batch: each certificate is expected to
        // reach status 6 on its own.
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType(MediaType.APPLICATION_JSON)
                        .content(batch("wrong", "refused", "no_pdf")))
                .andExpect(status().isOk());

        // The service's 400 body reaches keterangan through the "E-signature refused: " prefix,
        // hence contains rather than equals.
        assertThat(awaitStatus("refused", 6).getKeterangan()).contains("Invalid NIK or passphrase");
        // The file is unchanged because SignerUtils writes the response only on HTTP 200.
        assertThat(Files.readString(folder.resolve("refused.pdf"))).isEqualTo("%PDF-1.4 refused");
        assertThat(awaitStatus("no_pdf", 6).getKeterangan()).startsWith("File not found");
    }

    @Test
    void missingInputIsABadRequest() throws Exception {
        // An empty certificates list is rejected.
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"nik\":\"1\",\"passphrase\":\"p\",\"certificates\":[]}"))
                .andExpect(status().isBadRequest());
        // A body without nik yields exactly "NIK is required".
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"passphrase\":\"p\",\"certificates\":[{\"filename\":\"a\"}]}"))
                .andExpect(status().isBadRequest()).andExpect(content().string("NIK is required"));
        // A passphrase of a single space counts as missing, so blank values are rejected, not just
        // absent ones.
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"nik\":\"1\",\"passphrase\":\" \",\"certificates\":[{\"filename\":\"a\"}]}"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Passphrase is required"));
        // A single-sign body without a filename is rejected.
        mvc.perform(post("/760JBK6vawB5/single-sign").param("nik", "1").header("passphrase", "p")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"nama\":\"a\"}"))
                .andExpect(status().isBadRequest());
        // A blank nik query parameter gives the same message as a missing one in batch-sign.
        mvc.perform(post("/760JBK6vawB5/single-sign").param("nik", " ").header("passphrase", "p")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"filename\":\"a\"}"))
                .andExpect(status().isBadRequest()).andExpect(content().string("NIK is required"));
        // An empty passphrase header is rejected with "Passphrase is required".
        mvc.perform(post("/760JBK6vawB5/single-sign").param("nik", "1").header("passphrase", "")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"filename\":\"a\"}"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Passphrase is required"));
    }

    @Test
    void examplePayload() throws Exception {
        // The example payload's nik equals NIK, and its second certificate is named
        // certificate_002.
        mvc.perform(post("/760JBK6vawB5/example-payload"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.nik").value("1234567890123456"))
                .andExpect(jsonPath("$.certificates[1].filename").value("certificate_002"));
    }

    @Test
    void progressCountsTheNamedCertificates() throws Exception {
        certificate("progress_pending", 0, false);
        certificate("progress_processing", 3, false);
        certificate("progress_success", 5, false);
        certificate("progress_failed", 6, false);

        // Five names with one unknown, which is not counted, so total is 4. Statuses 0, 3, 5 and 6
        // land one each in pending, processing, success and failed. Completed is 2, matching
        // success plus failed, and the percentage is 2 / 4 * 100 = 50.0. Details are keyed by
        // filename, with status 6 shown as Failed.
        mvc.perform(get("/760JBK6vawB5/progress").param("filenames",
                        "progress_pending,progress_processing,progress_success,progress_failed,unknown"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(4))
                .andExpect(jsonPath("$.pending").value(1))
                .andExpect(jsonPath("$.processing").value(1))
                .andExpect(jsonPath("$.success").value(1))
                .andExpect(jsonPath("$.failed").value(1))
                .andExpect(jsonPath("$.completed").value(2))
                .andExpect(jsonPath("$.progress_percentage").value(50.0))
                .andExpect(jsonPath("$.details.progress_failed.status_text").value("Failed"));
    }

    @Test
    void statusAllSummarisesEveryCertificate() throws Exception {
        certificate("status_newest", 4, false);

        // The summary total is compared with the live row count, since rows from the other tests
        // share the database. The just-saved row is expected first in recent_updates, and status 4
        // has no name of its own, so it shows as Other (4).
        mvc.perform(get("/760JBK6vawB5/status/all"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.summary.total").value(certificateRepository.count()))
                .andExpect(jsonPath("$.recent_updates[0].filename").value("status_newest"))
                .andExpect(jsonPath("$.recent_updates[0].status_text").value("Other (4)"));
    }

    @Test
    void pathMethodNameEndpoints() throws Exception {
        // The POST echoes its text body, while the GET with param x returns an empty body.
        mvc.perform(post("/760JBK6vawB5/path-post-method-name").contentType(MediaType.TEXT_PLAIN).content("hello"))
                .andExpect(content().string("hello"));
        mvc.perform(get("/760JBK6vawB5/path-get-method-name").param("param", "x"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }
}
