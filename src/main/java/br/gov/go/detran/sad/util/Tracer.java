package br.gov.go.detran.sad.util;

import br.gov.go.detran.util.LogDetranUtil;

/**
 * Registra no log uma falha de servico com o ponto do codigo em que ocorreu.
 */
public final class Tracer {

	private Tracer() {
	}

	public static void enviarTracerError(String servico, String causa, String local) {
		LogDetranUtil.info("TRACER ERROR [" + local + "] " + servico + " : " + causa);
	}
}
