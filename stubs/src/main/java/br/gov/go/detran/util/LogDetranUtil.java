package br.gov.go.detran.util;

import java.util.logging.Logger;

/**
 * Substituto do utilitario de log da biblioteca do Detran, que nao e publicada:
 * escreve no java.util.logging.
 */
public final class LogDetranUtil {

    private static final Logger LOG = Logger.getLogger("br.gov.go.detran");

    private LogDetranUtil() {
    }

    public static void info(String mensagem) {
        LOG.info(mensagem);
    }
}
