package br.gov.go.detran.sad.model;

/**
 * Sistema de origem dos documentos, como o SCA o lista.
 */
public class ServicoSistema {

	private Long id;
	private String nome;

	public Long getId() {
		return id;
	}

	@Override
	public String toString() {
		return nome;
	}
}
