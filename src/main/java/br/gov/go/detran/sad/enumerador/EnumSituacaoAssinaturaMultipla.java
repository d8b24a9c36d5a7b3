package br.gov.go.detran.sad.enumerador;

/**
 * Trava de assinatura de um documento no SVD. O ordinal vai na requisicao: LIBERADO 0, BLOQUEADO 1.
 */
public enum EnumSituacaoAssinaturaMultipla {
	LIBERADO, BLOQUEADO
}
