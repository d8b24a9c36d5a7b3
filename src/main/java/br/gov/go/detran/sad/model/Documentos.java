package br.gov.go.detran.sad.model;

import java.util.List;

/**
 * Documento que o SVD enfileirou para assinatura, como vem no JSON.
 */
public class Documentos {

	private Long idDocumento;
	private String descNome;
	private String descServicoOrigem;
	private String dataInclusao;
	private String dataFinalAssinatura;
	private Long docFlow;
	private Long situacaoAssinatura;
	private Integer qtsPessoasAssinados;
	private Integer posicaoCarimbo;
	private List<Assinantes> listaAssinantes;
	/** Lida pela coluna de selecao da tabela; a marcacao em si fica no controlador. */
	private Boolean selecionar;

	public Long getIdDocumento() {
		return idDocumento;
	}

	public String getDescNome() {
		return descNome;
	}

	public String getDescServicoOrigem() {
		return descServicoOrigem;
	}

	public String getDataInclusao() {
		return dataInclusao;
	}

	public String getDataFinalAssinatura() {
		return dataFinalAssinatura;
	}

	public Long getDocFlow() {
		return docFlow;
	}

	public Long getSituacaoAssinatura() {
		return situacaoAssinatura;
	}

	public Integer getQtsPessoasAssinados() {
		return qtsPessoasAssinados;
	}

	public Integer getPosicaoCarimbo() {
		return posicaoCarimbo;
	}

	public List<Assinantes> getListaAssinantes() {
		return listaAssinantes;
	}

	public Boolean getSelecionar() {
		return selecionar;
	}

	/**
	 * Quem deve assinar o documento; a data fica nula ate a assinatura.
	 */
	public static class Assinantes {

		private String dtPessoa;
		private String dataAssinatura;

		public String getDtPessoa() {
			return dtPessoa;
		}

		public String getDataAssinatura() {
			return dataAssinatura;
		}
	}
}
