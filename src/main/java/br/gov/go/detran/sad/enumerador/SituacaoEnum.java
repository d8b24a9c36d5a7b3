package br.gov.go.detran.sad.enumerador;

/**
 * Situacao da assinatura do operador no documento, filtro da pesquisa.
 */
public enum SituacaoEnum {
	PENDENTE(1), ASSINADO(2);

	private final Integer value;

	SituacaoEnum(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
