package br.gov.go.detran.sad.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.go.detran.sad.ComServidorSubstituto;
import br.gov.go.detran.sad.MainApp;
import br.gov.go.detran.sad.enumerador.EnumAPI;
import br.gov.go.detran.sad.impl.DocumentosRepositoryImpl;
import br.gov.go.detran.sad.impl.ValidadorPdfRepositoryImpl;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.service.DocumentosService;
import br.gov.go.detran.sad.util.ClientRest;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class AssinaturaLoteTest extends ComServidorSubstituto {

    private final DocumentosService servico = new DocumentosService();

    @Test
    void loteAssinaOLiberadoEPulaOBloqueadoPorOutro() throws Exception {
        List<Documentos> lote = Arrays.asList(servico.consultarDocumentoAtualizado(6L),
                servico.consultarDocumentoAtualizado(116L));
        Platform.startup(() -> { });
        Platform.runLater(() -> {
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("/fxml/DocumentosAssinatura.fxml"));
            try {
                loader.load();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ((DocumentosAssinaturaController) loader.getController()).taskAssinarMultiplos(lote);
        });

        String resumo = fecharResumo();
        assertTrue(resumo.startsWith("Assinatura(s) Realizada(s) 1\n"), resumo);
        assertTrue(resumo.contains("Bloqueados por outra assinatura em andamento (1):\n - 116 - Ofício"), resumo);
        assertTrue(resumo.contains("acione o suporte"), resumo);

        Documentos assinado = servico.consultarDocumentoAtualizado(6L);
        assertEquals(0L, assinado.getSituacaoAssinatura().longValue());
        assertNotNull(assinado.getListaAssinantes().get(0).getDataAssinatura());
        assertTrue(svd(6L).contains("CONCLUSAO"));
        new ValidadorPdfRepositoryImpl().validaAssinatura(servico.downloadPdfDocFlow(5006L).getFile());

        Documentos bloqueado = servico.consultarDocumentoAtualizado(116L);
        assertEquals(1L, bloqueado.getSituacaoAssinatura().longValue());
        assertNull(bloqueado.getListaAssinantes().get(1).getDataAssinatura());
        assertFalse(svd(116L).contains("INICIO"), "nao foi travado por este operador");
    }

    private static String svd(Long idDocumento) {
        return ClientRest.get(EnumAPI.SVD, "/v1/sad/consultarDocumento/" + idDocumento,
                new DocumentosRepositoryImpl().header(false, false, false)).getContent();
    }

    /** Espera o alerta do resumo do lote, le o texto e o fecha. */
    private static String fecharResumo() throws Exception {
        for (int tentativa = 0; tentativa < 300; tentativa++) {
            CompletableFuture<String> texto = new CompletableFuture<>();
            Platform.runLater(() -> {
                Optional<Window> alerta = Window.getWindows().stream()
                        .filter(janela -> janela.getScene().getRoot() instanceof DialogPane).findFirst();
                alerta.ifPresent(janela -> ((Stage) janela).close());
                texto.complete(alerta.map(janela -> ((DialogPane) janela.getScene().getRoot()).getContentText()).orElse(null));
            });
            String resumo = texto.get(10, TimeUnit.SECONDS);
            if (resumo != null) {
                return resumo;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("o resumo do lote nao apareceu");
    }
}
