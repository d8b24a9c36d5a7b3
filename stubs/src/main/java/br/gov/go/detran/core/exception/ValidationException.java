package br.gov.go.detran.core.exception;

/**
 * Substituto da excecao homonima da biblioteca core do Detran, que nao e publicada:
 * regra de negocio violada, com a mensagem que o usuario ve.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String mensagem) {
        super(mensagem);
    }
}
