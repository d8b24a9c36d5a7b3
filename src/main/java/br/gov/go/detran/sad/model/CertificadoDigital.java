package br.gov.go.detran.sad.model;

import br.gov.go.detran.sad.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * O certificado do operador: apelido, chave privada e cadeia, do repositorio de chaves que a
 * configuracao nomeia.
 */
public class CertificadoDigital {

	private final String alias;
	private final PrivateKey privateKey;
	private final Certificate[] chain;
	private final String provider;

	public CertificadoDigital(String alias, PrivateKey privateKey, Certificate[] chain, String provider) {
		this.alias = alias;
		this.privateKey = privateKey;
		this.chain = chain;
		this.provider = provider;
	}

	/**
	 * A primeira chave do repositorio, ou null se nao houver. Sem arquivo o repositorio e o do
	 * sistema (Windows-MY), cujo provedor tambem assina; com arquivo (PKCS12), o provedor padrao.
	 */
	public static CertificadoDigital carregar(String repositorio, String arquivo, String senha) {
		try {
			char[] pin = senha == null ? null : senha.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(repositorio);
			if (arquivo == null) {
				keyStore.load(null, pin);
			} else {
				try (InputStream in = new FileInputStream(arquivo)) {
					keyStore.load(in, pin);
				}
			}
			for (String apelido : Collections.list(keyStore.aliases())) {
				if (keyStore.isKeyEntry(apelido)) {
					return new CertificadoDigital(apelido, (PrivateKey) keyStore.getKey(apelido, pin),
							keyStore.getCertificateChain(apelido), arquivo == null ? keyStore.getProvider().getName() : null);
				}
			}
		} catch (Exception e) {
			Util.log("CERTIFICADO : " + repositorio, e);
		}
		return null;
	}

	public String getAlias() {
		return alias;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getChain() {
		return chain;
	}

	public String getProvider() {
		return provider;
	}
}
