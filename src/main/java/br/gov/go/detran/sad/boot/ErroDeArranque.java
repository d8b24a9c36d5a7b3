package br.gov.go.detran.sad.boot;

/**
 * Falha no arranque que o assistente conta ao utilizador.
 */
public class ErroDeArranque extends Exception {

    private static final long serialVersionUID = 1L;

    public ErroDeArranque(final String mensagem) {
        super(mensagem);
    }

    /**
     * Keeps the cause, so the boot log's stack trace shows the underlying failure.
     */
    public ErroDeArranque(final String mensagem, final Throwable causa) {
        super(mensagem, causa);
    }

}
