package br.gov.go.detran.sad.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Distingue a falha de conexao, que vale repetir, das demais.
 */
public final class ConexaoUtil {

	private ConexaoUtil() {
	}

	/** A causa raiz, como "NomeSimples: mensagem". */
	public static String msgException(Exception e) {
		return ExceptionUtils.getRootCauseMessage(e);
	}

	/** Host desconhecido ou tempo esgotado, pelos nomes que MensagensUtil guarda. */
	public static boolean isErrorConexao(String causa) {
		return causa != null && (causa.contains(MensagensUtil.UNKNOWN_HOST) || causa.contains(MensagensUtil.TIME_OUT));
	}
}
