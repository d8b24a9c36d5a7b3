/*
 * Signs a PDF with a detached CMS signature over SHA-256, using the certificate's private key,
 * chain and provider. It works in append mode, so earlier signatures stay intact. When a stamp is
 * requested, signPdf puts a visible box on the last page. retangulo places that box from the
 * number of people who already signed, filling rows of three boxes that start at the margin.
 */
package br.gov.go.detran.sad.impl;

import br.gov.go.detran.core.exception.InfraException;
import br.gov.go.detran.sad.model.CertificadoDigital;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * Assinatura destacada (CMS, SHA-256) com iText, em modo de acrescimo: as assinaturas anteriores
 * continuam validas.
 */
public class AssinaturaRespositoryImpl {

	/** 1: carimbo no topo da ultima pagina; qualquer outro valor, no rodape. */
	private static final int POSICAO_TOPO = 1;
	private static final float MARGEM = 36;
	private static final float LARGURA = 170;
	private static final float ALTURA = 45;
	private static final float ESPACO = 6;
	/**
	 * Sizes are in PDF points. The earlier-signer count is split by this value into a column (the
	 * remainder) and a row (the quotient).
	 */
	private static final int CARIMBOS_POR_LINHA = 3;

	/**
	 * Com carimbo, a assinatura e visivel na ultima pagina, na posicao do documento e deslocada
	 * pelo numero de quem ja assinou, para nao cobrir os carimbos anteriores. Fecha a saida.
	 */
	public void signPdf(CertificadoDigital certificado, PdfReader reader, OutputStream out, boolean carimbo,
			Integer qtsPessoasAssinados, Integer posicaoCarimbo) throws IOException {
		try {
			// The final true turns on append mode, so earlier revisions and signatures are kept.
			// '\0' keeps the reader's PDF version.
			PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
			PdfSignatureAppearance aparencia = stamper.getSignatureAppearance();
			aparencia.setReason("Assinatura digital");
			if (carimbo) {
				// The CN comes from the first certificate in the chain, which is the signer's own.
				// The time is the sign date that iText set on the appearance.
				aparencia.setLayer2Text("Assinado digitalmente por\n"
						+ CertificateInfo.getSubjectFields((X509Certificate) certificado.getChain()[0]).getField("CN")
						+ "\nem " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(aparencia.getSignDate().getTime()));
				int pagina = reader.getNumberOfPages();
				// A null signer count counts as zero, which puts the box in the first slot.
				aparencia.setVisibleSignature(retangulo(reader.getPageSize(pagina),
						qtsPessoasAssinados == null ? 0 : qtsPessoasAssinados, posicaoCarimbo), pagina, null);
			}
			// An estimated size of 0 lets iText choose how much space to reserve. The nulls mean
			// no CRL, OCSP or timestamp is added.
			MakeSignature.signDetached(aparencia, new BouncyCastleDigest(),
					new PrivateKeySignature(certificado.getPrivateKey(), DigestAlgorithms.SHA256, certificado.getProvider()),
					certificado.getChain(), null, null, null, 0, MakeSignature.CryptoStandard.CMS);
		} catch (DocumentException | GeneralSecurityException e) {
			throw new InfraException(e);
		} finally {
			// The output is closed even when signing fails, so callers must not reuse it.
			out.close();
		}
	}

	private Rectangle retangulo(Rectangle pagina, int anteriores, Integer posicaoCarimbo) {
		// Example with 4 earlier signers: column 4 % 3 = 1 gives x = left + 36 + 176 = left + 212,
		// and row 4 / 3 = 1 shifts the box by 51 points.
		float x = pagina.getLeft() + MARGEM + (anteriores % CARIMBOS_POR_LINHA) * (LARGURA + ESPACO);
		float deslocamento = (anteriores / CARIMBOS_POR_LINHA) * (ALTURA + ESPACO);
		// A null or non-1 posicaoCarimbo puts the box in the footer, at bottom + 36, with rows
		// stacking upward. Position 1 puts it at the top, at top - 81, with rows stacking
		// downward.
		float y = posicaoCarimbo != null && posicaoCarimbo == POSICAO_TOPO
				? pagina.getTop() - MARGEM - ALTURA - deslocamento
				: pagina.getBottom() + MARGEM + deslocamento;
		return new Rectangle(x, y, x + LARGURA, y + ALTURA);
	}
}
