package br.gov.go.detran.core.exception;

/**
 * Substituto da excecao homonima da biblioteca core do Detran, que nao e publicada:
 * falha de infraestrutura (rede, servico, disco), nao verificada.
 */
public class InfraException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InfraException(String mensagem) {
        super(mensagem);
    }

    public InfraException(Throwable causa) {
        super(causa);
    }
}
