package br.gov.go.detran.sad.bean;

import br.gov.go.detran.sad.model.Operador;

/**
 * O documento assinado que vai ao SVD, em JSON: quem assinou, o PDF em Base64 e o documento.
 */
public class SalvarDocumentoBean {

	private final Operador operador;
	private final String documento;
	private final Long idDocumento;

	public SalvarDocumentoBean(Operador operador, String documento, Long idDocumento) {
		this.operador = operador;
		this.documento = documento;
		this.idDocumento = idDocumento;
	}

	public String getDocumento() {
		return documento;
	}

	public Long getIdDocumento() {
		return idDocumento;
	}
}
