package br.gov.go.detran.sad.impl;

import br.gov.go.detran.core.exception.ValidationException;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Confere o PDF assinado antes do envio.
 */
public class ValidadorPdfRepositoryImpl {

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** Cada assinatura do PDF precisa conferir com o conteudo que cobre; sem assinatura, falha. */
	public void validaAssinatura(byte[] pdf) {
		try {
			AcroFields campos = new PdfReader(pdf).getAcroFields();
			List<String> assinaturas = campos.getSignatureNames();
			if (assinaturas.isEmpty()) {
				throw new ValidationException("Documento sem assinatura.");
			}
			for (String assinatura : assinaturas) {
				if (!campos.verifySignature(assinatura).verify()) {
					throw new ValidationException("Assinatura inválida: " + assinatura);
				}
			}
		} catch (ValidationException e) {
			throw e;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			// Um PDF que nem se le tambem nao passa.
			throw new ValidationException("Não foi possível validar a assinatura: " + e);
		}
	}

	public void isBase64Valido(String base64) {
		if (!Base64.isBase64(base64)) {
			throw new ValidationException("Conteúdo Base64 inválido.");
		}
	}
}
