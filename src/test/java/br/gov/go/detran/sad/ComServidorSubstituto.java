package br.gov.go.detran.sad;

import br.gov.go.detran.sad.util.Util;
import br.gov.go.detran.substituto.ServidorSubstituto;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Cada classe de teste ganha um servidor substituto novo, com os dados iniciais, na porta de
 * src/test/resources/sad-teste.properties: outra que a do servidor que o README manda iniciar.
 */
public abstract class ComServidorSubstituto {

    public static final String OPERADOR = "12345678909";
    public static final int PORTA = 8099;

    private static ServidorSubstituto servidor;

    @BeforeAll
    protected static void iniciarServidor() throws Exception {
        System.setProperty(Util.PROP_CONFIGURACAO, "src/test/resources/sad-teste.properties");
        servidor = new ServidorSubstituto(PORTA, ServidorSubstituto.DADOS);
    }

    @AfterAll
    protected static void pararServidor() {
        servidor.parar();
    }

    /** Inicia o JavaFX uma vez para todas as classes; fechar o ultimo alerta nao o encerra. */
    protected static void iniciarJavaFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException jaIniciado) {
            // Outra classe de teste ja o iniciou.
        }
        Platform.setImplicitExit(false);
    }

    /** Espera um alerta, le o texto e o fecha. */
    protected static String fecharAlerta() throws Exception {
        for (int tentativa = 0; tentativa < 300; tentativa++) {
            CompletableFuture<String> texto = new CompletableFuture<>();
            Platform.runLater(() -> {
                Optional<Window> alerta = Window.getWindows().stream()
                        .filter(janela -> janela.getScene().getRoot() instanceof DialogPane).findFirst();
                alerta.ifPresent(janela -> ((Stage) janela).close());
                texto.complete(alerta.map(janela -> ((DialogPane) janela.getScene().getRoot()).getContentText()).orElse(null));
            });
            String mensagem = texto.get(10, TimeUnit.SECONDS);
            if (mensagem != null) {
                return mensagem;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("o alerta nao apareceu");
    }
}
