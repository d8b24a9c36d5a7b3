/*
 * Signs in-memory PDFs with AssinaturaRespositoryImpl.signPdf and checks them with
 * ValidadorPdfRepositoryImpl.validaAssinatura, which reports a bad signature by throwing
 * ValidationException rather than by returning a flag. A one-paragraph PDF built with iText is
 * signed with one of two PKCS12 certificates. One test chains a second signer onto the first for
 * both values of the carimbo flag. The other expects a tampered file, an unsigned file and text
 * that is not Base64 to be rejected.
 */
package br.gov.go.detran.sad.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.gov.go.detran.core.exception.ValidationException;
import br.gov.go.detran.sad.model.CertificadoDigital;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class AssinaturaTest {

    private static final CertificadoDigital OPERADOR =
            CertificadoDigital.carregar("PKCS12", "stubs/certificado-substituto.p12", "substituto");
    private static final CertificadoDigital OUTRO =
            CertificadoDigital.carregar("PKCS12", "src/test/resources/outro-assinante.p12", "substituto");

    private final AssinaturaRespositoryImpl assinatura = new AssinaturaRespositoryImpl();
    private final ValidadorPdfRepositoryImpl validador = new ValidadorPdfRepositoryImpl();

    /**
     * Builds a fresh unsigned PDF on each call, so no test reuses bytes that another step signed
     * or altered.
     */
    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        Document documento = new Document();
        PdfWriter.getInstance(documento, saida);
        documento.open();
        documento.add(new Paragraph("Documento de teste"));
        documento.close();
        return saida.toByteArray();
    }

    /**
     * anteriores is passed as the number of signatures the input already holds: 0 for a fresh PDF,
     * and 1 when the second signer signs a file that already has one signature.
     */
    private byte[] assinar(CertificadoDigital certificado, byte[] pdf, boolean carimbo, int anteriores) throws Exception {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        assinatura.signPdf(certificado, new PdfReader(pdf), saida, carimbo, anteriores, 0);
        return saida.toByteArray();
    }

    @Test
    void segundoAssinantePreservaAPrimeiraAssinatura() throws Exception {
        // Both passes run the same two-signer chain, once with carimbo on and once with it off.
        for (boolean carimbo : new boolean[] {true, false}) {
            byte[] umaAssinatura = assinar(OPERADOR, pdf(), carimbo, 0);
            validador.validaAssinatura(umaAssinatura);
            byte[] duas = assinar(OUTRO, umaAssinatura, carimbo, 1);
            validador.validaAssinatura(duas);
            // Two signature names show that the second signature was added alongside the first
            // instead of replacing it.
            assertEquals(2, new PdfReader(duas).getAcroFields().getSignatureNames().size());
        }
    }

    @Test
    void alteradoOuSemAssinaturaNaoValida() throws Exception {
        byte[] assinado = assinar(OPERADOR, pdf(), true, 0);
        // Byte do comentario binario do cabecalho: o PDF continua legivel, mas o resumo muda.
        assinado[10] ^= 1;
        assertThrows(ValidationException.class, () -> validador.validaAssinatura(assinado));
        assertThrows(ValidationException.class, () -> validador.validaAssinatura(pdf()));
        // Malformed Base64 also surfaces as ValidationException, not as a false result.
        assertThrows(ValidationException.class, () -> validador.isBase64Valido("não é base64!"));
    }
}
