package br.gov.go.detran.sad.model;

/**
 * O titular do certificado: nome e CPF, lidos do assunto ICP-Brasil (CN=NOME:CPF).
 */
public class Operador {

	private final String nome;
	private final String dtPessoa;

	public Operador(String nome, String dtPessoa) {
		this.nome = nome;
		this.dtPessoa = dtPessoa;
	}

	public String getDtPessoa() {
		return dtPessoa;
	}
}
