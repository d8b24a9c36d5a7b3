package br.gov.go.detran.sad.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.go.detran.sad.ComServidorSubstituto;
import br.gov.go.detran.sad.MainApp;
import br.gov.go.detran.sad.enumerador.SituacaoEnum;
import br.gov.go.detran.sad.model.Documentos;
import br.gov.go.detran.sad.model.ServicoSistema;
import br.gov.go.detran.sad.model.TipoDocumento;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A tela como MainApp a monta, contra o servidor substituto dos testes. */
class TelaAssinaturaTest extends ComServidorSubstituto {

    private Scene cena;

    @SuppressWarnings("unchecked")
    private <T> T no(String id) {
        return (T) cena.lookup("#" + id);
    }

    private static <T> T naTela(Callable<T> acao) throws Exception {
        CompletableFuture<T> resultado = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                resultado.complete(acao.call());
            } catch (Exception e) {
                resultado.completeExceptionally(e);
            }
        });
        return resultado.get(30, TimeUnit.SECONDS);
    }

    private void apertar(String botao) throws Exception {
        naTela(() -> {
            this.<JFXButton>no(botao).fire();
            return null;
        });
    }

    /**
     * Espera, por ate 30 s, a tabela ter o numero de linhas pedido e a troca de pagina terminar,
     * como quem olha a tela: so uma pagina a vista, a que tem a tabela.
     */
    private void esperar(int linhas) throws Exception {
        for (int espera = 0; espera < 300
                && naTela(() -> tabela() == null || tabela().getItems().size() != linhas
                        || !tabela().getParent().isVisible()
                        || this.<Pagination>no("paginacao").lookupAll(".page").stream().filter(Node::isVisible).count() != 1);
                espera++) {
            Thread.sleep(100);
        }
    }

    private TableView<Documentos> tabela() {
        return no("tableView");
    }

    @Test
    void abrePesquisaAvisaAFalhaELimpa() throws Exception {
        iniciarJavaFx();
        cena = naTela(() -> {
            Stage janela = new Stage();
            new MainApp().start(janela);
            return janela.getScene();
        });
        JFXComboBox<ServicoSistema> sistema = no("comboSistema");
        JFXComboBox<TipoDocumento> tipo = no("comboDocumento");
        JFXComboBox<SituacaoEnum> situacao = no("comboSituacao");
        Pagination paginacao = no("paginacao");

        // O titular, as listas do SCA e do SVD, a primeira situacao e a primeira pagina.
        esperar(100);
        assertTrue(this.<Label>no("nome").getText().endsWith(OPERADOR));
        assertEquals("[HABILITAÇÃO, VEÍCULOS]", sistema.getItems().toString());
        assertEquals("[Ofício, Portaria, Auto de Infração]", tipo.getItems().toString());
        assertEquals(SituacaoEnum.PENDENTE, situacao.getValue());
        assertEquals(100, tabela().getItems().size());
        assertEquals(2, paginacao.getPageCount());

        // Antes de qualquer Pesquisar, o SVD responde sem conteudo, e a tela mostra o erro e
        // esvazia a tabela, sem a carga de Pesquisar aberta.
        pararServidor();
        HttpServer semConteudo = HttpServer.create(new InetSocketAddress("localhost", PORTA), 0);
        semConteudo.createContext("/", troca -> {
            troca.sendResponseHeaders(204, -1);
            troca.close();
        });
        semConteudo.start();
        Platform.runLater(() -> paginacao.setCurrentPageIndex(1));
        assertTrue(fecharAlerta().contains("PaginatedListVH"));
        esperar(0);
        assertTrue(tabela().getItems().isEmpty());
        semConteudo.stop(0);
        iniciarServidor();

        // So o assinado de VEICULOS do tipo Portaria; assinado nao se assina de novo.
        naTela(() -> {
            sistema.getSelectionModel().select(1);
            tipo.getSelectionModel().select(1);
            situacao.getSelectionModel().select(SituacaoEnum.ASSINADO);
            return null;
        });
        apertar("pesquisar");
        esperar(1);
        assertEquals(Arrays.asList(115L), tabela().getItems().stream()
                .map(Documentos::getIdDocumento).collect(Collectors.toList()));
        assertEquals(1, paginacao.getPageCount());
        assertTrue(this.<JFXButton>no("assinar").isDisable());

        // Sem o servidor, o alerta da excecao e a tabela vazia.
        pararServidor();
        apertar("pesquisar");
        assertTrue(fecharAlerta().contains("ConnectException"));
        esperar(0);
        assertTrue(tabela().getItems().isEmpty());

        // Com o servidor de volta, Limpar desfaz os filtros e pesquisa de novo.
        iniciarServidor();
        apertar("limpar");
        esperar(100);
        assertNull(sistema.getValue());
        assertNull(tipo.getValue());
        assertEquals(SituacaoEnum.PENDENTE, situacao.getValue());
        assertEquals(100, tabela().getItems().size());
        assertEquals(2, paginacao.getPageCount());
    }
}
