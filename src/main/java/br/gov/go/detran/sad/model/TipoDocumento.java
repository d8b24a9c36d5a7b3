package br.gov.go.detran.sad.model;

/**
 * Tipo de documento, como o SVD o lista.
 */
public class TipoDocumento {

	private Long id;
	private String descricao;

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return descricao;
	}
}
